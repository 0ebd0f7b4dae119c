/*
 * Builds a textured 3D face surface from raw Bayer frames taken by two cameras that turn about an
 * axis while a laser line sweeps the subject, after first calibrating the cameras, their rotation
 * and the laser plane from chessboard and laser frames. The action constructor starts one
 * background thread that calls readParams and then runs calibration, createSurface, or both.
 * Calibration uses one CalibrationWorker per camera, each starting CalibrationCameraWorker threads
 * for chessboard frames and then CalibrationLaserWorker threads for laser frames. createSurface
 * uses ContourWorker threads to turn laser lines into 3D points, then clips, meshes, remaps and
 * blends texture images and writes the result file. Workers share the frame claims behind
 * tryThisFrame, the progress value, the cancel flag and the static log stream, and signal
 * completion through CountDownLatch fields; openLog must run before lprintf, and calibration
 * reaches the surface stage through the .mat files named by calFileName.
 */
package obrevex;
import drabero.CornerDetector;

import elterel.Debug3D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import tallelio.MAT;
import drabero.CalibrationToolkit;
import drabero.ChessBoardDetector;
import java.awt.Graphics;
import java.util.Scanner;
import drabero.Undistorter;
import java.util.Map;
import com.sun.j3d.utils.geometry.GeometryInfo;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import javax.vecmath.Matrix4d;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import static tallelio.MAT.*;
import java.awt.EventQueue;
import java.util.concurrent.Semaphore;
import java.awt.image.DataBufferUShort;
import drabero.CornerFinder;

/**
 * Holds every tuning value as a field with a built-in default; readParams replaces many of them
 * from the settings file before any processing starts, so code that runs before readParams sees
 * only these defaults.
 */
public class ObreVex {

	/**
	 * Static switch for debug output: when false, getDir returns null for debug requests, so every
	 * writeImage(true, ...) call is skipped. The action constructor overwrites it from its z1
	 * argument, and runLaserLessProface passes it to the external tool as 1 or 0.
	 */
	static boolean DEBUG = true;
	/**
	 * When true, createSurface makes the thumbnail by copying the written sumimage.png file; when
	 * false it shows the mesh through Debug3D_2 instead and passes no thumbnail to the file
	 * writer.
	 */
	static boolean OFF_SCREEN_HANG = true;

	static boolean CROP_LASER_IMAGES = false;

	/**
	 * Mesh and calibration coordinates are measured in chessboard squares; points are multiplied
	 * by this value only when written out. The clip limits below divide millimetre-like figures by
	 * it, e.g. 108 / 9 = 12 squares.
	 */
	static double PATTERN_SQUARE_SIZE = 9;

	/**
	 * Size of the raw frames read as texture images in createSurface; readRawImage waits until the
	 * file holds at least width × height bytes.
	 */
	private int TEXTURE_IMAGE_WIDTH = 752;
	private int TEXTURE_IMAGE_HEIGHT = 480;
	/**
	 * Offsets added to laser centre coordinates in ContourWorker. For camera 1 the vertical offset
	 * is mirrored as CALIB_IMAGE_HEIGHT - LASER_IMAGE_HEIGHT - LASER_IMAGE_OFFSET_Y, which is 480
	 * - 480 - 0 = 0 with the defaults.
	 */
	private int LASER_IMAGE_OFFSET_X = 0;
	private int LASER_IMAGE_OFFSET_Y = 0;

	/**
	 * Width of a laser frame; it is also the number of image columns each frame contributes to a
	 * per-camera mesh, which holds LASER_IMAGE_WIDTH × NUMBER_OF_FACE_IMAGES / 2 points.
	 */
	private int LASER_IMAGE_WIDTH = 752;
	private int LASER_IMAGE_HEIGHT = 480;

	/**
	 * Per-camera row window (index 0 for camera 0, 1 for camera 1) handed to
	 * LaserDetector.findLaserCenter. The maximum is computed from LASER_IMAGE_HEIGHT at
	 * construction time, giving 479, the same value readParams uses as its default.
	 */
	private int[] LASER_MIN_YPOS = { 0, 0 };
	private int[] LASER_MAX_YPOS = { LASER_IMAGE_HEIGHT - 1,
			LASER_IMAGE_HEIGHT - 1 };

	/**
	 * Inclusive frame-number window per camera inside which chessboard frames are used; readParams
	 * can replace it with a comma list, and only entries 0 and 1 are read.
	 */
	private static int[] CAM_0_CALIB_CHESSBOARD_RANGE = { 0, 415 };
	private static int[] CAM_1_CALIB_CHESSBOARD_RANGE = { 0, 415 };

	/**
	 * Inclusive frame-number window per camera inside which laser frames are used for laser
	 * calibration; the frame must also lie between the first and last accepted chessboard frame.
	 */
	private static int[] CAM_0_CALIB_LASER_RANGE = { 184, 304 };
	private static int[] CAM_1_CALIB_LASER_RANGE = { 113, 233 };

	/**
	 * Frame numbers whose 90th-percentile gray level is averaged by CalibrationWorker to derive
	 * the laser brightness threshold for that camera.
	 */
	private static int[] CAM_0_CALIB_LASER_SAMPLES = { 208, 232, 256, 280 };
	private static int[] CAM_1_CALIB_LASER_SAMPLES = { 137, 161, 185, 209 };

	/**
	 * Size of every calibration frame, and of the laserless and rotation-centre frames; also the
	 * size of the laser uniformity and rotation-centre accumulation images.
	 */
	private int CALIB_IMAGE_WIDTH = 752;
	private int CALIB_IMAGE_HEIGHT = 480;

	/**
	 * Grid size of the final resampled mesh; the texture blending splits FINAL_MESH_WIDTH columns
	 * into sections, and writeRomexisMesh derives texture coordinates from it.
	 */
	private int FINAL_MESH_WIDTH = 100;
	private int FINAL_MESH_HEIGHT = 100;

	/**
	 * Total frame counts per capture; readParams sets both from the single "frames" key.
	 * Calibration workers walk a quarter of the calibration count per camera, and contour workers
	 * walk half of the face count.
	 */
	private int NUMBER_OF_CALIBRATION_IMAGES = 400;
	private int NUMBER_OF_FACE_IMAGES = 400;

	/**
	 * Thresholds passed to LaserDetector.segmentImage when measuring faces; the calibration pair
	 * below is used during laser calibration.
	 */
	private int MEASUREMENT_LASER_COLOR_THRESHOLD = 255;
	private int MEASUREMENT_LASER_INTENSITY_THRESHOLD = 0;

	public int CALIB_LASER_COLOR_THRESHOLD = 235;
	private int CALIB_LASER_INTENSITY_THRESHOLD = 0;

	/**
	 * Largest laser stripe width handed to LaserDetector.findLaserCenter during calibration and
	 * measurement.
	 */
	private int LASER_MAX_WIDTH = 20;
	/**
	 * Chessboard points sampled for white balance, in board square units: row 0 holds x values and
	 * row 1 holds y values, so the one default point is (1.5, 0.5), the middle of a square.
	 */
	private double[][] GRID_SAMPLE_POINTS_FOR_WB = { { 1.5 }, { 0.5 } };

	private int[] WHITE_BALANCE_IMAGE_NUMBERS = { 254, 43 };
	private int REMAP_OVER_SAMPLING_FACTOR = 16;

	/**
	 * Frames remapped into texture layers, one per texture section; the length of this array sets
	 * how many remapped images are blended. readParams fills it from "used_textures".
	 */
	private int[] TEXTURE_IMAGES_NUMEBRS = { 271, 298, 117, 144 };
	/**
	 * Every frame reserved for texture capture; ContourWorker skips these frames, and their count
	 * sets the texture share of the progress value.
	 */
	private static int[] ALL_TEXTURE_IMAGE_NUMBERS = { 116, 117, 144, 145, 270, 271, 298, 299 };

	private double TEXTURE_BLEND_PERCETANGE = 40.0;

	/**
	 * Manual levels step applied to the blended texture when enabled: input range
	 * TEXTURE_LEVEL_MIN..MAX with gamma TEXTURE_GAMMA. TEXTURE_TEMP goes to the WhiteBalancer used
	 * for texture frames.
	 */
	private boolean USE_TEXTURE_LEVELS_ADJUSTMENT = false;
	private double TEXTURE_GAMMA = 1.0;
	private double TEXTURE_TEMP = 1.0;
	private int TEXTURE_LEVEL_MIN = 0;
	private int TEXTURE_LEVEL_MAX = 255;

	/**
	 * Automatic levels step, which clips the given low and high percentages of the histogram, e.g.
	 * 0.5% at the dark end and everything above 99.85% at the bright end.
	 */
	private boolean USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = false;
	private double TEXTURE_LEVEL_MIN_PCT = .5;
	private double TEXTURE_LEVEL_MAX_PCT = 99.85;

	/**
	 * Clip box and ring used by clipToVolume, in square units. With a square size of 9 the box is
	 * x in [-12, 12], y in about [-6.1, 16], z in about [-11.1, 22.2], and points must lie between
	 * 2 and 12 squares from (0, -2) in the x-y plane.
	 */
	private double CLIP_X_MIN = -108.0 / PATTERN_SQUARE_SIZE;
	private double CLIP_X_MAX = 108.0 / PATTERN_SQUARE_SIZE;

	private double CLIP_Y_MIN = -55.0 / PATTERN_SQUARE_SIZE;
	private double CLIP_Y_MAX = 144.0 / PATTERN_SQUARE_SIZE;

	private double CLIP_Z_MIN = -100.0 / PATTERN_SQUARE_SIZE;
	private double CLIP_Z_MAX = 200.0 / PATTERN_SQUARE_SIZE;
	private double CLIP_CENTER_X = 0.0 / PATTERN_SQUARE_SIZE;
	private double CLIP_CENTER_Y = -18.0 / PATTERN_SQUARE_SIZE;
	
	private double CLIP_RADIUS_MIN = 18.0 / PATTERN_SQUARE_SIZE;
	private double CLIP_RADIUS_MAX = 108.0 / PATTERN_SQUARE_SIZE;

	/**
	 * Static log stream shared by all instances and threads; lprintf writes to it, openLog creates
	 * it and closeLog closes it and sets it to null.
	 */
	static private PrintStream m_Log;
	static private long m_StartTime;

	/**
	 * Output directories set by openLog: results go to m_ResultDir and debug images to its "debug"
	 * subdirectory; getDir builds every output path from them.
	 */
	private String m_DebugDir;
	private String m_ResultDir;
	public static Debug3D m_Debugger;

	private String m_SerialNumber = "";

	/**
	 * Offsets read from the projector calibration file; the translation parts are added to the
	 * computed position offset, and all six are written into the result file.
	 */
	private double m_CBVTOffsetTx = 0.0;

	private double m_CBVTOffsetTy = 0.0;

	private double m_CBVTOffsetTz = 0.0;
	private double m_CBVTOffsetRx = 0.0;
	private double m_CBVTOffsetRy = 0.0;
	private double m_CBVTOffsetRz = 0.0;

	/**
	 * Positions passed to the action constructor; their differences, projected onto the three
	 * configured axes, form the translation written with the mesh.
	 */
	private double m_ProMaxProFacePosX = 0.0;
	private double m_ProMaxProFacePosY = 0.0;
	private double m_ProMaxProFacePosZ = 0.0;
	private double m_ProMaxXrayPosX = 0.0;
	private double m_ProMaxXrayPosY = 0.0;
	private double m_ProMaxXrayPosZ = 0.0;
	/**
	 * Angle in degrees about the Z axis applied to the final mesh only when the capture ran in the
	 * reverse direction.
	 */
	private double m_ProMaxAngleError = 0.0;

	private boolean m_CenterLineFilter = false;

	/**
	 * Axes used to express the position offset; readParams sets them from the projector
	 * calibration file and then normalizes them, falling back to the unit axes when a vector has
	 * zero length.
	 */
	private Vector3d m_ProMaxXVec = new Vector3d(1.0, 0.0, 0.0);
	private Vector3d m_ProMaxYVec = new Vector3d(0.0, 1.0, 0.0);
	private Vector3d m_ProMaxZVec = new Vector3d(0.0, 0.0, 1.0);

	/**
	 * Writes the same formatted text to the log file and the console; m_Log must already be open,
	 * so this is valid only between openLog and closeLog.
	 */
	static void lprintf(String format, Object... args) {
		m_Log.printf(format, args);
		System.out.printf(format, args);
	}

	/**
	 * The action passed to the constructor; readParams uses it only to stay quiet about a missing
	 * projector calibration file when the action is FACE_ACTION_CALIB.
	 */
	private int m_Action = 0;
	/**
	 * True for the normal rotation direction. When false, contour workers mirror frame numbers
	 * before computing angles, texture frames are mirrored and swapped to the other camera, and
	 * the mesh is rotated by m_ProMaxAngleError.
	 */
	private boolean m_normalDir = true;

	/**
	 * Calibration quality result. Workers set it to 30000 on failure; the calibration thread
	 * computes the plane disagreement only while it is still 0, so any worker failure leaves the
	 * failure value in place.
	 */
	private double m_goodnessValue = 0.0;
	/**
	 * Reprojection errors read back from the saved calibrations by logCalibrationResults, left for
	 * camera 0 and right for camera 1.
	 */
	private Double[] m_pixelErrors_left = null;
	private Double[] m_pixelErrors_right = null;

	/**
	 * Image built up over all laser calibration frames by maxGreenImage; it is saved after
	 * calibration and summarized per column by saveLaserProfile.
	 */
	BufferedImage m_laserUniformityImg = null;

	static int once = 0;

	/**
	 * Latches that let the starting thread wait: the calibration latch counts the two camera
	 * workers, and the contour latch counts the contour workers created by createSurface.
	 */
	private CountDownLatch m_calibrationDoneSignal;
	private CountDownLatch m_contourDoneSignal;
	/**
	 * One flag per frame number, cleared for each run; tryThisFrame sets it so each frame is
	 * processed by only one of the parallel workers.
	 */
	private boolean[] m_reservednumbers;
	private boolean m_skipCreateSurface;
	private boolean m_laserLessMode;

	public Debug3D Debug3D_2 = null;

	/**
	 * Action codes for the constructor: NORMAL builds the surface, CALIB calibrates only, BOTH
	 * calibrates and then builds the surface.
	 */
	public static final int FACE_ACTION_NORMAL = 0;
	public static final int FACE_ACTION_CALIB = 1;
	public static final int FACE_ACTION_BOTH = 2;

	private boolean m_finished = false;
	private int m_CBCTMode = -1;

	public double getGoodnessValue() {
		return m_goodnessValue;
	}

	/**
	 * Returns the two error components of camera 0 followed by those of camera 1, or null until
	 * logCalibrationResults has stored both.
	 */
	public double [] getPixelErrors() {
		if(m_pixelErrors_left == null || m_pixelErrors_right == null)
			return null;
		double [] result = new double[4];
		result[0] = m_pixelErrors_left[0];
		result[1] = m_pixelErrors_left[1];
		result[2] = m_pixelErrors_right[0];
		result[3] = m_pixelErrors_right[1];
		
		return result;
		
	}

	/**
	 * Cancel request polled by the workers between frames; once set, workers stop at their next
	 * check, and calibration workers mark the run as failed.
	 */
	private boolean m_canceled = false;

	public void cancel() {
		m_canceled  = true;    
	}

	public void setAngleError(double angleError) {
	    m_ProMaxAngleError = angleError;
    }

	/**
	 * Progress in percent; workers add fixed ticks through laserProgress and ledProgress, and the
	 * stages set fixed values such as 95 and 100.
	 */
	private double m_progress = 0.0;

	public double getProgress() {
		return m_progress;
	}

	public void setProgress(double progress) {
		m_progress = progress;
	}

	/**
	 * Share of the surface progress given to laser frames (95%), the rest going to texture images;
	 * during calibration the chessboard and laser stages get 50% each.
	 */
	public static final double LASER_TO_LED_PCT = 95;
	public static final double CHESSBOARD_CALIB_PCT = 50;

	private double laserTick = 0;
	private double ledTick = 0;

	/**
	 * Synchronized because several worker threads add to the same progress value at once.
	 */
	private synchronized void laserProgress() {
		m_progress += laserTick;
	}

	private synchronized void ledProgress() {
		m_progress += ledTick;
	}

	/**
	 * Splits the surface progress into ticks: with 400 face frames each laser frame adds 95 / 400
	 * = 0.2375, and with 8 texture numbers each texture adds 5 / 8 = 0.625. It also resets
	 * progress to 0.
	 */
	private void calcProgressTicks() {
		laserTick = LASER_TO_LED_PCT / NUMBER_OF_FACE_IMAGES;
		ledTick = (100 - LASER_TO_LED_PCT) / ALL_TEXTURE_IMAGE_NUMBERS.length;
		m_progress = 0;
	}

	/**
	 * Splits calibration progress evenly: with 400 calibration frames each laser tick and each
	 * chessboard tick adds 50 / 400 = 0.125.
	 */
	private void calcCalibProgressTicks() {
		laserTick = CHESSBOARD_CALIB_PCT / NUMBER_OF_CALIBRATION_IMAGES;
		ledTick = (100.0 - CHESSBOARD_CALIB_PCT)
				/ NUMBER_OF_CALIBRATION_IMAGES;
		m_progress = 0;
	}

	/**
	 * Reads a headerless 8-bit raw frame, one byte per pixel in row order, into a gray image. It
	 * polls once a second, up to 30 times, while the file is missing or shorter than width ×
	 * height bytes, and returns null on timeout; an interrupt ends the waiting early and the read
	 * is attempted at once.
	 */
	public static BufferedImage readRawImage(File file, int width, int height) throws IOException {
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

		byte[] dataBuffer = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();

		boolean ok = false;
		int cnt = 30;

		// wait up to 30 seconds for the file to be completely written
		while (!ok && cnt-- > 0
				&& (!file.exists() || file.length() < width * height)) {
			try {
				lprintf("Waiting For file...\n");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				ok = true;
			}
		}

		// cnt drops below 1 only when all 30 waits passed without the file becoming complete.
		if(cnt <= 0) {
			lprintf("Waiting For file timeout! File not found: "+file.getPath()+"\n");
			return null;
		}
		
		InputStream in = new FileInputStream(file);
		try {
			// read may deliver fewer bytes than asked for, so the loop keeps reading at the
			// running offset until the buffer is full.
			for (int n = 0; n < dataBuffer.length;) {
				n += in.read(dataBuffer, n, dataBuffer.length - n);
			}
		} finally {
			in.close();
		}

		return result;
	}

	/**
	 * Same raw format as readRawImage but without waiting; each byte is widened to an unsigned
	 * value 0..255 in the short pixel array.
	 */
	public static MAT.ShortImage readRawImage2(File file, int width, int height)
			throws IOException {
		MAT.ShortImage result = new MAT.ShortImage(width, height);

		byte[] dataBuffer = new byte[width * height];

		InputStream in = new FileInputStream(file);
		try {
			for (int n = 0; n < dataBuffer.length;) {
				n += in.read(dataBuffer, n, dataBuffer.length - n);
			}
		} finally {
			in.close();
		}

		short[] array = result.m_Pixels;

		for (int i = 0; i < dataBuffer.length; i++) {
			array[i] = (short) (dataBuffer[i] & 0xFF);
		}

		return result;
	}

	/**
	 * Averages the three channels into one gray byte. INT_RGB input rounds, e.g. (10, 20, 31)
	 * gives 61 / 3 + 0.5 = 20.8, stored as 20; any other type is read as three bytes per pixel and
	 * truncated.
	 */
	public static BufferedImage convertToGray(BufferedImage image) {
		BufferedImage grayImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		byte[] grayArray = ((DataBufferByte) grayImage.getRaster().getDataBuffer()).getData();

		int n = 0;

		if (image.getType() == BufferedImage.TYPE_INT_RGB) {
			int[] inPixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			for (int i = 0; i < inPixels.length; i++) {
				int s = inPixels[i];
				double sr = (((s >> 16) & 0xff));
				double sg = (((s >> 8) & 0xff));
				double sb = (((s >> 0) & 0xff));
				grayArray[n++] = (byte) (((sr + sg + sb) + 0) / 3.0 + .5);
			}
		} else {
			// three bytes per pixel
			byte[] inPixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			int m = inPixels.length;
			for (int i = 0; i < m; i++) {
				double sr = (((inPixels[i++] & 0xff)));
				double sg = (((inPixels[i++] & 0xff)));
				double sb = (((inPixels[i] & 0xff)));
				grayArray[n++] = (byte) (((sr + sg + sb) + 0) / 3.0);
			}
		}
		return grayImage;
	}

	/**
	 * Scales every pixel linearly so the image mean maps to 127 and clips at 255: with a mean of
	 * 64, a pixel of 100 becomes 198 and 200 becomes 255. An all-black image gives a mean of 0,
	 * and the integer division by it throws ArithmeticException.
	 */
	public static BufferedImage equalize(BufferedImage img) {
		byte[] pixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
		BufferedImage img2 = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		byte[] eqArray = ((DataBufferByte) img2.getRaster().getDataBuffer()).getData();
		int i = 0;
		int n = pixels.length;

		int m = 0;
		int average = 0;
		while (i < n) {
			int sr = (((pixels[i++] & 0xff)));
			m += sr;
			average++;
		}

		average = m / n;
		int j = 0;
		i = 0;

		// scale so that the average maps to 127
		while (i < n) {
			int s = (pixels[i++] & 0xff);
			s = 127 * s / average;
			if (s > 255) {
				s = 255;
			}
			eqArray[j++] = (byte) s;
		}
		return img2;
	}

	/**
	 * Adds the gray values into hist, creating a 256-bin array when none is given, so passing the
	 * same array for several images accumulates them; a null image returns null.
	 */
	public static int[] calculate8bitHistogram(BufferedImage image, int[] hist) {
		if (image == null) {
			return null;
		}

		if (hist == null) {
			hist = new int[256];
		}

		byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

		for (int i = 0; i < data.length; i++) {
			int v = (data[i] & 0xFF);
			hist[v]++;
		}

		return hist;
	}

	/**
	 * Builds a 256-entry table that stretches black..255-black onto 0..255 and then adds add,
	 * clipping both steps. For black = 20 the scale is 255 / 215, so input 100 maps to 94 before
	 * add; when black is 128 or more the range collapses to one step and the table becomes a
	 * threshold at black.
	 */
	public static BufferedImage applyContrastBrightness(BufferedImage image, int black, int add) {
		byte[] contrastTable = new byte[256];

		byte[] grayArray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

		BufferedImage grayImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		byte[] grayArray2 = ((DataBufferByte) grayImage.getRaster().getDataBuffer()).getData();

		int grayArrayLen = grayArray.length;
		double d0 = black - 0;
		double d255 = 255 - black - 0;
		if (d0 >= d255)
			d255 = d0 + 1;
		double scale = 255.0 / (d255 - d0);

		for (int i = 0; i < contrastTable.length; i++) {
			int t = (int) ((i - d0) * scale);
			if (t < 0)
				t = 0;
			else if (t > 255)
				t = 255;

			t += add;
			if (t < 0)
				t = 0;
			else if (t > 255)
				t = 255;

			contrastTable[i] = (byte) t;
		}

		for (int i = 0; i < grayArray.length; i++) {
			grayArray2[i] = contrastTable[grayArray[i] & 0xFF];
		}

		return grayImage;
	}

	/**
	 * Finds input limits from the gray histogram with bin 0 removed: inMin is the first bin where
	 * the running count reaches mini percent, and inMax is the first bin from the top where it
	 * reaches 100 - maxi percent. With 10000 counted pixels and mini = 0.5, inMin is the first bin
	 * where 50 pixels are reached; the limits then go to applyLevels with gamma 1.
	 */
	private BufferedImage applyLevelsPct(BufferedImage image, double mini, double maxi) {
		int[] hist = new int[256];
		hist = calculate8bitHistogram(convertToGray(image), hist);
		int inMin = 1;
		hist[0] = 0;
		int inMax = 255;

		long sum = 0;
		for (int i = 0; i < hist.length; i++) {
			sum += hist[i];
		}

		long count = 0;
		for (int i = 0; i < hist.length; i++) {
			count += hist[i];
			if (((double) count / (double) sum) >= (mini / 100.0)) {
				inMin = i;
				break;
			}
		}
		count = 0;
		for (int i = hist.length - 1; i >= 0; i--) {
			count += hist[i];
			if (((double) count / (double) sum) >= ((100.0 - maxi) / 100.0)) {
				inMax = i;
				break;
			}
		}

		System.err.println("Auto Levels values:");
		System.err.println("Min=" + String.valueOf(inMin));
		System.err.println("Max=" + String.valueOf(inMax));

		return applyLevels(image, inMin, inMax, 1.0);
	}

	/**
	 * The table from WhiteBalancer.calcLut8 is applied to every byte of the data buffer, so on a
	 * three-byte colour image each channel goes through the same curve.
	 */
	private BufferedImage applyLevels(BufferedImage image, int minIn, int maxIn, double gamma) {

		byte[] contrastTable = new byte[256];
		WhiteBalancer.calcLut8(contrastTable, true, minIn, maxIn, gamma, 255);
		byte[] grayArray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		byte[] grayArray2;

		BufferedImage grayImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		grayArray2 = ((DataBufferByte) grayImage.getRaster().getDataBuffer()).getData();

		int grayArrayLen = grayArray.length;

		for (int i = 0; i < grayArray.length; i++) {
			grayArray2[i] = contrastTable[grayArray[i] & 0xFF];
		}

		return grayImage;
	}

	/**
	 * Merges two INT_RGB images pixel by pixel, keeping the one with the stronger green channel;
	 * ties go to the second image. The two tests after it clear the kept pixel unless green is at
	 * least twice blue and twice red, e.g. (50, 120, 40) survives because 120 >= 80 and 120 >=
	 * 100.
	 */
	private BufferedImage maxGreenImage(BufferedImage red, BufferedImage blue) {
		int[] inPixelsR = ((DataBufferInt) red.getRaster().getDataBuffer()).getData();
		int[] inPixelsB = ((DataBufferInt) blue.getRaster().getDataBuffer()).getData();

		BufferedImage grayImage = new BufferedImage(red.getWidth(), red.getHeight(), red.getType());
		int[] outPixels = ((DataBufferInt) grayImage.getRaster().getDataBuffer()).getData();

		for (int i = 0; i < inPixelsR.length; i++) {
			// keep the pixel with the stronger green channel
			if ((inPixelsR[i] & 0x00FF00) > (inPixelsB[i] & 0x00FF00)) {
				outPixels[i] = inPixelsR[i];
			} else {
				outPixels[i] = inPixelsB[i];
			}

			// drop pixels whose green is not clearly dominant over blue and red
			if ((outPixels[i] & 0x00FF00) / (1 << 8) < 2 * (outPixels[i] & 0x0000FF)) {
				outPixels[i] = 0;
			}

			// Multiplying by 1 << 8 lifts green up to the red bit range for the same comparison
			// against red.
			if ((outPixels[i] & 0x00FF00) * (1 << 8) < 2 * (outPixels[i] & 0xFF0000)) {
				outPixels[i] = 0;
			}
		}

		return grayImage;
	}

	/**
	 * Copies image but paints pure green wherever the second image holds exactly 0xFEFEFE; any
	 * other value leaves the pixel unchanged. Both inputs need INT pixel buffers of the same size.
	 */
	private BufferedImage maxInImage(BufferedImage image, BufferedImage laser) {
		int[] inPixelsImage = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		int[] inPixelsLaser = ((DataBufferInt) laser.getRaster().getDataBuffer()).getData();

		BufferedImage grayImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		int[] outPixels = ((DataBufferInt) grayImage.getRaster().getDataBuffer()).getData();

		for (int i = 0; i < inPixelsImage.length; i++) {
			if (inPixelsLaser[i] == 0xFEFEFE) {
				outPixels[i] = 0x00FF00;
			} else
				outPixels[i] = inPixelsImage[i];
		}

		return grayImage;
	}

	public static LinkedList<Point2d> findCorners(BufferedImage img, double cornerThreshold, int windowWidth) {
		CornerDetector cornerDetector = new CornerDetector();
		return cornerDetector.findCorners(img, cornerThreshold, windowWidth);
	}

	/**
	 * Draws a 3-pixel plus sign at each rounded point on a BGR copy of img; size does not affect
	 * the drawing.
	 */
	public static BufferedImage markPoints(BufferedImage img, LinkedList<Point2d> points, Color color, int size) {
		BufferedImage img2 = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img2.createGraphics();
		g.drawImage(img, 0, 0, null);

		g.setColor(color);

		for (Point2d p : points) {

			int x = (int) (p.x + 0.5);
			int y = (int) (p.y + 0.5);

			g.drawLine(x - 1, y, x + 1, y);
			g.drawLine(x, y - 1, x, y + 1);
		}

		g.dispose();

		return img2;
	}

	/**
	 * Like the other markPoints, and also prints each point's id, x above and y below the mark;
	 * ids must hold at least as many entries as points, matched by position.
	 */
	public static BufferedImage markPoints(BufferedImage img, LinkedList<Point2d> points, LinkedList<Point2d> ids,
			Color color, int size) {
		BufferedImage img2 = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img2.createGraphics();
		g.drawImage(img, 0, 0, null);

		g.setColor(color);
		g.setFont(new Font("Courier", Font.PLAIN, 9));
		int i = 0;
		for (Point2d p : points) {

			int x = (int) (p.x + 0.5);
			int y = (int) (p.y + 0.5);

			g.drawLine(x - 1, y, x + 1, y);
			g.drawLine(x, y - 1, x, y + 1);

			Point2d id = ids.get(i++);

			g.drawString("" + (int) id.x, x + 2, y - 5);
			g.drawString("" + (int) id.y, x + 2, y + 5);
		}

		g.dispose();

		return img2;
	}

	/**
	 * Returns the output directory for a debug or result write, creating it if needed; it returns
	 * null for debug output when DEBUG is off. The second exists() check allows for mkdirs
	 * returning false because another thread created the same directory first.
	 */
	private String getDir(boolean isDebug, String subdir) {
		if (isDebug && !DEBUG)
			return null;

		String dir = isDebug ? m_DebugDir : m_ResultDir;
		if (subdir != null)
			dir += "/" + subdir;
		File dirFile = new File(dir);

		if (!dirFile.exists() && !dirFile.mkdirs() && !dirFile.exists()) {
			throw new IllegalArgumentException("Failed to create directory '" + dirFile + "'");
		}

		return dir;
	}

	/**
	 * Writes the image as name.png; failures are printed to the log and the console instead of
	 * thrown, so a failed write does not stop the pipeline.
	 */
	public void writeImage(boolean isDebug, String subdir, String name, BufferedImage image) {
		if (isDebug && !DEBUG)
			return;

		String dir = getDir(isDebug, subdir);
		if (dir == null)
			return;

		try {
			ImageIO.write(image, "png", new File(dir + File.separator + name + ".png"));

		} catch (Exception e) {
			e.printStackTrace(m_Log);
			e.printStackTrace();
		}
	}

	// returns an empty image of the size of the first image
	public static BufferedImage toBufferedImage(MAT.ShortImage[] images) {
		return new BufferedImage(images[0].getWidth(), images[0].getHeight(), BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Writes the image that toBufferedImage returns, sized like image[0]; unlike the other
	 * overload it has no early DEBUG check and relies on getDir returning null.
	 */
	public void writeImage(boolean isDebug, String subdir, String name, MAT.ShortImage[] image) {
		String dir = getDir(isDebug, subdir);
		if (dir == null)
			return;
		try {
			ImageIO.write(toBufferedImage(image), "png", new File(dir + File.separator + name + ".png"));

		} catch (Exception e) {
			e.printStackTrace(m_Log);
			e.printStackTrace();
		}
	}

	/**
	 * Text format read back by readMesh: the first line holds the point count, then one line per
	 * entry, "1 x y z" for a point or "0 0 0 0" for a null entry, keeping positions so grid order
	 * survives the round trip.
	 */
	public void writeMesh(boolean isDebug, String subdir, String name, Point3d[] grid, int type) {
		String dir = getDir(isDebug, subdir);
		if (dir == null)
			return;
		try {
			File df = new File(dir + File.separator + name + ".txt");
			PrintWriter pw = new PrintWriter(df);
			pw.printf("%d\n", grid.length);
			for (int i = 0; i < grid.length; i++) {
				Point3d p = grid[i];
				if (p != null) {
					pw.printf("%d %f %f %f\n", 1, p.x, p.y, p.z);
				} else {
					pw.printf("%d %f %f %f\n", 0, 0.0, 0.0, 0.0);
				}
			}

			pw.close();
			pw.flush();

		} catch (Exception e) {
			e.printStackTrace(m_Log);
			e.printStackTrace();
		}
	}

    /**
     * Writes out a 3D mesh to a romexis compatible text file.
     *
     * @param meshSubDir
     * @param fileNameBase base name of the output file, without extension
     * @param mesh row major order 2D mesh
     * @param meshW Width of mesh (not used, FINAL_MESH_WIDTH is written)
     */
    public void writeRomexisMesh(boolean debug, String meshSubDir, String fileNameBase, Point3d mesh[], int meshW)
    {
        // Header "0 W H", then per entry either "P" with the point scaled by PATTERN_SQUARE_SIZE
        // plus two texture coordinates, or an "N" line of zeros for null entries. The coordinates
        // come from row i / W and column i % W, each scaled by 1 / (W - 1): with W = 100 and i =
        // 250 they are 2 / 99 ≈ 0.020 and 50 / 99 ≈ 0.505.
        double xs = 1.0 / (FINAL_MESH_WIDTH - 1), xo = 0;
        double ys = 1.0 / (FINAL_MESH_WIDTH - 1), yo = 0;

        String dir = getDir(debug, meshSubDir);
        if (dir == null) {
            return;
        }
        try {
            File file = new File(dir + File.separator + fileNameBase + ".txt");
            PrintWriter out = new PrintWriter(file);
            out.printf("0 %d %d\n", FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT);
            for (int i = 0; i < mesh.length; i++) {
                double x = (i / FINAL_MESH_WIDTH) * xs + xo;
                double y = (i % FINAL_MESH_WIDTH) * ys + yo;
                Point3d pt = mesh[i];
                if (pt != null) {
                    out.printf("P %f %f %f %f %f\n", PATTERN_SQUARE_SIZE * pt.x, PATTERN_SQUARE_SIZE * pt.y, PATTERN_SQUARE_SIZE * pt.z, x, y);
                } else {
                    out.printf("N %f %f %f %f %f\n", 0.0, 0.0, 0.0, 0.0, 0.0);
                }
            }
            out.close();
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace(m_Log);
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads in a 3D mesh from a text file.
     *
     * @param meshSubDir
     * @param fileNameBase base name of the input file, without extension
     * @return the mesh, or null on failure
     */
    public Point3d[] readMesh(boolean debug, String meshSubDir, String fileNameBase)
    {

        // Reads the format written by writeMesh: a count, then a type and three coordinates per
        // entry; type 0 becomes null. Any parse or file error is logged and null is returned, and
        // coordinates come back unscaled.
        String dir = getDir(debug, meshSubDir);
        if (dir == null) {
            return null;
        }
        try {
            File file = new File(dir + File.separator + fileNameBase + ".txt");
            Scanner scan = new Scanner(file);
            int meshW = scan.nextInt();
            Point3d mesh[] = new Point3d[meshW];
            for (int i = 0; i < mesh.length; i++) {
                int type = scan.nextInt();
                Point3d pt = new Point3d(scan.nextDouble(), scan.nextDouble(), scan.nextDouble());
                if (type != 0) {
                    mesh[i] = pt;
                } else {
                    mesh[i] = null;
                }
            }
            return mesh;
        } catch (Exception ex) {
            ex.printStackTrace(m_Log);
            ex.printStackTrace();
        }
          return null;
    }

    /**
     * Loads name.png from the result or debug directory, returning null when the directory is
     * unavailable or the read fails.
     */
    public BufferedImage readImage(boolean debug, String imageSubDir, String fileNameBase)
    {
        String dir = getDir(debug, imageSubDir);
        if (dir == null) {
            return null;
        }

        try {
            File file = new File(dir + File.separator + fileNameBase + ".png");
            return ImageIO.read(file);
        } catch (Exception ex) {
            ex.printStackTrace(m_Log);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Demosaics raw bytes with RawImageSource.ahd_demosaic, which yields one [r, g, b] triple per
     * pixel; values above 255 are clipped and each triple is packed into an INT_RGB pixel.
     */
    public static BufferedImage bayerDemosaicAHD(byte rgbPixels[], int width, int height)
    {
        long t1 = System.currentTimeMillis();
        RawImageSource imageSource = new RawImageSource();
        BufferedImage sourceImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        DataBufferInt imageRGB = (DataBufferInt) sourceImage.getRaster().getDataBuffer();
        int rgb[] = imageRGB.getData();
        long t = System.currentTimeMillis();
        short color[][] = imageSource.ahd_demosaic(width, height, rgbPixels);
        long t2 = System.currentTimeMillis() - t;
        for (int i = 0; i < color.length; i++) {
            short r = color[i][0];
            if (r > 255) {
                r = 255;
            }
            short g = color[i][1];
            if (g > 255) {
                g = 255;
            }
            short b = color[i][2];
            if (b > 255) {
                b = 255;
            }
            rgb[i] = (r << 16) | (g << 8) | (b);
        }
        return sourceImage;
    }

    public static BufferedImage bayerDemosaicAHD(BufferedImage BayerImage)
    {
        // Converts a single-channel Bayer image into a TYPE_3BYTE_BGR colour image with the AHD
        // demosaic. This is the demosaic every pipeline in the class uses, so all later stages
        // receive three-byte BGR images.
        int width = BayerImage.getWidth();
        int height = BayerImage.getHeight();
        short data[][] = new short[height][width];
        RawImageSource imageSource = new RawImageSource();
        BufferedImage sourceImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        DataBufferByte rawPixels = (DataBufferByte) BayerImage.getRaster().getDataBuffer();
        DataBufferByte imageRGB = (DataBufferByte) sourceImage.getRaster().getDataBuffer();
        byte bayerPixels[] = rawPixels.getData();
        byte rgbPixels[] = imageRGB.getData();

        // copy the bayer bytes into a row/column array of unsigned values
        for (int i = 0; i < bayerPixels.length; i++) {
            int row = i / width;
            int col = i % width;
            int v = bayerPixels[i];

            data[row][col] = (short) (v & 0xff);
        }

        short color[][] = imageSource.ahd_demosaic(width, height, data);
        for (int i = 0; i < color.length; i++) {
            short r = color[i][0];
            if (r > 255) {
                r = 255;
            }
            short g = color[i][1];
            if (g > 255) {
                g = 255;
            }
            short b = color[i][2];
            if (b > 255) {
                b = 255;
            }

            // The byte buffer of a TYPE_3BYTE_BGR image stores blue, green, red per pixel, hence
            // the reversed order.
            rgbPixels[(i * 3) + 0] = (byte) b;
            rgbPixels[(i * 3) + 1] = (byte) g;
            rgbPixels[(i * 3) + 2] = (byte) r;
        }
        return sourceImage;
    }

    public static BufferedImage bayerDemosaic(BufferedImage bayerImage)
    {
        // Bilinear demosaic for the same Bayer layout: the parity of x and y picks which colour
        // the centre pixel holds, and the missing colours are averaged from two or four
        // neighbours. The one-pixel border is left black because the neighbour indices would fall
        // outside the image.
        int width = bayerImage.getWidth();
        int height = bayerImage.getHeight();
        BufferedImage sourceImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        DataBufferByte baY = (DataBufferByte) bayerImage.getRaster().getDataBuffer();
        DataBufferByte imBGR = (DataBufferByte) sourceImage.getRaster().getDataBuffer();
        byte bayerPixels[] = baY.getData();
        byte rgbPixels[] = imBGR.getData();
        for (int y = 1; y < height - 1; y++)
            for (int x = 1; x < width - 1; x++) {
                int x0 = x + 0 + (y + 0) * width, x1 = x - 1 + (y - 1) * width, x2 = x + 1 + (y - 1) * width, x3 = x - 1 + (y + 1) * width, x4 = x + 1 + (y + 1) * width, x8 = x + 0 + (y - 1) * width, x7 = x - 1 + (y + 0) * width, x5 = x + 0 + (y + 1) * width, x6 = x + 1 + (y + 0) * width; // indices of the pixel and its 8 neighbours
                int z0 = 0, z1 = 0, z2 = 0;
                // Index 0 is even x and even y, 1 is odd x with even y, 2 is even x with odd y, 3
                // is odd x and odd y; z2 goes to byte 0 (blue), z1 to green, z0 to red.
                switch ((x & 1) + ((y & 1) << 1)) {
                    // Even-even pixels hold blue: red comes from the four diagonals and green from
                    // the four direct neighbours.
                    case 0:
                        z2 = bayerPixels[x0] & 0xff;
                        z0 = ((bayerPixels[x1] & 0xff) + (bayerPixels[x2] & 0xff) + (bayerPixels[x3] & 0xff) + (bayerPixels[x4] & 0xff)) >> 2;
                        z1 = ((bayerPixels[x7] & 0xff) + (bayerPixels[x6] & 0xff) + (bayerPixels[x8] & 0xff) + (bayerPixels[x5] & 0xff)) >> 2;
                        break;
                    // Green pixel on a blue row: blue from left and right, red from above and
                    // below.
                    case 1:
                        z2 = ((bayerPixels[x7] & 0xff) + (bayerPixels[x6] & 0xff)) >> 1;
                        z1 = (bayerPixels[x0] & 0xff);
                        z0 = ((bayerPixels[x8] & 0xff) + (bayerPixels[x5] & 0xff)) >> 1;
                        break;
                    // Green pixel on a red row: blue from above and below, red from left and
                    // right.
                    case 2:
                        z2 = ((bayerPixels[x8] & 0xff) + (bayerPixels[x5] & 0xff)) >> 1;
                        z1 = (bayerPixels[x0] & 0xff);
                        z0 = ((bayerPixels[x7] & 0xff) + (bayerPixels[x6] & 0xff)) >> 1;
                        break;
                    // Odd-odd pixels hold red: blue from the diagonals, green from the direct
                    // neighbours.
                    case 3:
                        z2 = ((bayerPixels[x1] & 0xff) + (bayerPixels[x2] & 0xff) + (bayerPixels[x3] & 0xff) + (bayerPixels[x4] & 0xff)) >> 2;
                        z1 = ((bayerPixels[x7] & 0xff) + (bayerPixels[x6] & 0xff) + (bayerPixels[x8] & 0xff) + (bayerPixels[x5] & 0xff)) >> 2;
                        z0 = (bayerPixels[x0] & 0xff);

                        break;
                }
                int rgb = (x + y * width) * 3;
                rgbPixels[rgb + 0] = (byte) z2;
                rgbPixels[rgb + 1] = (byte) z1;
                rgbPixels[rgb + 2] = (byte) z0;
            }
        return sourceImage;

    }

    /*!****************************************************************************
     @param   dir
     @param   isForce

     @content
     Will attempt to delete specified directory and all it's contents.
     Unless forced, safe against stupid mistakes by limiting to home tree of user.
     @end

     ******************************************************************************/
    public void deleteDir(String dir, boolean isForce)
    {
        // Check if it is safe to delete the directory tree.
        File file = new File(dir);
        // Without force the tree must be an existing directory inside the user's home directory,
        // and not the home directory itself. Deletion is recursive, depth first, and any file or
        // directory that cannot be removed throws IllegalArgumentException, leaving the tree
        // partly deleted.
        if (isForce == false) {
            File HOME = new File(System.getProperty("user.home"));

            if (file.compareTo(HOME) == 0)
                throw new IllegalArgumentException("Cannot delete '" + file.getAbsolutePath() + "' it is your home directory");

            if (file.getAbsolutePath().startsWith(HOME.getAbsolutePath()) == false) // this is required as well, because
                // the above is only an = test - file could be outside
                // of home tree
                throw new IllegalArgumentException("Cannot delete '" + file.getAbsolutePath() + "' because it is not in you home directory tree");

            if (file.getAbsolutePath().startsWith(HOME.getAbsolutePath()) == false)
                throw new IllegalArgumentException("Cannot delete '" + file.getAbsolutePath()
                        + "' because it is not in you home directory tree");
            if (file.exists() == false)
                throw new IllegalArgumentException("Cannot delete '" + file.getAbsolutePath() + "' it does not exist");
            if (file.isDirectory() == false)
                throw new IllegalArgumentException("Cannot delete '" + file.getAbsolutePath() + "' it is not a directory");
        }

        // Now delete the directory tree.
        String files[] = file.list();
        if (files != null)
            for (String s : files) {
                File f = new File(dir + File.separator + s); // create a new file object
                if (f.isDirectory()) {
                    deleteDir(f.getAbsolutePath(), isForce);
                } else {
                    boolean b = f.delete();
                    if (!b) {
                        throw new IllegalArgumentException("Could not delete file '" + f.getAbsolutePath() + "'");
                    }
                }
            }
        boolean b = file.delete();
        if (!b) {
            throw new IllegalArgumentException("Could not delete directory '" + file.getAbsolutePath() + "' for unknow reason");
        }
    }

    /**
     * Cleans up the results dir and recreates it
     */
    public void cleanResultDir(String resultDir, boolean isForce) throws Exception
    {
        // Deletes an existing directory, waits a second, then recreates it. Every failure is
        // printed to standard error and swallowed, so callers proceed even if the directory could
        // not be recreated.
        File file = new File(resultDir);
        try {
            if (file.exists()) {
                deleteDir(file.getAbsolutePath(), isForce);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
            boolean b = file.mkdirs();
            if (!b) {
                System.err.println("Could not create all directories for path '" + file.getAbsolutePath() + "' for unknow reason");
            }
        } catch (Exception ex) {
            System.err.println("Could not create all directories for path '" + file.getAbsolutePath() + "' - " + ex.getMessage());
        }
    }

    /**
     * Use to debug to log file instead of console
     *
     * @param resultDir
     * @throws Exception
     */
    private void openLog(String resultDir) throws Exception
    {
        // Starts the timer, opens log.txt in resultDir, and points result and debug output at
        // resultDir; the directory must already exist, which is why callers run cleanResultDir
        // first. m_Log is static, so a second openLog replaces the stream for every instance.
        m_StartTime = System.currentTimeMillis();
        m_Log = new PrintStream(resultDir + File.separator + "log.txt");
        m_DebugDir = resultDir + File.separator + "debug";
        m_ResultDir = resultDir;
    }

    /**
     * Logs the time since openLog, then closes the stream and clears it; lprintf cannot be used
     * again until the next openLog.
     */
    private void closeLog()
    {
        long t2 = System.currentTimeMillis() - m_StartTime;
        lprintf("Processing time %1.1f seconds\n", t2 / 1000.0);
        m_Log.flush();
        m_Log.close();
        m_Log = null;
    }

    /**
     * Returns the mean brightness of a square around X,Y and marks the square in the overlay.
     */
    private static int sample(BufferedImage img, BufferedImage overlay, int X, int Y, int ISize)
    {
        // Averages a (2·ISize + 1)² square around X, Y, 25 pixels for ISize 2, using the bitwise
        // OR of the three channel bytes as brightness, which is never below the largest channel.
        // The square is then painted as value 255 (full blue) in overlay, and it must lie inside
        // both images or getRGB and setRGB throw.
        int mean = 0;
        int W = ISize * 2 + 1;
        int size = W * W;
        int pix[] = new int[size];
        img.getRGB(X - ISize, Y - ISize, W, W, pix, 0, W);
        for (int j = 0; j < pix.length; j++) {
            int p = pix[j];
            int v = ((p >> 16) | (p >> 8) | p) & 0xff;
            mean += v;
        }
        for (int j = 0; j < pix.length; j++) {
            pix[j] = 255;
        }
        overlay.setRGB(X - ISize, Y - ISize, W, W, pix, 0, W);
        mean = mean / pix.length;
        return mean;

    }

    /**
     * Finds laser stripe segments that cross white chessboard squares. Row 2 of wantedPoints gives
     * the laser row per column and row 3 flags detected columns. First every detected column is
     * kept only if its point lands on a white square; then runs of kept columns between x = 100
     * and width - 100 become stripes, and their centres are returned and drawn in red on overlay.
     */
    private LinkedList<Point2d> separateLaserPoints2(MAT wantedPoints, MAT decodeGrid, double gridZ,
            MAT camNorm, double apx, double apy, double rotx, double roty,
            BufferedImage img, BufferedImage overlay)
    {
        final double MINWIDTH = 10;
        final double MAXSTRIPES = 10;
        final double MINTOP = 50; // margin from top and bottom
        final double MINSIDE = 100; // from side
        int startX = (int) MINSIDE;
        int endX = (int) (img.getWidth() - MINSIDE);

        LinkedList<Point2d> pts = new LinkedList<Point2d>();
        MAT powerPixels = wantedPoints.get(2, MAT.$);
        double yPixels[] = MAT.toDoubleArray(powerPixels);
        double isZeroPixel[] = MAT.toDoubleArray(wantedPoints.get(3, MAT.$));
        int startXI = endX, endXI = endX;
        int idx = 0;
        double stripeMinY = MINTOP;
        double stripeMaxY = img.getHeight() - MINTOP;

        boolean useDebug = false;

        // Keep only the stripe pixels that lie on a white square
        for (int i = 0; i < img.getWidth(); i++) {
            if (isZeroPixel[i] != 0) // before doing the heavy lift test at least the power
            {
                int onWhite = isPixelOnWhiteRectangle(i, yPixels[i], decodeGrid, gridZ,
                        camNorm, apx, apy, rotx, roty, useDebug ? true : false);
                if (onWhite > 0) {
                    isZeroPixel[i] = 1.0;
                } else {
                    isZeroPixel[i] = 0;
                }
            } else {
                isZeroPixel[i] = 0;
            }
        }

        stripes:
        for (int i = startX; i <= endX; i++) {
            // A rising edge starts a run; a falling edge below closes it and evaluates the stripe
            // between the two edges.
            if (isZeroPixel[i - 1] == 0 && isZeroPixel[i] != 0) {
                startXI = i;

            } else if (isZeroPixel[i] == 0 && isZeroPixel[i - 1] != 0) {
                endXI = i;
                // Three columns are trimmed from each end of a run so edge pixels do not bias the
                // centre; a run from 200 to 240 becomes 203..237, 34 columns wide, centred at x =
                // 220.
                startXI = startXI + 3;
                endXI = endXI - 3;
                int rows = endXI - startXI;

                if (rows < MINWIDTH) {
                    continue;
                }
                idx++;
                if (idx < 1)
                {
                    continue;
                }
                // At most ten stripes are taken per image; scanning stops after that.
                if (idx > MAXSTRIPES) {
                    break;
                }

                // Do some further sanity checks on the stripe, to validate it is really a stripe

                double ys = 0;
                boolean foundOutOfLimits = false;
                for (int j = startXI; j < endXI; j++) {
                    ys = ys + yPixels[j];
                    if (yPixels[j] < stripeMinY || yPixels[j] > stripeMaxY) {
                        foundOutOfLimits = true;
                        break;
                    }
                }
                if (foundOutOfLimits) {
                    continue;
                }
                // The stripe centre is the mean laser row over the trimmed run and the midpoint of
                // its columns; the column sum is halved in integer arithmetic before becoming a
                // double.
                double py = ys / (endXI - startXI);
                double px = (endXI + startXI) / 2;
                // now run test some distance below and above an check if they are on a white field
                double distanceAboveBelow[] = new double[]{-6, 6};
                boolean hasSideBool[] = new boolean[2];

                for (int k = 0; k < 2; k++) {
                    int onWhite = isPixelOnWhiteRectangle(px, py + distanceAboveBelow[k],
                            decodeGrid, gridZ, camNorm, apx, apy, rotx, roty, useDebug ? true : false);

                    if (onWhite == 0) {
                        hasSideBool[k] = false;
                    } else if (onWhite != 1) {
                        continue stripes; // ignore the sample
                    } else
                        hasSideBool[k] = true;
                }
                // Both sides of the stripe have to be on white squares
                if (hasSideBool[0] == false || hasSideBool[1] == false) {
                    continue;
                }

                Point2d pt = new Point2d(px, py);
                pts.add(pt);
                // draw the stripe

                Graphics g = overlay.getGraphics();
                g.setColor(Color.red);
                for (int j = startXI; j < endXI; j++) {
                    g.fillRect(j, (int) yPixels[j], 1, 1);
                }
                g.fillOval((int) px - 3, (int) py - 3, 6, 6);
            }
        }
        return pts;
    }

    /**
     * Projects an image pixel onto the grid plane and tests which square it falls on.
     *
     * @param posX
     * @param posY
     * @param decodeGrid
     * @param gridZ
     * @param camNorm
     * @param apx
     * @param apy
     * @param rotx
     * @param roty
     * @param useDebug when set, points outside of the grid are reported
     * @return 0 if not on white rectangle, 1 if on one, -1 if outside of grid (only when useDebug is set)
     */
    private int isPixelOnWhiteRectangle(double posX, double posY, MAT decodeGrid, double gridZ,
            MAT camNorm, double apx, double apy, double rotx, double roty, boolean useDebug)
    {
        // Turns the pixel into a viewing ray through the intrinsics (subtract principal point,
        // divide by focal length), intersects it with the board plane, maps the hit into board
        // coordinates with decodeGrid and floors the result. Squares whose x and y parity differ
        // count as white, e.g. 2.4, 5.7 falls in square (2, 5) and returns 1. A negative index
        // such as -1 has remainder -1 in Java, so that square always returns 0.
        MAT p0 = MAT.MAT(((posX - apx) / rotx), ((posY - apy) / roty), 1).transp();
        MAT p1 = MAT.MAT(0, 0, 0).transp();
        MAT pl0 = CalibrationToolkit.linePlaneIntersection(p0, p1, camNorm, gridZ);
        MAT pl3 = MAT.MAT(pl0, MAT.$, 1);
        MAT test = decodeGrid.times(pl3);
        double xp2 = test.gets(1, 1), yp2 = test.gets(2, 1);
        int xp = (int) Math.floor(xp2);
        int yp = (int) Math.floor(yp2);

        if (useDebug && (!(xp2 > 0) || !(yp2 > 0) || !(xp2 < ChessBoardDetector.getXPointCount() - 1) || !(yp2 < ChessBoardDetector.getYPointCount() - 1))) {
            return -1;
        }
        if ((xp % 2 == 0 && yp % 2 == 1) || (xp % 2 == 1 && yp % 2 == 0)) {
            return 1;
        }
        return 0;
    }

    /**
     * Brightness-based variant of separateLaserPoints2: stripes are runs of detected columns
     * between x = 50 and width - 100, trimmed by five columns at each end, and the first
     * qualifying stripe is discarded. A stripe is kept only if the image looks equally bright 10
     * rows above and below it, tested with sample, which also paints its test squares into
     * overlay.
     */
    private LinkedList<Point2d> separateLaserPoints(MAT wantedPoints, BufferedImage img, BufferedImage overlay)
    {
        final double MINWIDTH = 10;
        final double MAXSTRIPES = 10;
        final double MINTOP = 50; // margin from top and bottom
        final double MINSIDE = 50; // from side
        int startX = (int) MINSIDE;
        int endX = img.getWidth() - 100;

        LinkedList<Point2d> pts = new LinkedList<Point2d>();
        MAT powerPixels = wantedPoints.get(2, MAT.$);
        double yPixels[] = MAT.toDoubleArray(powerPixels);
        double isZeroPixel[] = MAT.toDoubleArray(wantedPoints.get(3, MAT.$));
        int startXI = endX, endXI = endX;
        int idx = 0;
        double stripeMinY = MINTOP;
        double stripeMaxY = img.getHeight() - MINTOP;

        stripes:
        for (int i = startX; i <= endX; i++) {
            if (isZeroPixel[i - 1] == 0 && isZeroPixel[i] != 0) {
                startXI = i;

            } else if (isZeroPixel[i] == 0 && isZeroPixel[i - 1] != 0) {
                endXI = i;
                startXI = startXI + 5;
                endXI = endXI - 5;
                int rows = endXI - startXI;

                if (rows < MINWIDTH) {
                    continue;
                }
                idx++;
                if (idx < 2) // first one often has an invalid Y value
                {
                    continue;
                }
                if (idx > MAXSTRIPES) {
                    break;
                }

                // Do some further sanity checks on the stripe, to validate it is really a stripe

                double ys = 0;
                boolean foundOutOfLimits = false;
                for (int j = startXI; j < endXI; j++) {
                    ys = ys + yPixels[j];
                    if (yPixels[j] < stripeMinY || yPixels[j] > stripeMaxY) {
                        foundOutOfLimits = true;
                        break;
                    }
                }
                if (foundOutOfLimits) {
                    continue;
                }

                double py = ys / (endXI - startXI);
                double px = (endXI + startXI) / 2;
                // compare the brightness some distance below and above the stripe
                int v0 = sample(img, overlay, (int) px, (int) py + 10, 2),
                        v1 = sample(img, overlay, (int) px, (int) py - 10, 2);
                // Keeps the stripe only when the two brightness samples differ by at most an
                // eighth of their sum: 100 and 120 differ by 20, under 220 / 8 = 27, so the stripe
                // is kept; 80 and 120 differ by 40 against 25, so it is dropped.
                if (MAT.abs(v1 - v0) > (v0 + v1) / 8) {
                    continue stripes;
                }

                Point2d pt = new Point2d(px, py);
                pts.add(pt);
                // draw the stripe

                Graphics g = overlay.getGraphics();
                g.setColor(Color.red);
                for (int j = startXI; j < endXI; j++) {
                    g.fillRect(j, (int) yPixels[j], 1, 1);
                }
                g.fillOval((int) px - 3, (int) py - 3, 6, 6);
            }
        }
        return pts;
    }

    /**
     * Homogeneous 4x4 matrix rotating by angle about the given axis through point.
     */
    public static MAT rotateAboutAxisMAT(MAT point, MAT axis, double angle)
    {
        // Builds a 4x4 homogeneous transform: translate point to the origin, rotate about axis,
        // translate back. The rotation block is the axis-angle matrix with its sine terms negated,
        // i.e. a rotation by -angle in the right-handed sense, and the axis is expected to have
        // unit length.
        MAT toOrigin = MAT.MAT(1, 0, 0, -point.gets(Integer.valueOf(1)), MAT.$,
                0, 1, 0, -point.gets(Integer.valueOf(2)), MAT.$,
                0, 0, 1, -point.gets(Integer.valueOf(3)), MAT.$,
                0, 0, 0, 1);
        double c = MAT.cos(angle);
        double s = MAT.sin(angle);
        double t = 1.0 - c;
        double x = axis.gets(1);
        double y = axis.gets(2);
        double z = axis.gets(3);
        MAT rot = MAT.MAT(t * x * x + c, t * x * y + s * z, t * x * z - s * y, 0, MAT.$,
                t * x * y - s * z, t * y * y + c, t * y * z + s * x, 0, MAT.$,
                t * x * z + s * y, t * y * z - s * x, t * z * z + c, 0, MAT.$,
                0, 0, 0, 1);
        return MAT.MAT(1, 0, 0, point.gets(Integer.valueOf(1)), MAT.$,
                0, 1, 0, point.gets(Integer.valueOf(2)), MAT.$,
                0, 0, 1, point.gets(Integer.valueOf(3)), MAT.$,
                0, 0, 0, 1).times(rot).times(toOrigin);
    }

    /**
     * 3x3 matrix rotating by angle about the given axis through the origin.
     */
    public static MAT rotateAboutAxisMAT(MAT axis, double angle)
    {
        // The 3x3 rotation block alone, with the same sign convention as the four-argument
        // overload, so rotateCamera gets a rotation by +angle when it passes -angle here.
        double c = MAT.cos(angle);
        double s = MAT.sin(angle);
        double t = 1.0 - c;
        double x = axis.gets(1);
        double y = axis.gets(2);
        double z = axis.gets(3);
        return MAT.MAT(t * x * x + c, t * x * y + s * z, t * x * z - s * y, MAT.$,
                t * x * y - s * z, t * y * y + c, t * y * z + s * x, MAT.$,
                t * x * z + s * y, t * y * z - s * x, t * z * z + c);
    }

    
    /**
     * Fits the camera motion from the chessboard poses. Each pose Rc_i, Tc_i (1-based) gives a
     * camera position in board coordinates, and a 3D circle is fitted through them. The axis is
     * flipped to have a non-negative y component, each position's angle from the first is measured
     * about the centre, and the per-frame angle step is derived from the frame numbers in Ino. It
     * returns centre, radius, axis, mean step, minimum step and maximum step, or null when Ino is
     * missing.
     */
    private MAT[] calculateCamMotion(Map<String, MAT> calibration) {        
        int n_ima = MAT.iscalar(calibration.get("n_ima"));

        MAT OC = MAT.MAT(0, 0, 0).transp();

        MAT[] tp = new MAT[n_ima];
        MAT[] rp = new MAT[n_ima];
        MAT[] Cp = new MAT[n_ima];
        MAT[] Np = new MAT[n_ima];
        double[] AC = new double[n_ima];

        int[] Ino = null;
        try {
            Ino = MAT.toIntArray(calibration.get("Ino"));
        } catch (NullPointerException npe) {
            return null;
        }

        MAT pos = MAT.MAT();
        for (int i = 0; i < n_ima; i++) {
            tp[i] = calibration.get("Tc_"+(i+1));
            rp[i] = calibration.get("Rc_"+(i+1));
            Cp[i] = CalibrationToolkit.toCalib(OC, rp[i], tp[i]);
            pos = MAT.MAT(pos, Cp[i]);
        }

        // The circle fit returns the centre, the radius and the axis direction, in that order,
        // which the casts below depend on.
        Object retv [] = CalibrationToolkit.circleFit3D(pos);

        MAT Pcor  = (MAT)(retv[0]);
        MAT Ncor  = (MAT)(retv[1]);
        MAT rrot0 = (MAT)(retv[2]);

        // Keep direction for now
        if (rrot0.gets(2) < 0) {
            rrot0 = rrot0.times(-1);
        }
        
        // Now center origin at rotation axis
        for (int i = 0; i < n_ima; i++) {
            // acos of the dot product of unit radial directions gives an unsigned angle from 0 to
            // π, so positions more than half a turn from the first fold back; min(1.0, …) keeps
            // rounding above 1 out of acos.
            MAT P0 = Cp[i].minus(Pcor);
            Np[i] = P0.times(1.0 / MAT.norm(P0));
            AC[i] = MAT.acos(MAT.min(1.0, MAT.scalar(MAT.dot(Np[i], Np[0]))));
        }

        double minval = 100;
        double maxval = 0;
        double meanval = 0;
        for (int i = 1; i < n_ima; i++) {
            // Step between successive accepted frames, in radians per frame: an angle change of
            // 0.1 over frame numbers 10 to 14 gives 0.025. minval starts at 100 and maxval at 0,
            // so maxval never ends below 0; with only one image the mean divides by zero and
            // becomes NaN.
            double slope = (AC[i] - AC[i-1]) / (Ino[i] - Ino[i-1]);
            if (slope < minval) {
                minval = slope;
            }
            if (slope > maxval) {
                maxval = slope;
            }
            meanval += slope;
        }
        meanval /= (n_ima - 1);
        
        MAT rrot = calibration.get("Rc_1");
        MAT initial_t = calibration.get("Tc_1");
        Point3d center = new Point3d(Pcor.gets(Integer.valueOf(1)), Pcor.gets(Integer.valueOf(2)), Pcor.gets(Integer.valueOf(3)));
        for (int i = 1; i <= n_ima; i++) {
            double delta_ac = AC[i-1] - AC[0];
            MAT rot = calibration.get("Rc_"+i);
            MAT trans = calibration.get("Tc_"+i);
            MAT[] camPosture = rotateCamera(rrot, initial_t, Pcor, rrot0, delta_ac);
        }

        MAT retv3[] = { Pcor, Ncor, rrot0, MAT.MAT(meanval), MAT.MAT(minval), MAT.MAT(maxval) };
        return retv3;
    }
    
    /**
     * Moves a world-to-camera pose (X_cam = R·X + T) by rotating the camera about the given axis
     * and centre by angleRad. The camera centre C = -Rᵀ·T is rotated about pRotationCenter, the
     * orientation becomes R·Mᵀ, and T is rebuilt as -R'·C'. Callers pass angleRad = dtheta ×
     * (frame - reference frame) to get the pose for any frame.
     */
    public static MAT[] rotateCamera(MAT origRotation, MAT origTranslation, MAT pRotationCenter, MAT rRotationAxis, double angleRad) {
        // Camera modelview is assumed to be of form: model view = [ rot_matrix | translation ]
        // Rotation of camera about an axis, specifed by normal vector and rotation center,
        // by some amount specified in radians.

        MAT rotationMatrix = rotateAboutAxisMAT(rRotationAxis, -angleRad);

        MAT rotation = origRotation.times(rotationMatrix.transp());

        MAT camPos = origRotation.transp().times(origTranslation).times(-1);
        MAT p3 = pRotationCenter.plus(rotationMatrix.times(camPos.minus(pRotationCenter)));
        MAT translation = rotation.times(p3).times(-1);

        return new MAT[] { rotation, translation };
    }
    
    /**
     * E.g. ("/x", 1) gives "/x/calibration-cam-1.mat"; every stage uses this name to write and
     * find each camera's calibration.
     */
    public static String calFileName(String dirName, int cam) {
        return dirName + File.separator + "calibration-cam-" + cam + ".mat";
    }
    
    /**
     * Reads one raw frame, demosaics it, and writes an undistorted copy to the "undistorted"
     * result folder; nothing is written when the file is missing or the run is canceled.
     */
    private void undistortImage(Map<String, MAT> calibration, int imageNum, String calImageDir) throws Exception {
        Undistorter undistorter = new Undistorter(calibration);
        
        String imageBasename = String.format("image%03d", imageNum);
        File rawImageFile = new File(calImageDir + File.separator + imageBasename + ".raw");
        BufferedImage rawImage = null;

        rawImage = readRawImage(rawImageFile, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);

        if (rawImage != null && !m_canceled) {
            BufferedImage debayered = bayerDemosaicAHD(rawImage);
            
            writeImage(true, "debayered", imageBasename, debayered);
            
            BufferedImage undistored = undistorter.undistortImage(debayered, 1);
            writeImage(false, "undistorted", imageBasename, undistored);
        }
    }
    
    /**
     * Calibrates both cameras from stored image points x_i (2×N) and board points X_i (3×N) in
     * existing per-camera .mat files instead of detecting chessboards. For each camera it
     * calibrates, samples white balance and fits the camera motion, then collects 3D laser points
     * from every fourth frame (ino = 4i + cam) by intersecting laser pixel rays with a plane
     * turned along with the camera. A plane is fitted to those points, refitted without outliers,
     * and saved with the motion parameters.
     */
    private void calibrateWithGMLCoords(String calImageDir, String calDataDir, String gmlCalDir, boolean cleanResultDir) throws Exception {
        cleanResultDir(calDataDir, cleanResultDir);
        openLog(calDataDir);
        
        Map[] calibrations = new Map[2];
        
        for (int cam = 0; cam <= 1; ++cam)
        {
            lprintf("Processing data from camera %d\n", cam);
            
            Color markColor = (cam == 0) ? Color.RED : Color.GREEN;
            
            String matFile = calFileName(calDataDir, cam);
            LinkedList<LinkedList<Point2d>> xs = new LinkedList<LinkedList<Point2d>>();
            LinkedList<LinkedList<Point3d>> Xs = new LinkedList<>();
            MAT lineNumbers = MAT.MAT();
            MAT Lno = MAT.MAT();
            int n_ima = 0;
            int n_laser = 0;
            int n_calib = 0;
            new File(calImageDir).getCanonicalPath();

            Map m = MAT.load(calFileName(gmlCalDir, cam));

            lprintf(" Performing camera calibration next\n");

            // First the normal camera calibration
            for (int i = 0; i < 1; i++) {
                try {
                    n_ima = MAT.iscalar(m.get("n_ima"));

                    for (int ima = 0; ima < n_ima; ++ima) {
                        MAT x = (MAT) m.get("x_"+String.valueOf(ima+1));

                        LinkedList<Point2d> xlist = new LinkedList<Point2d>();

                        for (int col = 0; col < MAT.columns(x); ++col) {
                            xlist.add(new Point2d(x.gets(Integer.valueOf(1), Integer.valueOf(col+1)), x.gets(Integer.valueOf(2), Integer.valueOf(col+1))));
                        }

                        xs.add(xlist);
                    }

                    for (int ima = 0; ima < n_ima; ++ima) {
                        MAT X = (MAT) m.get("X_"+String.valueOf(ima+1));

                        LinkedList<Point3d> Xlist = new LinkedList<>();

                        for (int col = 0; col < MAT.columns(X); ++col) {
                            Xlist.add(new Point3d(X.gets(Integer.valueOf(1), Integer.valueOf(col+1)), X.gets(Integer.valueOf(2), Integer.valueOf(col+1)), X.gets(Integer.valueOf(3), Integer.valueOf(col+1))));
                        }

                        Xs.add(Xlist);

                        ++n_calib;
                    }
                    
                    lineNumbers =  (MAT) m.get("Ino");
                } catch (Exception e) {
                    lprintf("\n");
                    e.printStackTrace(m_Log);
                }
            }

            lprintf(" Computing camera calibration\n");

            Map calib = CalibrationToolkit.calibrate(n_calib, xs, Xs, lineNumbers, 752, 480);
            
            calibrations[cam] = calib;

            int[] black = {0,0,0};
            
            // Determine white mark sample pts
            int[] white = getWhiteBalanceValues(calib, calImageDir, GRID_SAMPLE_POINTS_FOR_WB);
            
            // Black is fixed at zero and white comes from the sampled board squares; WhiteBalancer
            // reads both keys from this map.
            calib.put("blackSample", MAT.MAT(black[0], black[1], black[2]).transp());
            calib.put("whiteSample", MAT.MAT(white[0], white[1], white[2]).transp());
            
            MAT[] circlefit = calculateCamMotion(calib);
            MAT Pcor = circlefit[0];
            MAT Ncor = circlefit[1];
            MAT rrot0 = circlefit[2];
            double deltatheta = MAT.scalar(circlefit[3]);
            MAT rotAxis = MAT.MAT(0, 0, 1).transp();
            
            
            double angle = 0;
            
            // Fine laser calibration
            MAT Rtl = null;
            MAT Ttl = null;
            MAT Xtl = null;
            MAT Ntl = null;
            MAT vtl = null;
            double dtl = 0;
            int prevIno = MAT.iscalar(((MAT) calib.get("Ino")).get(1));
            
            MAT fc = (MAT)calib.get("fc");
            MAT cc = (MAT)calib.get("cc");
            double fcx = MAT.scalar(fc.get(1));
            double fcy = MAT.scalar(fc.get(2));
            double ccx = MAT.scalar(cc.get(1));
            double ccy = MAT.scalar(cc.get(2));
                        
            WhiteBalancer whiteBalancer = new WhiteBalancer(calib, 1.0);
            Undistorter undistorter = new Undistorter(calib);
            
            MAT linePoints = MAT.MAT();
            
            lprintf(" Performing laser calibration next\n");
            for (int i = 0; i < NUMBER_OF_CALIBRATION_IMAGES / 4; i++) {
                try {
                    int ino = i*4+cam;
                    
                    String imageBasename = String.format("image%03d", ino);
                    File rawImageFile = new File(calImageDir + File.separator + imageBasename + ".raw");
                    BufferedImage rawImage = null;
                    boolean laserImageFound = false;
                    lprintf("  Laser calibration: file '%s' ", rawImageFile.getAbsolutePath());
                    BufferedImage laserImage = readRawImage(rawImageFile, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                    int imgHeight = laserImage.getHeight();
                    int imgWidth = laserImage.getWidth();
                    if (laserImage != null && !m_canceled) {
                        BufferedImage debayered = bayerDemosaicAHD(laserImage);
                        writeImage(true, "debayered", imageBasename, debayered);
                        
                        BufferedImage whiteBalanced = whiteBalancer.getWhiteBalancedImage(debayered);
                        writeImage(true, "whiteBalanced", imageBasename, whiteBalanced);
                        
                        BufferedImage undistored = undistorter.undistortImage(whiteBalanced, 1);
                        writeImage(true, "undistorted", imageBasename, undistored);

                        BufferedImage segmented = LaserDetector.segmentImage(undistored, 255, 20);
                        writeImage(true, "segmented", imageBasename, segmented);
                        
                        BufferedImage filtered = LaserDetector.medianFilterImage(segmented, 3);
                        writeImage(true, "filtered", imageBasename, filtered);
                        
                        MAT laserCenter = LaserDetector.findLaserCenter(filtered, LASER_MIN_YPOS[cam], LASER_MAX_YPOS[cam], LASER_MAX_WIDTH);
                        LaserDetector.markLaserCenter(laserCenter, undistored);
                        writeImage(true, "laser", imageBasename, undistored);

                        LinkedList<Point2d> laserList = separateLaserPoints(laserCenter, undistored, undistored);

                        writeImage(true, "points", imageBasename, undistored);

                        if (!laserList.isEmpty()) {
                            // The first frame with laser points fixes the reference pose and the z
                            // = 0 plane of the calibration frame (rotAxis with zero offset) in
                            // that camera's coordinates; later frames rotate both by (ino -
                            // prevIno) × deltatheta.
                            if (Ttl == null) {
                                Rtl = (MAT)calib.get("Rc_0");
                                Ttl = (MAT)calib.get("Tc_0");
                                
                                MAT[] cameraPosture = rotateCamera(Rtl, Ttl, Pcor, rrot0, deltatheta*(ino-((MAT)calib.get("Ino")).gets(1)));
                                Rtl = cameraPosture[0];
                                Ttl = cameraPosture[1];
                                prevIno = ino;
                                
                                Xtl = CalibrationToolkit.toCamera(Pcor, Rtl, Ttl);
                                Ntl = CalibrationToolkit.toCamera(Pcor.plus(rrot0), Rtl, Ttl).minus(Xtl);

                                MAT Ptl = rotAxis.times(-angle);
                                MAT Qtl = rotAxis.plus(Ptl);
                                MAT originTl = CalibrationToolkit.toCamera(Ptl,Rtl,Ttl);
                                vtl = CalibrationToolkit.toCamera(Qtl,Rtl,Ttl).minus(originTl);
                                dtl = -MAT.scalar(MAT.dot(vtl, originTl));
                            }
                            
                            double deltaIno = (ino-prevIno)*deltatheta;
                            MAT[] cameraPosture = rotateCamera(Rtl, Ttl, Pcor, rrot0, deltaIno);
                            MAT Rli = cameraPosture[0];
                            MAT Tli = cameraPosture[1];

                            MAT Xli = rotateAboutAxisMAT(Xtl,Ntl,deltaIno);
                            MAT Pli = vtl.times(-dtl);
                            MAT Qli = vtl.plus(Pli);
                            MAT pli = transform(Xli,Pli);
                            MAT vli = transform(Xli,Qli).minus(pli);
                            double dli = -MAT.scalar(MAT.dot(vli,pli));
                            
                            for (Point2d laserPoint : laserList) {
                                // Converts the pixel to a normalized ray (x - cx) / fx, (y - cy) /
                                // fy, 1 from the camera origin and intersects it with this frame's
                                // plane to get a 3D laser point.
                                double xvalue = (laserPoint.x-ccx)/fcx;
                                double yvalue = (laserPoint.y-ccy)/fcy;
                                MAT laserPixel = MAT.MAT(xvalue, yvalue, 1).transp();
                                MAT P0 = MAT.MAT(0,0,0).transp();
                                MAT point = CalibrationToolkit.linePlaneIntersection(laserPixel,P0,vli,dli);
                                linePoints = MAT.MAT(linePoints, point);
                            }
                            
                            Lno = MAT.MAT(Lno, MAT.MAT(ino));
                            laserImageFound = true;
                        }

                        if (laserImageFound) {
                            lprintf("OK\n");
                        } else {
                            lprintf("Fail\n");
                        }
                    } else {
                        lprintf("  Laser calibration: file '%s' does not exist or user canceled operation!", rawImageFile.getAbsolutePath());
                        return;
                    }
                } catch (Exception e) {
                    lprintf("\n");
                    e.printStackTrace(m_Log);
                }
            }
            
            MAT planeFit = CalibrationToolkit.planeFit(linePoints);
            MAT pFitH = CalibrationToolkit.toHessianNormalForm(planeFit);
            MAT pFitN = pFitH.get(MAT.range(1,3));
            double pFitD = pFitH.gets(4);
            MAT newDirection = MAT.MAT();
            double projdmean = 0;
            int laserN = MAT.columns(linePoints);
            for (int i = 1; i <= laserN; i++) {
                MAT Xi = linePoints.get(MAT.$, i);
                projdmean += MAT.dots(pFitN,Xi) + pFitD;
            }
            // Mean signed distance of the laser points from the first plane; the spread computed
            // below decides which points are kept.
            projdmean = projdmean / laserN;
            double projdstddev = 0;
            for (int i = 1; i <= laserN; i++) {
                MAT Xi = linePoints.get(MAT.$, i);
                double projd = (MAT.dots(pFitN,Xi) + pFitD);
                projdstddev += (projd - projdmean) * (projd - projdmean);
            }
            projdstddev = MAT.sqrt(projdstddev / laserN);
            for (int i = 1; i <= laserN; i++) {
                MAT Xi = linePoints.get(MAT.$, i);
                double projd = (MAT.dots(pFitN,Xi) + pFitD);
                // Keeps points whose distance from the plane is below one standard deviation,
                // measured from zero rather than from the mean: with a deviation of 0.2 a point at
                // 0.15 stays and one at 0.3 is dropped.
                if (MAT.abs(projd)<projdstddev)
                    newDirection = MAT.MAT(newDirection, Xi);
            }
            MAT pFit2H = CalibrationToolkit.toHessianNormalForm(CalibrationToolkit.planeFit(newDirection));
            MAT pFit2n = pFit2H.get(MAT.range(1,3));
            double pFit2d = pFit2H.gets(4);

            calib.put("dtheta", MAT.MAT(deltatheta));
            calib.put("lplane", pFit2H);
            // Circle fit results are stored under the same keys CalibrationWorker uses: the axis
            // as "Ncor" and the fitted radius as "rrot".
            calib.put("Ncor", rrot0);
            calib.put("Pcor", Pcor);
            calib.put("rrot", Ncor);
            calib.put("Lno", Lno);
            
            MAT.save(matFile,calib);
        }
        
        logCalibrationResults(0);
        logCalibrationResults(1);

        closeLog();
    }

    /**
     * Debug helper that demosaics one raw frame and writes it as a PNG to a fixed absolute
     * location.
     */
    public void saveDistortedImage(String calImageDir, int imageNum) throws Exception {
        String imageBasename = String.format("image%03d", imageNum);
        File rawImageFile = new File(calImageDir + File.separator + imageBasename + ".raw");

        BufferedImage rawImage = null;

        rawImage = readRawImage(rawImageFile, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);

        BufferedImage debayered = bayerDemosaicAHD(rawImage);
        
        try {
            ImageIO.write(debayered, "png", new File("C:\\distorted_" + imageBasename + ".png"));
        } catch (Exception e) {
            e.printStackTrace(m_Log);
            e.printStackTrace();
        }
    }

    /**
     * Draws predicted chessboard points onto an undistorted frame for a visual check. saveImageNum
     * selects the camera calibration file; the pose for reprojImageNum comes from Rc_1, Tc_1
     * rotated by the mean angle step times its distance from the first accepted frame. Board
     * points from -1 up to one less than the point count in each direction, with z = 0, are
     * projected with the intrinsic matrix including skew. The image goes to saveDir + name + "_" +
     * camera + ".png", so saveDir must end with a separator.
     */
    public void reprojectCalPoints(String calImageDir, String calDataDir, String saveDir, int saveImageNum, int reprojImageNum) throws Exception {
        String matFile = calFileName(calDataDir, saveImageNum);
        Map calib = MAT.load(matFile);
        
        Undistorter undistorter = new Undistorter(calib);
        
        String imageBasename = String.format("image%03d", reprojImageNum);
        File rawImageFile = new File(calImageDir + File.separator + imageBasename + ".raw");

        BufferedImage rawImage = null;

        rawImage = readRawImage(rawImageFile, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);

        if (rawImage != null && !m_canceled) {
            BufferedImage debayered = bayerDemosaicAHD(rawImage);
            
            MAT cc = (MAT)calib.get("cc");
            MAT fc = (MAT)calib.get("fc");
            MAT alpha_c = (MAT)calib.get("alpha_c");

            MAT A = MAT.MAT(fc.gets(Integer.valueOf(1),Integer.valueOf(1)),
                            alpha_c.gets(Integer.valueOf(1),Integer.valueOf(1)) * fc.gets(Integer.valueOf(1),Integer.valueOf(1)),
                            cc.gets(Integer.valueOf(1),Integer.valueOf(1)), MAT.$, 0.0,
                            fc.gets(Integer.valueOf(2),Integer.valueOf(1)), cc.gets(Integer.valueOf(2),Integer.valueOf(1)), MAT.$, 0, 0, 1);

            MAT[] circlefit = calculateCamMotion(calib);
            
            int[] Ino = MAT.toIntArray(calib.get("Ino"));
            MAT Pcor = circlefit[0];
            MAT Ncor = circlefit[2];
            double deltaTheta = MAT.scalar(circlefit[3]);
            MAT[] cameraPosture = rotateCamera((MAT)calib.get("Rc_1"), (MAT)calib.get("Tc_1"), Pcor, Ncor, deltaTheta*(reprojImageNum-Ino[0]));
            MAT camRot = cameraPosture[0];
            MAT camTrans = cameraPosture[1];
            MAT camTransform = MAT.MAT(camRot, camTrans);
            MAT A4 = A.times(camTransform);

            // Project the chessboard grid points into the image
            LinkedList<Point2d> projectPoints = new LinkedList<Point2d>();
            int xPoints = ChessBoardDetector.getXPointCount();
            int yPoints = ChessBoardDetector.getYPointCount();
            for (int x = -1; x < xPoints; ++x)
            {
                for (int y = -1; y < yPoints; ++y)
                {
                    MAT square = MAT.MAT(x, MAT.$, y, MAT.$, 0, MAT.$, 1);
                    MAT project = A4.times(square);
                    double xr = project.gets(Integer.valueOf(1),Integer.valueOf(1)) / project.gets(Integer.valueOf(3),Integer.valueOf(1));
                    double yr = project.gets(Integer.valueOf(2),Integer.valueOf(1)) / project.gets(Integer.valueOf(3),Integer.valueOf(1));
                    projectPoints.add(new Point2d(xr, yr));
                }
            }
            
            BufferedImage undistored = undistorter.undistortImage(debayered, 1);
            undistored = markPoints(undistored, projectPoints, Color.RED, 1);

            try {
                ImageIO.write(undistored, "png", new File(saveDir + imageBasename + "_" + String.valueOf(saveImageNum) + ".png"));
            } catch (Exception e) {
                e.printStackTrace(m_Log);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Measures the colour of white squares: for each accepted chessboard frame in Ino it projects
     * every sample point through that frame's pose and the lens distortion, averages a 5x5 patch,
     * scales the patch so its brightest channel is 255, and averages the results over all points
     * and frames. It returns zeros when Ino is missing and null when a frame cannot be read or the
     * run is canceled.
     */
    public int[] getWhiteBalanceValues(Map<String, MAT> calibration, String calImageDir, double[][] gridSamplePoints) throws Exception
    {
        int[] ret = new int[3];
        
        MAT cc = calibration.get("cc");
        MAT fc = calibration.get("fc");
        MAT kc = calibration.get("kc");
        
        int[] inos = null;
        try {
            inos = MAT.toIntArray(calibration.get("Ino"));
        } catch (NullPointerException npe) {}
        
        if (inos != null) {
            for (int i = 1; i <= inos.length; i++)
            {
                String imageBasename = String.format("image%03d", inos[i-1]);
                File rawImageFile = new File(calImageDir + File.separator + imageBasename + ".raw");
                BufferedImage rawImage = null;
                BufferedImage debayored;
                
                rawImage = readRawImage(rawImageFile, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                
                if (rawImage != null && !m_canceled)
                    debayored = bayerDemosaicAHD(rawImage);
                else
                    return null;
                
                // Rc_i and Tc_i are numbered from 1 in the same order as Ino, so index i pairs
                // each pose with its frame.
                MAT Ri = calibration.get("Rc_" + String.valueOf(i));
                MAT Ti = calibration.get("Tc_" + String.valueOf(i));
                MAT M3 = MAT.MAT(Ri, Ti);
                
                for (int g = 0; g < gridSamplePoints[0].length; g++)
                {
                    MAT A4 = MAT.MAT(gridSamplePoints[0][g], MAT.$, gridSamplePoints[1][g], MAT.$, 0, MAT.$, 1);
                    MAT project3 = M3.times(A4);

                    double xu = project3.gets(1,1) / project3.gets(3,1);
                    double yu = project3.gets(2,1) / project3.gets(3,1);
                    
                    double r2d = xu*xu + yu*yu;
                    double r4d = r2d*r2d;
                    
                    // Add radial and tangential distortion
                    double xd = xu * (1 + kc.gets(1) * r2d + kc.gets(2) * r4d) + 
                            2 * kc.gets(3) * xu * yu + 
                            kc.gets(4) * (r2d + 2 * xu * xu);
                    
                    double yd = yu * (1 + kc.gets(1) * r2d + kc.gets(2) * r4d) + 
                            kc.gets(3) * (r2d + 2 * yu * yu) + 
                            2 * kc.gets(4) * xu * yu;
                    
                    int x = (int)(fc.gets(1) * xd + cc.gets(1) + 0.5);
                    int y = (int)(fc.gets(2) * yd + cc.gets(2) + 0.5);
                    
                    int[] pixColor = sampleValue(debayored, x, y, 2);
                    int max = Math.max(pixColor[0], Math.max(pixColor[1], pixColor[2]));
                    // Normalizing each sample removes exposure differences: (200, 180, 100) has
                    // factor 1.275 and becomes (255, 230, 128); a black patch keeps factor 1.
                    double factor = 255.0/(max == 0 ? 255 : max);
                    pixColor[0] = Math.min((int)((pixColor[0] * factor) + 0.5), 255);
                    pixColor[1] = Math.min((int)((pixColor[1] * factor) + 0.5), 255);
                    pixColor[2] = Math.min((int)((pixColor[2] * factor) + 0.5), 255);
                    
                    for (int c = 0; c < 3; c++)
                        ret[c] += pixColor[c];
                }
            }
            
            for (int c = 0; c < 3; c++)
                ret[c] /= gridSamplePoints[0].length * inos.length;
        }
        
        return ret;
    }
 
  /**
   * returns int array of colors{ R, G, B };
   */
  private static int[] sampleValue( BufferedImage im, int x, int y, int size ) {
    // Returns integer means of red, green and blue over the (2·size + 1)² square around x, y;
    // getRGB throws when the square leaves the image.
    int    a[] = new int[3];   
    int    area = (size * 2 + 1)*(size * 2 + 1);
    int    pixels[] = new int[area];
    
    im.getRGB( x-size, y-size, size*2+1, size*2+1, pixels, 0, size*2+1 );
     
    for(int i=0;i<pixels.length;i++) {
      a[0] += (pixels[i] >> 16) & 0xff; // R
      a[1] += (pixels[i] >>  8) & 0xff; // G
      a[2] += (pixels[i] >>  0) & 0xff; // B
    }
    
    a[0] /= area;
    a[1] /= area;
    a[2] /= area;
    
    return a;
  }

  /**
   * Reloads the saved calibration of camera no from m_ResultDir, stores its reprojection error for
   * getPixelErrors and prints intrinsics, laser plane, motion and every pose. It expects every
   * printed key, including dthetaMin and dthetaMax, to be present in the file.
   */
  private void logCalibrationResults(int no) throws Exception {
    Map calPics = MAT.load( calFileName( m_ResultDir, no ) );
    
    MAT cc = (MAT)calPics.get("cc");
    MAT kc = (MAT)calPics.get("kc");
    MAT fc = (MAT)calPics.get("fc");
    MAT err = (MAT)calPics.get("err");
    MAT Ncor = (MAT)calPics.get("Ncor");
    MAT Pcor = (MAT)calPics.get("Pcor");
    MAT dtheta = (MAT)calPics.get("dtheta");
    MAT dthetaMin = (MAT)calPics.get("dthetaMin");
    MAT dthetaMax = (MAT)calPics.get("dthetaMax");

    MAT lplane = (MAT)calPics.get("lplane");
    MAT alpha_c = (MAT)calPics.get("alpha_c");
    
    MAT rrot = (MAT)calPics.get("rrot");  
    
    MAT Ino = (MAT)calPics.get("Ino");
    MAT Lno = (MAT)calPics.get("Lno");
    
    int [] n = MAT.toIntArray( Ino );

    if ( no == 0 ) {
      m_pixelErrors_left = (Double[])err.toArray();
      
    } else {
      m_pixelErrors_right = (Double[])err.toArray();      
    }
      
    lprintf( "----------------------------------------------------------------------\n", no );
    lprintf( "Calibration results for camera %d\n", no );  
    lprintf( " Images used\n" );
    lprintf( "  -Camera calibration        Ino = %s", Ino.toString() );
    lprintf( "  -Laser calibration         Lno = %s", Lno.toString() );
    lprintf( " Camera intrinsic parameters\n" );
    lprintf( "  - Focal length:             fc = [ %3.5f   %3.5f ] in pxls\n", fc.toArray() );
    lprintf( "  - Principal point:          cc = [ %3.5f   %3.5f ] in pxls\n", cc.toArray() );
    // Skew is shown as the pixel angle 90° - atan(alpha_c) in degrees, so zero skew prints 90.
    lprintf( "  - Skew:                alpha_c = [ %3.5f ] => angle of pixel = %3.5f degrees\n", MAT.scalar(alpha_c), 
                     90.0 - Math.atan( MAT.scalar( alpha_c ) ) *180.0 / Math.PI );
    lprintf( "  - Distortion:               kc = [ %3.5f   %3.5f   %3.5f   %3.5f   %5.5f ]\n", kc.toArray() );
    lprintf( "  - Pixel error:             err = [ %3.5f   %3.5f]\n", err.toArray() );
    lprintf( " Laser plane (Hessian normal form)\n" );
    lprintf( "  - Plane normal     lplane(1:3) = [ %3.5f   %3.5f   %3.5f ]\n", lplane.get(MAT.range(1,3)).toArray() );
    lprintf( "  - distance to origo: lplane(4) = [ %3.5f ]\n", lplane.get(4).toArray() );
    lprintf( " Camera movement in calibration frame/calib unit\n" );
    lprintf( "  - Rotation center:        Pcor = [ %3.5f   %3.5f   %3.5f]\n", Pcor.toArray() );
    lprintf( "  - Rotation axis:          Ncor = [ %3.5f   %3.5f   %3.5f]\n", Ncor.toArray() );
    lprintf( "  - Rotation step:        dtheta = [ %3.5f ] == %1.3f degrees\n", MAT.scalar( dtheta ), Math.toDegrees( MAT.scalar( dtheta ) ) );
    lprintf( "  - Rotation step min:    dtheta = [ %3.5f ] == %1.3f degrees\n", MAT.scalar( dthetaMin ), Math.toDegrees( MAT.scalar( dthetaMin ) ) );
    lprintf( "  - Rotation step max:    dtheta = [ %3.5f ] == %1.3f degrees\n", MAT.scalar( dthetaMax ), Math.toDegrees( MAT.scalar( dthetaMax ) ) );
    lprintf( "  - Rotation radius:        rrot = [ %3.5f ] \n",  MAT.scalar(rrot) );
    lprintf( " Camera pose in camera frame/calib units\n" );
    for ( int i = 1; i <= n.length; i++ ) {
      MAT Rci = (MAT)calPics.get("Rc_" + i );
      MAT Tci = (MAT)calPics.get("Tc_" + i );
      lprintf ( "  Image no %d\n", n[i -1] );
      String name1 = String.format( "%8s", String.format( "Tc_%d", i ) );
      String name2 = String.format( "%8s", String.format( "Rc_%d", i ) );
      // Each rotation matrix is printed one row per line from its text form, which is assumed to
      // have three lines.
      String[] temp = Rci.toString().split( "\n" );
      lprintf( "  - Translation:         " + name1 + "= [  %3.5f   %3.5f   %3.5f ]\n", Tci.toArray() );
      lprintf( "  - Rotation:            " + name2 + "= [%s ]\n", temp[0] );
      lprintf( "                                   [%s ]\n", temp[1] );
      lprintf( "                                   [%s ]\n", temp[2] );
    }
  }


  /**
   * Atomically claims frame n for the calling worker and returns false if another worker already
   * has it, which is how parallel workers split the frames. The camera workers (frames 4k + 2 +
   * cam) and laser workers (frames 4k + cam) share one array, and their frame sets never overlap.
   */
  public synchronized boolean tryThisFrame( int n ) {
    if ( !m_reservednumbers[n] ) {
      m_reservednumbers[n] = true;
      return true;
    }
    return false;
  }
  
  
  /**
   * Builds the surface from the two calibration files, which are loaded first and must exist even
   * when the surface step is skipped. Normally it computes per-camera point clouds with contour
   * threads, clips, stores and remeshes them, builds and blends a texture from the remapped
   * texture frames, and writes the result file with its placement offsets. In laserless mode an
   * external tool does this work and its output is converted instead.
   */
  public void createSurface( String path_calib, String path_images, String path_proface, boolean cleanProfaceDir ) throws Exception {
    Map[] cals = new Map[]{ (Map) MAT.load( calFileName( path_calib, 0 )), (Map) MAT.load(  calFileName( path_calib, 1 ))};
    
    // An even count of at least two, so that each camera side gets numContourThreads/2 workers.
    // The latch counts all of them.
    final int numContourThreads = Math.max( 2, Runtime.getRuntime().availableProcessors() ) / 2 * 2;
    m_contourDoneSignal = new CountDownLatch( numContourThreads );
    
  
    // When the surface step is skipped only the log is opened, so later lprintf calls still have a
    // stream.
    if ( !m_skipCreateSurface ) {

      cleanResultDir( path_proface, cleanProfaceDir );
      
      openLog( path_proface );
        
      lprintf( "Creating surface model (Laserless mode: " + m_laserLessMode + ")\n");    
      
      if (m_laserLessMode) {
        // Passes the frame folder, the output folder and the two calibration files, in that order,
        // to the external tool, then turns its point and texture output into the result file.
        runLaserLessProface(path_images, path_proface, 
            calFileName(path_calib, 0), calFileName(path_calib, 1));
        
        convertPointsData(path_proface);
      } else {
        
        
      //gather some data from calibration files
      MAT P = toWorldMAT( cals );
      
      //create auxiliary mesh ( Point3D[] ) that is the size of laser images, for both camera sides
      Point3d[] meshCam[] = new Point3d[][] {
              new Point3d[LASER_IMAGE_WIDTH * NUMBER_OF_FACE_IMAGES / 2],
              new Point3d[LASER_IMAGE_WIDTH * NUMBER_OF_FACE_IMAGES / 2]
            };
      
      // Fresh frame claims for this run, sized to the face frame count because contour workers
      // claim frame numbers up to that count.
      m_reservednumbers = new boolean[NUMBER_OF_FACE_IMAGES];
      
      calcProgressTicks();
      ContourWorker[] contourThreads = new ContourWorker[numContourThreads];
      
      for( int side = 0; side < 2; side++ ) {
        
        // Each ContourWorker starts its own thread in its constructor; workers on one side share
        // meshCam[side] and divide the frames through tryThisFrame. Each point lands at an index
        // unique to its frame and column, so no two workers write the same entry.
        for( int num = 0; num < numContourThreads/2; num++ ) {
          contourThreads[side] = new ContourWorker( side, 
                                                    num, 
                                                    numContourThreads/2, 
                                                    cals,
                                                    P, 
                                                    path_images, 
                                                    meshCam[side] );
          
          lprintf( "Creating Worker, wait for " + numContourThreads +" threads" );
        }
      }

      try {
        // Blocks until every contour worker has counted down the latch, so the meshes below are
        // clipped and written only when filled.
        m_contourDoneSignal.await();
        lprintf( "All Contour threads finished"); 
      } catch( InterruptedException e) {
        e.printStackTrace();
      }
    
      // Each cloud is clipped and written, then both are read back from disk, so the mesher works
      // on the saved values, printed with six decimals.
      clipToVolume( meshCam[0] );
      writeMesh( false, null, "mesh-cam-0", meshCam[0], LASER_IMAGE_WIDTH );
      
      clipToVolume( meshCam[1] );
      writeMesh( false, null, "mesh-cam-1", meshCam[1], LASER_IMAGE_WIDTH );
      
      lprintf( " Meshing surface point clouds\n" );
      
      Point3d[] Profacemesh, Profacemesh1, Profacemesh2;

      Profacemesh1 = readMesh( false, null, "mesh-cam-0" );
      Profacemesh2 = readMesh( false, null, "mesh-cam-1" );

      final PointCloudMesher m = new PointCloudMesher( FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, PATTERN_SQUARE_SIZE );
     
      // Both camera clouds are resampled into one mesher; its grid and angle range decide how
      // texture sections are split below.
      m.resample( Profacemesh1 );
      m.resample( Profacemesh2 );

      Profacemesh = m.getMesh( 3 );
      writeMesh( false, null, "mesh-final", Profacemesh, FINAL_MESH_WIDTH );
      
   
      //strecth and sum texture images 
      lprintf( " Creating surface texture\n" );
      m_progress = 95;  //constant progress until all images are written
      
      
      //find middle of meshes    
      double min_angle = m.getMinAngle();
      double max_angle = m.getMaxAngle();
      
      // Texture columns are split in proportion to the angular extent on each side: with min -1.2
      // and max 1.0 rad on 100 columns, the right part gets 1.2 / 2.2 × 100 + 0.5, stored as 55,
      // and the left 45.
      int back_width_right = (int)(Math.abs( min_angle  )/ (Math.abs( max_angle ) + Math.abs( min_angle ) )*FINAL_MESH_WIDTH+0.5);
      int back_width_left = FINAL_MESH_WIDTH - back_width_right;
      
      System.out.println( "right: " + back_width_right + " left: " + back_width_left );
      
      // Each side has a central section covering up to 75° and two outer sections sharing the
      // rest: with max = 1.6 rad and 45 columns, the central part is 1.309 / 1.6 × 45 + 0.5,
      // stored as 37, and the outer two get 4 each.
      int sec3d_left = (int)(Math.min( Math.abs(max_angle), Math.toRadians(75.0) ) / Math.abs( max_angle ) * back_width_left +0.5);
      int sec2d_left = (back_width_left - sec3d_left) / 2 ;
      int sec1d_left = back_width_left - sec2d_left - sec3d_left;
      
      int sec4d_right = (int)(Math.min( Math.abs(min_angle), Math.toRadians(75.0) ) / Math.abs(min_angle) * back_width_right +0.5) ;
      int sec5d_right = (back_width_right - sec4d_right) / 2 ;
      int sec6d_right = back_width_right - sec4d_right - sec5d_right;
      
      System.out.println( "sec1: " + sec1d_left + " sec2: " + sec2d_left + " sec3: " + sec3d_left + 
              " sec4: " + sec4d_right + " sec5: " + sec5d_right + " sec6: " + sec6d_right );    
      
      int snw = FINAL_MESH_WIDTH / (TEXTURE_IMAGES_NUMEBRS.length);
      int margin = 10;
      // Half-widths of the blend band around each section boundary; each is a fraction of the
      // neighbouring section's width.
      int secd[] = new int[]{ 0, sec2d_left/3, (int)(sec3d_left * 0.25), (int)(sec3d_left * 0.1), 
              (int)(sec4d_right * 0.25), sec5d_right/3 };
      System.out.println( "nn: " + TEXTURE_IMAGES_NUMEBRS.length);
      // Cumulative section boundaries in mesh columns; texture i blends in around boundary sec[i].
      int sec[] = new int[]{ 0, sec1d_left, sec1d_left + sec2d_left, sec1d_left + sec2d_left + sec3d_left, 
              sec1d_left + sec2d_left + sec3d_left + sec4d_right, sec1d_left + sec2d_left + sec3d_left + 
              sec4d_right + sec5d_right, sec1d_left + sec2d_left + sec3d_left + sec4d_right + sec5d_right + sec6d_right, sec1d_left + sec2d_left + sec3d_left + sec4d_right + sec5d_right + sec6d_right};
      
      BufferedImage[] textures = new BufferedImage[TEXTURE_IMAGES_NUMEBRS.length];
      int left = FINAL_MESH_WIDTH;
      int right = left;
      
      // First pass: when a band's right end passes the previous band's left end, the overlap is
      // subtracted from this band's half-width and from the mirrored entry secd[length - i]. Only
      // secd changes; the second pass reuses it.
      for ( int i = textures.length - 1; i >= 0; i-- ) {
        int l = (i > 0) ? sec[i] - secd[i] : 0;
        int r = (i > 0) ? sec[i] + secd[i] : 0;
        if ( r > FINAL_MESH_WIDTH ) r = FINAL_MESH_WIDTH;
        if ( l < 0 ) l = 0;
        
        if ( left < r ) {
          secd[i] -= (r - left);
          secd[textures.length-i]  = secd[textures.length-i] - (r - left);
        }
        
        left = l;
        right = r;
      }
     
      left = FINAL_MESH_WIDTH;
      right = left;
      margin = FINAL_MESH_WIDTH / 32;
      
  
      final WhiteBalancer wb[] = new WhiteBalancer[2];
      
      wb[0] = new WhiteBalancer( cals[0], TEXTURE_TEMP );
      wb[1] = new WhiteBalancer( cals[1], TEXTURE_TEMP );
 
      
      // Textures are built from the last to the first so each one knows the band of the texture
      // after it: texture i covers columns from its own band start l, is fully weighted from r up
      // to the next band's start left, and fades out by right. The last texture extends to the
      // mesh edge and the first starts at column 0.
      for ( int i = textures.length - 1; i >= 0; i-- ) {
        int l;
        int r;
        
        try {              
          l = (i > 0) ? sec[i] - secd[i] : 0;
          r = (i > 0) ? sec[i] + secd[i] : 0;
          if ( r > FINAL_MESH_WIDTH ) r = FINAL_MESH_WIDTH;
          if ( l < 0 ) l = 0;
          
          int capturedImageNumber = TEXTURE_IMAGES_NUMEBRS[i];
          
          // In the reverse direction the texture list is mirrored and the frame is swapped to its
          // even/odd neighbour, i.e. to the other camera, since frame parity selects the camera:
          // 271 becomes 270 and 270 becomes 271.
          if ( !m_normalDir ) {
            System.out.println( "backwards direction" );
            capturedImageNumber = TEXTURE_IMAGES_NUMEBRS[textures.length - i - 1];
            
            if ( capturedImageNumber % 2 == 0) {
              if ( capturedImageNumber < NUMBER_OF_FACE_IMAGES - 1 ) {
                capturedImageNumber += 1;
              }
            } else {
              if ( capturedImageNumber > 0 ) {
                capturedImageNumber -= 1;
              }              
            }
          }
          
          File inputFile = new File( path_images + File.separator +  String.format( "image%03d.raw", capturedImageNumber ) );          
          System.out.println( " Remapping image '" + inputFile.getAbsolutePath() + "'" );
          
          BufferedImage image = readRawImage( inputFile, TEXTURE_IMAGE_WIDTH, TEXTURE_IMAGE_HEIGHT );
          
          // A missing texture frame or a cancel ends createSurface here, so no blended texture or
          // result file is written.
          if ( image == null || m_canceled ) {
            return;
          }
          
          image = bayerDemosaicAHD( image );
          // Frame parity picks the matching camera's white balance, the same rule used to pick its
          // calibration.
          image = wb[capturedImageNumber & 1].getWhiteBalancedImage( image );
          System.out.println( " bl:" + l + " br:" + r + " pbl:" + left + " pbr:" + right );             
          textures[i] = createRemappedImage( image, cals, path_images, TEXTURE_IMAGES_NUMEBRS[i], 4, l, r, left, right, Profacemesh, FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, m_normalDir );
          
          writeImage( false, "remapped", String.format( "image%03d", capturedImageNumber), textures[i] );
          
          left = l;
          right = r;
                  
          ledProgress();
          
        } catch( Exception e ) {
          e.printStackTrace( m_Log );
        }          
      }

      
      // Brightness is first equalized to texture index 2, which therefore must exist, and the
      // layers are then blended by their alpha weights.
      BufferedImage sumImage = sumImage( autoAdjustBrightness( textures ) );
     
      if (USE_TEXTURE_LEVELS_ADJUSTMENT) {
        sumImage = applyLevels(sumImage, TEXTURE_LEVEL_MIN,TEXTURE_LEVEL_MAX,TEXTURE_GAMMA);
      }
      
      if (USE_TEXTURE_AUTOLEVELS_ADJUSTMENT) {
        // Autolevels runs in three steps: clip the bright tail, apply the fixed levels, then clip
        // the dark tail.
        sumImage = applyLevelsPct(sumImage,0,TEXTURE_LEVEL_MAX_PCT);        
        
        sumImage = applyLevels(sumImage,
          TEXTURE_LEVEL_MIN,TEXTURE_LEVEL_MAX, TEXTURE_GAMMA);
        sumImage = applyLevelsPct(sumImage,TEXTURE_LEVEL_MIN_PCT,100);
      }
      
      writeImage( false, null, "sumimage", sumImage );
      
      ledProgress();
           
      BufferedImage imageInfo = null;
      
      if ( !OFF_SCREEN_HANG ) {
        GeometryInfo a = Debug3D_2.createMesh( Profacemesh, FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, true );
        Debug3D_2.createShape( true, Color.BLUE, sumImage, a );
      } else {      
        String smp = path_proface + File.separator + "sumimage.png";
        String thp = path_proface + File.separator + "thumbnail.png";
        
        FileChannel src = new FileInputStream(smp).getChannel();
        // The file is opened in append mode, but the output folder was cleaned at the start, so
        // the copy starts from an empty file.
        FileChannel dest = new FileOutputStream(thp, true).getChannel();
        src.transferTo(0, src.size(), dest);

        src.close();
        dest.close();
        
        imageInfo = ImageIO.read(new File(thp));
      }
   
   
    
      // The angle correction rotates the mesh points about Z in place before scaling, so it
      // applies to square-unit coordinates.
      if ( !m_normalDir ) {
        

        // create rotation matrix for axis calibration error
        
        Matrix4d rot = new Matrix4d();
        rot.rotZ( Math.toRadians( m_ProMaxAngleError ) );
          
        for ( final Point3d p : Profacemesh ) {
          if ( p != null ) {
            rot.transform( p );
          }
        }  
        
      }

      for ( final Point3d p : Profacemesh ) {
        if ( p != null ) {
          p.scale( PATTERN_SQUARE_SIZE );        
        }
      }
      
      FileCreator fileCreator = new FileCreator( m_Log );

      double dx = m_ProMaxProFacePosX - m_ProMaxXrayPosX;
      double dy = m_ProMaxProFacePosY - m_ProMaxXrayPosY;
      double dz = m_ProMaxProFacePosZ - m_ProMaxXrayPosZ;

      lprintf( "offset x %3.5f\n", dx );
      lprintf( "offset y %3.5f\n", dy );
      lprintf( "offset z %3.5f\n", dz );

      // Translation = projector offset + (dx, dy, dz) expressed along the three configured axes;
      // with unit axes this is the offset plus (dx, dy, dz) itself.
      double Tx = m_CBVTOffsetTx + dx * m_ProMaxXVec.x + dy * m_ProMaxYVec.x + dz * m_ProMaxZVec.x;
      double Ty = m_CBVTOffsetTy + dx * m_ProMaxXVec.y + dy * m_ProMaxYVec.y + dz * m_ProMaxZVec.y;
      double Tz = m_CBVTOffsetTz + dx * m_ProMaxXVec.z + dy * m_ProMaxYVec.z + dz * m_ProMaxZVec.z;

      fileCreator.writeFile(
        path_proface + File.separator + "proface.pro",
        sumImage,
        imageInfo,
        FINAL_MESH_WIDTH,
        FINAL_MESH_HEIGHT,
        Profacemesh,
        Tx,              // CBVT offsets + offset values from calculation    
        Ty,
        Tz,
        m_CBVTOffsetRx,  // CBVT rotation offsets
        m_CBVTOffsetRy, 
        m_CBVTOffsetRz,
        m_ProMaxProFacePosX,
        m_ProMaxProFacePosY,
        m_ProMaxProFacePosZ,
        m_ProMaxXrayPosX,
        m_ProMaxXrayPosY,
        m_ProMaxXrayPosZ,
        m_SerialNumber );

      closeLog();
      m_progress = 100;
      }

    } else {
      openLog( path_proface );
    }
  }

    /**
     * Converts the external tool's output into the result file. point_data.txt holds the grid
     * width, the grid height, then one "x y z" line per point, and lines containing "nan" become
     * null points. Points are scaled by 9.0, texture.png serves as both image and thumbnail, and
     * placement is computed the same way as in createSurface. It returns false on a missing file
     * or bad number.
     */
    private boolean convertPointsData(String sFolder_) {
        System.out.print("ObreVex: convertPointsData started...");
        File oPointsFile = new File(sFolder_ + "/" + "point_data.txt");
        InputStream oInputStream = null;
        BufferedReader oReader = null;
        Point3d[] oPoints = null;
        int nImageWidth = -1;
        int nImageHeight = -1;

        if (oPointsFile.exists() == false) {
            m_Log.println("ObreVex: Could not open point data.");
            return false;
        }

        try {
            oInputStream = new FileInputStream(oPointsFile);
            oReader = new BufferedReader(new InputStreamReader(oInputStream));
            String sIn = null;
            try {
                nImageWidth = Integer.parseInt(oReader.readLine());
                nImageHeight = Integer.parseInt(oReader.readLine());
            } catch (NumberFormatException e) {
                m_Log.println("ObreVex: Could not parse point data.");
                return false;
            }
            oPoints = new Point3d[nImageWidth * nImageHeight];
            Point3d oPoint = null;
            int nPixel = 0;
            while ((sIn = oReader.readLine()) != null) {
                oPoint = null;
                if (sIn.contains("nan") == false) {
                    String[] saElem = sIn.split(" ");
                    double dX = Double.NaN, dY = Double.NaN, dZ = Double.NaN;
                    try {
                        dX = Double.parseDouble(saElem[0]);
                        dY = Double.parseDouble(saElem[1]);
                        dZ = Double.parseDouble(saElem[2]);
                    } catch (NumberFormatException e) {
                        m_Log.println("ObreVex: Could not parse point data.");
                        return false;
                    }
                    oPoint = new Point3d(dX, dY, dZ);
                }
                oPoints[nPixel] = oPoint;
                nPixel++;
            }
            oReader.close();
        } catch (FileNotFoundException e) {
            m_Log.println("ObreVex: Could not open point data.");
            e.printStackTrace(m_Log);
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            m_Log.println("ObreVex: Could not open point data.");
            e.printStackTrace(m_Log);
            e.printStackTrace();
            return false;
        }

        // scale
        for (Point3d onePoint : oPoints) {
            if (onePoint != null) {
                onePoint.scale(9.0);
            }
        }

        BufferedImage oImage = null;

        try {
            oImage = ImageIO.read(new File(sFolder_ + "/" + "texture.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        double dX = m_ProMaxProFacePosX - m_ProMaxXrayPosX;
        double dY = m_ProMaxProFacePosY - m_ProMaxXrayPosY;
        double dZ = m_ProMaxProFacePosZ - m_ProMaxXrayPosZ;

        double dTx = m_CBVTOffsetTx + dX * m_ProMaxXVec.x + dY * m_ProMaxYVec.x + dZ * m_ProMaxZVec.x;
        double dTy = m_CBVTOffsetTy + dX * m_ProMaxXVec.y + dY * m_ProMaxYVec.y + dZ * m_ProMaxZVec.y;
        double dTz = m_CBVTOffsetTz + dX * m_ProMaxXVec.z + dY * m_ProMaxYVec.z + dZ * m_ProMaxZVec.z;

        PrintStream oLog = null;
        try {
            // A separate log.txt is opened in the working directory for the file writer, not the
            // run's own log.
            oLog = new PrintStream("log.txt");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        FileCreator oCreator = new FileCreator(oLog);
        System.out.print("Creating Proface file...");
        oCreator.writeFile(sFolder_ + "/" + "proface.pro", oImage, oImage, nImageWidth, nImageHeight, oPoints, dTx, dTy, dTz,
                m_CBVTOffsetRx, m_CBVTOffsetRy, m_CBVTOffsetRz, m_ProMaxProFacePosX, m_ProMaxProFacePosY,
                m_ProMaxProFacePosZ, m_ProMaxXrayPosX, m_ProMaxXrayPosY, m_ProMaxXrayPosZ, m_SerialNumber);
        System.out.println("Done.");

        return true;
    }

    /**
     * Drains the child's error stream on its own thread, prefixing each line on dest and copying
     * it to the log; without a reader, a full error pipe could block the child while the caller
     * reads standard output.
     */
    private static void profaceInheritIO(final InputStream src, final PrintStream dest) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Scanner sc = new Scanner(src);
                while (sc.hasNextLine()) {
                    String sIn = sc.nextLine();
                    dest.println("Proface2 Error: " + sIn);
                    m_Log.println(sIn);
                }
            }
        }).start();
    }

    // runs the external Proface2 tool on the given files and tracks the progress it reports
    private void runLaserLessProface(String sIn0_, String sIn1_, String sIn2_, String sOut_) {
        // Runs the external tool with the four given paths, a configuration file and the debug
        // flag, with LD_LIBRARY_PATH set for it. It echoes each output line to console and log,
        // turns lines with the progress prefix into the progress value, and blocks until the
        // process exits. I/O errors and interrupts are logged, not thrown.
        final String sProcessName = "/pm3DData/Proface2";
        String sConf = "/pm3DData/proface_laserless.conf";

        final int nDebug = (DEBUG ? 1 : 0);
        int nProcessorCount = 0;

        Runtime oRt = Runtime.getRuntime();

        try {
            String sProcess = sProcessName + " " + sIn0_ + " " + sIn1_ + " " + sIn2_ + " " + sOut_ + " " + sConf + " "
                    + nDebug;

            System.out.println("ObreVex: Running " + "\n" + sProcess);

            List<String> cmd = new ArrayList<String>();
            cmd.add(sProcessName);
            cmd.add(sIn0_);
            cmd.add(sIn1_);
            cmd.add(sIn2_);
            cmd.add(sOut_);
            cmd.add(sConf);
            cmd.add(nDebug + "");
            ProcessBuilder builder = new ProcessBuilder(cmd);
            Map<String, String> env = builder.environment();
            env.put("LD_LIBRARY_PATH", "/usr/local/lib");
            Process oProcess = builder.start();

            profaceInheritIO(oProcess.getErrorStream(), System.err);
            InputStream oToolOut = oProcess.getInputStream();
            InputStreamReader oToolReader = new InputStreamReader(oToolOut);
            BufferedReader oLineReader = new BufferedReader(oToolReader);

            String sLine = null;
            while ((sLine = oLineReader.readLine()) != null) {
                System.out.println(sLine);
                m_Log.println(sLine);
                if (sLine.startsWith("Proface2_progress_")) {
                    sLine = sLine.replaceAll("Proface2_progress_", "");
                    m_progress = Integer.parseInt(sLine);
                }
            }

            int nExitCode = oProcess.waitFor();

            m_Log.println("Proface2 terminated with " + nExitCode + "!");
            System.out.println("Proface2 terminated with " + nExitCode + "!");
        } catch (IOException e) {
            m_Log.println(e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            m_Log.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Matches overall brightness of the texture layers. Each layer's mean over the middle third of
     * its rows, counting only pixels with non-zero alpha, is compared with layer 2's mean, and
     * every pixel is scaled by that ratio with an extra 1.2 for layers 1 and 4. Means of 120 and
     * 100 give a ratio of 1.2, so 220 becomes 264 and clips to 255; alpha is kept and null layers
     * stay null.
     */
    private BufferedImage[] autoAdjustBrightness(BufferedImage[] oInAL_)
    {
        int nCount = oInAL_.length;
        int nHeight = 0;
        int nWidth = 0;
        BufferedImage[] oOutAL = new BufferedImage[nCount];

        for (int nI = 0; nI < nCount; nI++)
        {
            if (oInAL_[nI] != null)
            {
                nHeight = oInAL_[nI].getHeight();
                nWidth = oInAL_[nI].getWidth();
                break;
            }
        }

        System.out.println("cols: " + nWidth);

        // compute color means over the middle third of the rows
        double[] dMeanSum = new double[nCount];
        int[] nMCount = new int[nCount];
        for (int nI = 0; nI < nCount; nI++)
        {
            if (oInAL_[nI] != null)
            {
                oOutAL[nI] = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_4BYTE_ABGR);
                for (int nY = nHeight / 3; nY < 2 * nHeight / 3; nY++)
                {
                    for (int nX = 0; nX < nWidth; nX++)
                    {
                        double dLum = 0.0;
                        int nA = 0;
                        int nR = 0;
                        int nG = 0;
                        int nB = 0;
                        int nColor = oInAL_[nI].getRGB(nX, nY);

                        nA = (nColor >> 24) & 0xff;
                        if (nA != 0.0)
                        {
                            nR = (int) (((nColor >> 16) & 0xff) + 0.5);
                            dMeanSum[nI] += nR;
                            nG = (int) (((nColor >> 8) & 0xff) + 0.5);
                            dMeanSum[nI] += nG;
                            nB = (int) (((nColor >> 0) & 0xff) + 0.5);
                            dMeanSum[nI] += nB;

                            nMCount[nI]++;
                        }
                    }
                }

                // A layer with no visible pixel in the middle rows gets 0 / 0 = NaN here, which
                // turns every scaled channel of it into 0.
                dMeanSum[nI] /= 3 * nMCount[nI];
            }
        } // for

        // adapt color means to the one of image 2
        for (int nI = 0; nI < nCount; nI++)
        {
            if (oInAL_[nI] != null)
            {
                double dLumRatio = dMeanSum[2] / dMeanSum[nI];

                if (nI == 1 || nI == 4)
                {
                    dLumRatio *= 1.2;
                }

                for (int nY = 0; nY < nHeight; nY++)
                {
                    for (int nX = 0; nX < nWidth; nX++)
                    {
                        int nColor = 0;
                        int nA = 0;
                        int nR = 0;
                        int nG = 0;
                        int nB = 0;
                        nColor = oInAL_[nI].getRGB(nX, nY);
                        nA = (nColor >> 24) & 0xff;
                        nR = (int) (dLumRatio * ((nColor >> 16) & 0xff));
                        nG = (int) (dLumRatio * ((nColor >> 8) & 0xff));
                        nB = (int) (dLumRatio * ((nColor >> 0) & 0xff));
                        if (nR > 255) nR = 255;
                        if (nG > 255) nG = 255;
                        if (nB > 255) nB = 255;
                        oOutAL[nI].setRGB(nX, nY, ((nA & 0xff) << 24) + ((nR & 0xff) << 16) + ((nG & 0xff) << 8)
                                + (nB & 0xff));
                    }
                }
            }
        }

        return oOutAL;
    }

    /**
     * Clips in place: every point outside the box, or closer than CLIP_RADIUS_MIN or farther than
     * CLIP_RADIUS_MAX from the centre in the x-y plane, becomes null. With the defaults (0, 5, 0)
     * lies 7 squares from (0, -2) and stays, while (0, -2.5, 0) lies 0.5 away and is removed.
     */
    private void clipToVolume(Point3d[] oPoints) {
        int nPixel = 0;
        double dX = Double.NaN, dY = Double.NaN, dZ = Double.NaN;
        double dRadiusSquare = Double.NaN;
        for (int nIdx = 0; nIdx < oPoints.length; nIdx++) {
            Point3d oPoint = oPoints[nIdx];
            oPoints[nIdx] = null;
            if (oPoint != null) {
                do {
                    // validate
                    dX = oPoint.x;
                    if (dX < CLIP_X_MIN || dX > CLIP_X_MAX) break;
                    dY = oPoint.y;
                    if (dY < CLIP_Y_MIN || dY > CLIP_Y_MAX) break;
                    dZ = oPoint.z;
                    if (dZ < CLIP_Z_MIN || dZ > CLIP_Z_MAX) break;
                    dRadiusSquare = (dX - CLIP_CENTER_X) * (dX - CLIP_CENTER_X) + (dY - CLIP_CENTER_Y)
                            * (dY - CLIP_CENTER_Y);
                    if (dRadiusSquare < (CLIP_RADIUS_MIN * CLIP_RADIUS_MIN)) break;
                    if (dRadiusSquare > (CLIP_RADIUS_MAX * CLIP_RADIUS_MAX)) break;

                    nPixel++;
                    oPoints[nIdx] = oPoint;
                } while (false);
            }
        }
    }

    // interpolation
    private static Point3d interpolate(Point3d oP1_, Point3d oP2_, double dFac1_)
    {
        // Linear blend: factor 0 returns oP1_ and factor 1 returns oP2_.
        double dXDiff = oP2_.x - oP1_.x;
        double dYDiff = oP2_.y - oP1_.y;
        double dZDiff = oP2_.z - oP1_.z;

        return new Point3d(dFac1_ * dXDiff + oP1_.x, dFac1_ * dYDiff + oP1_.y, dFac1_ * dZDiff + oP1_.z);
    }

    /**
     * Bilinear blend of a grid cell: first along P1→P3 and P2→P4 with dFac1_, then between the two
     * results with dFac2_.
     */
    private static Point3d interpolate(Point3d oP1_, Point3d oP2_, Point3d oP3_, Point3d oP4_, double dFac1_,
            double dFac2_)
    {
        Point3d oP12 = interpolate(oP1_, oP3_, dFac1_);
        Point3d oP34 = interpolate(oP2_, oP4_, dFac1_);
        return interpolate(oP12, oP34, dFac2_);
    }

    /**
     * Projects the textured part of the mesh into one camera frame and resamples it onto a texture
     * grid. The camera is chosen by the frame's parity and posed by rotating Rc_0, Tc_0 by dtheta
     * × (frame - first frame), using the rotation centre, axis and step of camera 0. Each mesh
     * cell becomes a square of output pixels whose colour comes from bilinear sampling and whose
     * alpha is the blend weight for this layer.
     */
    private BufferedImage createRemappedImage(BufferedImage oImage_, Map<String, MAT>[] m_oCalibData, String sFKTY_,
            int nActuator_, int nLayerCount_, int nActuatorBorderLeft_, int nFadeInLeft_, int nFadeOutRight_,
            int nActuatorBorderRight_, Point3d[] oPoints_, int nActuatorCount_, int nGridPointCount_,
            boolean bFirstActuatorIsMin)
    {
        Map<String, MAT> oCCMap = m_oCalibData[nActuator_ & 0x01];
        MAT oHMatrixInv = MAT.inv(toWorldMAT(m_oCalibData));

        MAT oR = oCCMap.get("R");
        MAT oT = oCCMap.get("T");

        MAT oKC = oCCMap.get("kc");
        MAT oFC = oCCMap.get("fc");
        MAT oCC = oCCMap.get("cc");

        MAT oPcor = m_oCalibData[0].get("Pcor");
        MAT oNcor = m_oCalibData[0].get("Ncor");

        /*
         * preproc
         */

        MAT oInO = oCCMap.get("Ino");
        double dIno = oInO.gets(1);

        if (!bFirstActuatorIsMin)
        {
            dIno += 1.0;
        }

        MAT oRc0 = oCCMap.get("Rc_0");
        MAT oTc0 = oCCMap.get("Tc_0");
        MAT oDTheta = m_oCalibData[0].get("dtheta");
        // In the reverse direction the reference frame moves one later, matching the swap to the
        // other camera's neighbouring frame.
        MAT[] oRot = rotateCamera(oRc0, oTc0, oPcor, oNcor, MAT.scalar(oDTheta) * (nActuator_ - dIno));
        MAT oRRot = oRot[0];
        MAT oTRot = oRot[1];

        /*
         * fill output image
         */

        int nPxPerLayer = ((752 / nActuatorCount_) + (752 / nGridPointCount_)) / 2 + 2;

        int nActStart = nActuatorBorderLeft_;
        int nActEnd = Math.min(nGridPointCount_ - 1, nActuatorBorderRight_);

        int nActuatorBorderLeftPx = nActuatorBorderLeft_ * nPxPerLayer;
        int nFadeInLeftPx = nFadeInLeft_ * nPxPerLayer;
        int nFadeOutRightPx = nFadeOutRight_ * nPxPerLayer;
        int nActuatorBorderRightPx = nActuatorBorderRight_ * nPxPerLayer;

        // Rows per layer, rounded up: (100 + 4 - 1) / 4 = 25, so the output is 100 × 9 = 900
        // pixels wide and 4 × 25 × 9 = 900 tall.
        int nActLast = (nGridPointCount_ + nLayerCount_ - 1) / nLayerCount_;

        BufferedImage oOutput = new BufferedImage(nActuatorCount_ * nPxPerLayer, nLayerCount_ * nActLast * nPxPerLayer,
                BufferedImage.TYPE_4BYTE_ABGR);
        int nOutputHeight = oOutput.getHeight();
        int nOutputWidth = oOutput.getWidth();

        try
        {
            int nTexSizeY = oImage_.getHeight();
            int nTexSizeX = oImage_.getWidth();
            // for each actuator position
            for (int nAct = nActStart; nAct < nActEnd; nAct++)
            {
                // for each grid column
                for (int nGridPointCol = 0; nGridPointCol < (nActuatorCount_ - 1); nGridPointCol++)
                {
                    // Mesh storage keeps all nGridPointCount_ points of one grid column together,
                    // so the four corners of a cell are neighbours in nAct and nGridPointCol;
                    // cells with any null corner are left transparent.
                    Point3d oP1 = oPoints_[(nGridPointCol + 0) * nGridPointCount_ + (nAct + 0)];
                    Point3d oP2 = oPoints_[(nGridPointCol + 0) * nGridPointCount_ + (nAct + 1)];
                    Point3d oP3 = oPoints_[(nGridPointCol + 1) * nGridPointCount_ + (nAct + 0)];
                    Point3d oP4 = oPoints_[(nGridPointCol + 1) * nGridPointCount_ + (nAct + 1)];
                    if ((oP1 != null) && (oP2 != null) && (oP3 != null) && (oP4 != null))
                    {
                        // valid grid element

                        // for each row in output image
                        for (int nOutY = 0; nOutY < nPxPerLayer; nOutY++)
                        {
                            // for each col in output image
                            for (int nOutX = 0; nOutX < nPxPerLayer; nOutX++)
                            {
                                // interpolate point
                                Point3d oP = interpolate(oP1, oP2, oP3, oP4, (double) nOutY / (double) nPxPerLayer,
                                        (double) nOutX / (double) nPxPerLayer);
                                MAT oPW = MAT.MAT(oP.x, oP.y, oP.z);
                                MAT oP_ = transform(oHMatrixInv, oPW.transp());

                                // project into the camera image with lens distortion
                                MAT oXD = oRRot.times(oP_).plus(oTRot);
                                double dX = oXD.gets(1) / oXD.gets(3);
                                double dY = oXD.gets(2) / oXD.gets(3);
                                double dR2 = dX * dX + dY * dY;
                                double dR4 = dR2 * dR2;
                                double dDX = dX * (1.0 + oKC.gets(1) * dR2 + oKC.gets(2) * dR4)
                                        + 2.0 * oKC.gets(3) * dX * dY + oKC.gets(4) * (dR2 + 2.0 * dX * dX);
                                double dDY = dY * (1.0 + oKC.gets(1) * dR2 + oKC.gets(2) * dR4)
                                        + oKC.gets(3) * (dR2 + 2.0 * dY * dY) + 2.0 * oKC.gets(4) * dX * dY;
                                double dUD = oFC.gets(1) * dDX + oCC.gets(1);
                                double dVD = oFC.gets(2) * dDY + oCC.gets(2);

                                int nOutRow = nGridPointCol * nPxPerLayer + nOutY;
                                int nInAct = nAct * nPxPerLayer + nOutX;

                                // interpolation factor
                                double dFac = 0;
                                // Blend weight across the band: it rises from 0 at the left border
                                // to 1 at the fade-in column, stays 1, and falls back to 0 at the
                                // right border. With borders 10 and 14 scaled by 9 to 90 and 126,
                                // pixel column 108 gets 18 / 36 = 0.5.
                                if ((nInAct >= nActuatorBorderLeftPx) && (nInAct < nActuatorBorderRightPx))
                                {
                                    // in active area
                                    if (nInAct < nFadeInLeftPx)
                                    {
                                        // rising
                                        dFac = (double) (nInAct - nActuatorBorderLeftPx)
                                                / (nFadeInLeftPx - nActuatorBorderLeftPx);
                                    }
                                    else if (nInAct > nFadeOutRightPx)
                                    {
                                        // falling
                                        dFac = (double) (nActuatorBorderRightPx - nInAct)
                                                / (nActuatorBorderRightPx - nFadeOutRightPx);
                                    }
                                    else
                                    {
                                        // constant in the middle
                                        dFac = 1.0;
                                    }
                                }

                                //
                                // pixel outside the texture
                                //

                                if ((dUD < 0.0) || (dVD < 0.0) || (dUD >= nTexSizeX) || (dVD >= nTexSizeY))
                                {
                                    oOutput.setRGB(nInAct, nOutRow, 0x00000000);
                                    continue;
                                }

                                // fade out near the texture border
                                double dPxFade = 100.0;
                                if (dUD < dPxFade)
                                {
                                    dFac *= dUD / dPxFade;
                                }
                                if (dVD < dPxFade)
                                {
                                    dFac *= dVD / dPxFade;
                                }
                                if (dUD >= (nTexSizeX - dPxFade))
                                {
                                    dFac *= (nTexSizeX - dUD) / dPxFade;
                                }
                                if (dVD >= (nTexSizeY - dPxFade))
                                {
                                    dFac *= (nTexSizeY - dVD) / dPxFade;
                                }

                                // bilinear interpolation
                                int nCol00 = 0;
                                int nCol10 = 0;
                                int nCol01 = 0;
                                int nCol11 = 0;

                                int nX0 = (int) Math.floor(dUD);
                                int nX1 = (int) Math.ceil(dUD);
                                int nY0 = (int) Math.floor(dVD);
                                int nY1 = (int) Math.ceil(dVD);

                                if (nX0 < 0)
                                {
                                    nX0 = 0;
                                }
                                if (nY0 < 0)
                                {
                                    nY0 = 0;
                                }
                                if (nX1 >= nTexSizeX)
                                {
                                    nX1 = nTexSizeX - 1;
                                }
                                if (nY1 >= nTexSizeY)
                                {
                                    nY1 = nTexSizeY - 1;
                                }

                                nCol00 = oImage_.getRGB(nX0, nY0);
                                nCol10 = oImage_.getRGB(nX1, nY0);
                                nCol01 = oImage_.getRGB(nX0, nY1);
                                nCol11 = oImage_.getRGB(nX1, nY1);

                                // interpolate
                                int nColor = (int) (dFac * 255.0) << 24;
                                nColor += Math.min(255,
                                        (int) (((nCol00 >> 16) & 0xff) * (nX1 - dUD) * (nY1 - dVD)
                                                + ((nCol10 >> 16) & 0xff) * (dUD - nX0) * (nY1 - dVD)
                                                + ((nCol01 >> 16) & 0xff) * (nX1 - dUD) * (dVD - nY0)
                                                + ((nCol11 >> 16) & 0xff) * (dUD - nX0) * (dVD - nY0))) << 16;
                                nColor += Math.min(255,
                                        (int) (((nCol00 >> 8) & 0xff) * (nX1 - dUD) * (nY1 - dVD)
                                                + ((nCol10 >> 8) & 0xff) * (dUD - nX0) * (nY1 - dVD)
                                                + ((nCol01 >> 8) & 0xff) * (nX1 - dUD) * (dVD - nY0)
                                                + ((nCol11 >> 8) & 0xff) * (dUD - nX0) * (dVD - nY0))) << 8;
                                nColor += Math.min(255,
                                        (int) (((nCol00 >> 0) & 0xff) * (nX1 - dUD) * (nY1 - dVD)
                                                + ((nCol10 >> 0) & 0xff) * (dUD - nX0) * (nY1 - dVD)
                                                + ((nCol01 >> 0) & 0xff) * (nX1 - dUD) * (dVD - nY0)
                                                + ((nCol11 >> 0) & 0xff) * (dUD - nX0) * (dVD - nY0)));
                                if (nInAct >= 0 && nInAct < nOutputWidth && nOutRow >= 0 && nOutRow < nOutputHeight)
                                {
                                    oOutput.setRGB(nInAct, nOutRow, nColor);
                                }
                            } // for nOutX
                        } // for nOutY
                    }
                } // for nGridPointCol
            } // for nAct
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return oOutput;
    }

    /**
     * Blends layers by their alpha. Where exactly one layer is visible it is used at full
     * strength; otherwise each contributes alpha / 255, rescaled by 255 / total alpha when the
     * alphas add to less than 255. Alphas 100 and 55 thus give weights 0.645 and 0.355, while 200
     * and 200 give 0.784 each with the sum clipped at 255. Pixels no layer covers stay black.
     */
    public BufferedImage sumImage(BufferedImage... oInAL_)
    {
        int nCount = oInAL_.length;
        int nHeight = 0;
        int nWidth = 0;
        for (int nI = 0; nI < nCount; nI++)
        {
            if (oInAL_[nI] != null)
            {
                nHeight = oInAL_[nI].getHeight();
                nWidth = oInAL_[nI].getWidth();
                break;
            }
        }
        BufferedImage oOutput = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_3BYTE_BGR);
        for (int nY = 0; nY < nHeight; nY++)
        {
            for (int nX = 0; nX < nWidth; nX++)
            {
                double dLum = 0.0;
                int nR = 0, nG = 0, nB = 0, nCntNotZero = 0;
                int nValidIndx = 0;
                double dB = 0.0;
                for (int nI = 0; nI < nCount; nI++)
                {
                    if (oInAL_[nI] != null)
                    {
                        int nColor = oInAL_[nI].getRGB(nX, nY);
                        double dAlpha = (nColor >> 24) & 0xff;
                        if (dAlpha != 0.0)
                        {
                            nCntNotZero++;
                            nValidIndx = nI;
                        }
                        dB = dB + dAlpha;
                    }
                }
                for (int nI = 0; nI < nCount; nI++)
                {
                    if (oInAL_[nI] != null)
                    {
                        int nColor = oInAL_[nI].getRGB(nX, nY);
                        double dAlpha = 0.0;
                        if ((nCntNotZero == 1) && (nI == nValidIndx))
                        {
                            dAlpha = 1;
                        }
                        else
                        {
                            dAlpha = ((nColor >> 24) & 0xff) / 255.0;
                            if (dB < 255.0 && dB > 0.0)
                            {
                                dAlpha *= 255.0 / dB;
                            }
                        }
                        nR += (int) ((dAlpha * ((nColor >> 16) & 0xff)) + 0.5);
                        nG += (int) ((dAlpha * ((nColor >> 8) & 0xff)) + 0.5);
                        nB += (int) ((dAlpha * ((nColor >> 0) & 0xff)) + 0.5);
                    }
                }
                if (nR > 255) nR = 255;
                if (nG > 255) nG = 255;
                if (nB > 255) nB = 255;
                oOutput.setRGB(nX, nY, ((nR & 0xff) << 16) + ((nG & 0xff) << 8) + (nB & 0xff));
            }
        }
        return oOutput;
    } 

	/**
	 * Opens a 3D viewer: either both per-camera meshes in red and green, sized LASER_IMAGE_WIDTH
	 * by half the face frame count, or the final mesh in pink, optionally textured with sumimage.
	 * It changes m_ResultDir so the reads come from resultsdir.
	 */
	private void displaySurface(String resultsdir,boolean bfinal, boolean bcam, 
			boolean bwireframe) throws Exception
	{
		Debug3D dbg = new Debug3D();
		dbg.setVisible(true);

		m_ResultDir = resultsdir;

		BufferedImage fimg = readImage(false,null, "sumimage");


		if(!bfinal)
		{
			Point3d [] xcam0 = readMesh(false,null, "mesh-cam-0");
			dbg.addMesh(bwireframe, Color.red, (bcam ? fimg : null), xcam0, LASER_IMAGE_WIDTH, 
					NUMBER_OF_FACE_IMAGES/2);

			Point3d [] xcam1 = readMesh(false,null, "mesh-cam-1");

			dbg.addMesh(bwireframe, Color.green, (bcam ? fimg : null), xcam1, LASER_IMAGE_WIDTH, 
					NUMBER_OF_FACE_IMAGES/2);
		}
		else
		{
			Point3d [] xf = readMesh(false,null, "mesh-final");
			dbg.addMesh(bwireframe, Color.pink, (bcam ? fimg : null), xf, FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT);
		}

	}

	/** 
	 * Transform point xyz by a homogeneous pose matrix.
	 */
	public MAT transform(MAT pose, MAT xyz)
	{
		// Applies a 4x4 transform to a 3-vector by appending 1 and dividing by the fourth
		// component.
		MAT xyz1 = pose.times(MAT.MAT(xyz,MAT.$,1));
		return xyz1.get(MAT.range(1,3)).times(1.0/xyz1.gets(4));
	}

	public MAT toWorldMAT(Map <String , MAT>[] matlabcalibmaps)
	{
		// Uses the rotation centre and axis stored by each camera's calibration; both files must
		// contain Pcor and Ncor.
		MAT Protc0 = matlabcalibmaps[0].get("Pcor");
		MAT Nrotaxis0 = matlabcalibmaps[0].get("Ncor");
		MAT Protc1 = matlabcalibmaps[1].get("Pcor");
		MAT Nrotaxis1 = matlabcalibmaps[1].get("Ncor");

		return toWorldMAT(Protc0, Nrotaxis0, Protc1, Nrotaxis1);

	}

	private MAT toWorldMAT(MAT Protc0, MAT Nrotaxis0, MAT Protc1, MAT Nrotaxis1)
	{

		// Averages the two cameras' centres and axes, translates the average centre to the origin,
		// then rotates by the Rodrigues vector cross(Z, Navg) scaled by the angle acos(Z·Navg).
		// The product applies the translation first.
		MAT Pavg = Protc0.plus(Protc1).times(0.5);

		MAT Navg = Nrotaxis0.plus(Nrotaxis1).times(0.5);

		MAT Zw = MAT.MAT(0,0,1).transp();

		MAT Rw = CalibrationToolkit.rodrigues(MAT.cross(Zw, Navg).times(MAT.acos(MAT.scalar(MAT.dot(Zw, Navg)))));

		MAT Mtrans = MAT.eye(4);
		Mtrans.set(MAT.range(1,3), 4, Pavg.times(-1));

		MAT Mrot = MAT.eye(4);
		Mrot.set(MAT.range(1,3), MAT.range(1,3), Rw);

		return Mrot.times(Mtrans);
	}

	/**
	 * Shows the calibration in a 3D viewer and returns the laser plane mismatch. For each camera
	 * it draws the rotation centre and axis, every chessboard pose, the averaged pose in blue, the
	 * laser plane posed at the middle frame, and spheres at the laser frame poses. The returned
	 * value sums, over an 11 by 11 set of lines parallel to world X, the x distance between where
	 * each line meets camera 0's plane and camera 1's plane.
	 */
	public double displayCalibResults(String resultsdir) throws Exception
	{
		Debug3D dbg = new Debug3D();
		dbg.setVisible(true);
		Debug3D_2 = dbg;

		m_ResultDir = resultsdir;

		Map calibmats [] = {MAT.load(calFileName(resultsdir,0)),MAT.load(calFileName(resultsdir,1))};

		MAT Mw = toWorldMAT(calibmats);


		MAT n0 = null;
		double b0 = 0;

		MAT n1 = null;
		double b1 = 0;


		for(int i=0;i<2;i++)
		{
			Color col = (i==0?Color.red:Color.green);

			Map <String , MAT> matlabcalibmap = calibmats[i];

			MAT Protc = matlabcalibmap.get("Pcor");
			MAT Nrotaxis = matlabcalibmap.get("Ncor");

			dbg.addSphere(col, transform(Mw,Protc), 0.1);

			dbg.addArrow(col, transform(Mw,Protc), transform(Mw,Protc.plus(Nrotaxis.times(Integer.valueOf(2)))));

			int n_ima = MAT.iscalar(matlabcalibmap.get("n_ima"));

			for(int j=1;j<=n_ima;j+=1)
			{
				MAT Rc = matlabcalibmap.get("Rc_"+j);
				MAT Tc = matlabcalibmap.get("Tc_"+j);

				MAT A, B;

				A = CalibrationToolkit.toCalib(MAT.MAT(0,0,0).transp(), Rc, Tc);
				B = CalibrationToolkit.toCalib(MAT.MAT(0,0,2).transp(), Rc, Tc);
				dbg.addArrow(col, transform(Mw,A), transform(Mw,B));
			}

			MAT Rc0 = matlabcalibmap.get("Rc_0");
			MAT Tc0 = matlabcalibmap.get("Tc_0");

			MAT Po;
			MAT Pz;

			Po = CalibrationToolkit.toCalib(MAT.MAT(0,0,0).transp(), Rc0, Tc0);
			Pz = CalibrationToolkit.toCalib(MAT.MAT(0,0,2).transp(), Rc0, Tc0);
			dbg.addArrow(Color.blue, transform(Mw,Po), transform(Mw,Pz));


			// The planes are compared at the pose of the middle frame, e.g. 200 of 400, reached by
			// rotating Rc_0, Tc_0 by dtheta × (200 - first accepted frame).
			int middle = NUMBER_OF_CALIBRATION_IMAGES/2;
			double inomid = matlabcalibmap.get("Ino").gets(1);

			double dtheta = MAT.scalar(matlabcalibmap.get("dtheta"));
			double delta = dtheta*(middle-inomid);
			
			MAT R0 = matlabcalibmap.get("Rc_0");
			MAT T0 = matlabcalibmap.get("Tc_0");

			MAT [] RT1 = rotateCamera(R0, T0, Protc, Nrotaxis,delta);

			MAT R = RT1[0];
			MAT T = RT1[1];

			MAT lplanetovision = matlabcalibmap.get("lplane");

			MAT nplane = lplanetovision.get(MAT.range(1,3));
			double dplane = lplanetovision.gets(4);

			// From the Hessian form n·X + d = 0, A = -d·n lies on the plane and B = A + n marks
			// its normal; both are mapped through the pose and the world transform, giving the
			// plane No·X + b = 0 with b = -Ao·No.
			MAT A = nplane.times(-dplane);
			MAT B = A.plus(nplane);

			MAT Av = CalibrationToolkit.toCalib(A, R, T);
			MAT Bv = CalibrationToolkit.toCalib(B, R, T);

			MAT Ao = transform(Mw,Av);
			MAT No = transform(Mw,Bv).minus(Ao);
			dbg.addDisk(col, Ao, No, 5.0);

			double b = -MAT.dots(Ao, No);

			if(i == 0)
			{
				n0 = MAT.MAT(No);
				b0 = b;
			}
			else
			{
				n1 = MAT.MAT(No);
				b1 = b;
			}

			MAT P00 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,0,-5).t(), MAT.MAT(1,0,-5).t(),
					No, b);

			MAT P10 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,1,-5).t(), MAT.MAT(1,1,-5).t(),
					No, b);

			MAT P01 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,0,-4).t(), MAT.MAT(1,0,-4).t(),
					No, b);

			MAT dx = P10.minus(P00);
			MAT dy =P01.minus(P00);

			dbg.add(Debug3D.createGrid(col, 10, 10, P00, dx, dy));
			
			int [] lno = MAT.toIntArray(matlabcalibmap.get("Lno"));
			
			for(int ln = 0;ln<lno.length;ln++)
			{
				double delta1 = dtheta*(lno[ln]-inomid);
				MAT [] RT2 = rotateCamera(R0, T0, Protc, Nrotaxis,delta1);
				MAT R2 = RT2[0];
				MAT T2 = RT2[1];
				dbg.addSphere(col, transform(Mw,CalibrationToolkit.toCalib(MAT.MAT(0,0,-1).transp(), R2, T2)), 0.1);
			}

		}


		double err = 0 ;

		// Lines run from (-1, x, z) to (1, x, z) for x = 0..10 and z = -5..5, 121 lines in all, so
		// the sum grows with the plane mismatch across that area.
		for(int x=0;x<=10;x++)
		{
			for(int z = -5;z<=5;z++)
			{
				MAT P00 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,x,z).t(), MAT.MAT(1,x,z).t(),
						n0, b0);

				MAT r = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,x,z).t(), MAT.MAT(1,x,z).t(),
						n1, b1);
				
				double err0 = Math.abs(r.minus(P00).gets(Integer.valueOf(1),Integer.valueOf(1)));

				err += err0;
			}
		}
		
		dbg.add(Debug3D.createGrid(Color.gray, 20, 20, new Point3d(-10,-10,0), new Vector3d(1,0,0), new Vector3d(0,1,0)));

		
		return err;

	}
	
	/**
	 * Returns the Euclidean distance between the two cameras' rotation centres and between their
	 * axis vectors.
	 */
	private double[] calculateCameraCalibrationError(String resultsdir) throws Exception 
	{
		double[] err = new double[] {0,0};
		
		m_ResultDir = resultsdir;

		Map calibmats [] = {MAT.load(calFileName(resultsdir,0)),MAT.load(calFileName(resultsdir,1))};

		MAT Protc0 = (MAT) calibmats[0].get("Pcor");
		MAT Nrotaxis0 = (MAT) calibmats[0].get("Ncor");
		MAT Protc1 = (MAT) calibmats[1].get("Pcor");
		MAT Nrotaxis1 = (MAT) calibmats[1].get("Ncor");
		
		MAT diff_Pc = Protc0.minus(Protc1);
		
		MAT diff_N = Nrotaxis0.minus(Nrotaxis1);
		
		System.out.println("Protc.gets(1,1) = " + diff_Pc.gets(Integer.valueOf(1),Integer.valueOf(1)));
		System.out.println("Protc.gets(2,1) = " + diff_Pc.gets(Integer.valueOf(2),Integer.valueOf(1)));
		System.out.println("Protc.gets(3,1) = " + diff_Pc.gets(Integer.valueOf(3),Integer.valueOf(1)));
		
		System.out.println("Nrotaxis.gets(1,1) = " + diff_N.gets(Integer.valueOf(1),Integer.valueOf(1)));
		System.out.println("Nrotaxis.gets(2,1) = " + diff_N.gets(Integer.valueOf(2),Integer.valueOf(1)));
		System.out.println("Nrotaxis.gets(3,1) = " + diff_N.gets(Integer.valueOf(3),Integer.valueOf(1)));

		
		err[0] = Math.sqrt(diff_Pc.gets(1,1)*diff_Pc.gets(1,1) + diff_Pc.gets(2,1)*diff_Pc.gets(2,1) + diff_Pc.gets(3,1)*diff_Pc.gets(3,1) );
		err[1] = Math.sqrt(diff_N.gets(1,1)*diff_N.gets(1,1) + diff_N.gets(2,1)*diff_N.gets(2,1) + diff_N.gets(3,1)*diff_N.gets(3,1) );

		
		return err;
	}
	
	/**
	 * Same plane comparison as displayCalibResults without opening a viewer; the calibration
	 * thread uses it as the goodness value when no display is wanted.
	 */
	private double calculateCalibrationError(String resultsdir) throws Exception 
	{
		m_ResultDir = resultsdir;

		Map calibmats [] = {MAT.load(calFileName(resultsdir,0)),MAT.load(calFileName(resultsdir,1))};

		MAT Mw = toWorldMAT(calibmats);


		MAT n0 = null;
		double b0 = 0;

		MAT n1 = null;
		double b1 = 0;


		for(int i=0;i<2;i++)
		{
			Map <String , MAT> matlabcalibmap = calibmats[i];

			MAT Protc = matlabcalibmap.get("Pcor");
			MAT Nrotaxis = matlabcalibmap.get("Ncor");

			int middle = NUMBER_OF_CALIBRATION_IMAGES/2;
			double inomid = matlabcalibmap.get("Ino").gets(1);

			double dtheta = MAT.scalar(matlabcalibmap.get("dtheta"));
			double delta = dtheta*(middle-inomid);
			
			MAT R0 = matlabcalibmap.get("Rc_0");
			MAT T0 = matlabcalibmap.get("Tc_0");

			MAT [] RT1 = rotateCamera(R0, T0, Protc, Nrotaxis,delta);

			MAT R = RT1[0];
			MAT T = RT1[1];

			MAT lplanetovision = matlabcalibmap.get("lplane");

			MAT nplane = lplanetovision.get(MAT.range(1,3));
			double dplane = lplanetovision.gets(4);

			MAT A = nplane.times(-dplane);
			MAT B = A.plus(nplane);

			MAT Av = CalibrationToolkit.toCalib(A, R, T);
			MAT Bv = CalibrationToolkit.toCalib(B, R, T);

			MAT Ao = transform(Mw,Av);
			MAT No = transform(Mw,Bv).minus(Ao);

			double b = -MAT.dots(Ao, No);

			if(i == 0)
			{
				n0 = MAT.MAT(No);
				b0 = b;
			}
			else
			{
				n1 = MAT.MAT(No);
				b1 = b;
			}			
		}


		double err = 0 ;

		for(int x=0;x<=10;x++)
		{
			for(int z = -5;z<=5;z++)
			{
				MAT P00 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,x,z).t(), MAT.MAT(1,x,z).t(),
						n0, b0);

				MAT r = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,x,z).t(), MAT.MAT(1,x,z).t(),
						n1, b1);
				
				double err0 = Math.abs(r.minus(P00).gets(Integer.valueOf(1),Integer.valueOf(1)));

				err += err0;
			}
		}
		
		return err;

	}
	
	/**
	 * Leaves every field at its default and starts no work; only the action constructor launches
	 * processing.
	 */
	public ObreVex() {

		m_finished = false; 

	}

	public boolean isFinished()
	{
		return m_finished;
	}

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
        // Loads proface.txt from dir, which must end with a separator, then the projector
        // calibration file from dir + calibSubdir. A missing key leaves the field at the default
        // given here. A bad scalar number is reported and skipped, but a bad entry in a list key
        // reaches the outer catch and stops reading every later key. Finally the three axes are
        // normalized.
        try {
            /* Read the settings directly from a file. If the property is not found
             * take a default value.
             */
            RxIniReader reader = new RxIniReader(dir + "proface.txt");
            NUMBER_OF_CALIBRATION_IMAGES =
                    Integer.parseInt(
                    reader.getParameter(null, "frames", String.valueOf(NUMBER_OF_CALIBRATION_IMAGES)).trim());
            NUMBER_OF_FACE_IMAGES = NUMBER_OF_CALIBRATION_IMAGES;
            String allTextures = reader.getParameter(null, "all_textures", "");
            if (allTextures != null && !allTextures.equals("")) {
                String[] texture_str_arr = allTextures.split(",");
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
            // A missing key here sets the minimum percentage to 0, replacing the initial 0.5.
            String texture_autolevels_min_pct = reader.getParameter(null, "texture_autolevels_min_pct", String.valueOf(0));
            if (texture_autolevels_min_pct != null && !texture_autolevels_min_pct.equals("")) {
                try {
                    TEXTURE_LEVEL_MIN_PCT = Double.parseDouble(texture_autolevels_min_pct.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // When the key is missing, the field keeps its current value (initially 99.85).
            String texture_autolevels_max_pct = reader.getParameter(null, "texture_autolevels_max_pct", String.valueOf(TEXTURE_LEVEL_MAX_PCT));
            if (texture_autolevels_max_pct != null && !texture_autolevels_max_pct.equals("")) {
                try {
                    TEXTURE_LEVEL_MAX_PCT = Double.parseDouble(texture_autolevels_max_pct.trim());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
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
            // Chessboard inner point counts, 8 by 17 by default, go to static setters on
            // ChessBoardDetector, so they apply to every detector and projection in the process.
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
            final String projectorCalibrationFileName = "overlayCalib" + "" + ".txt";
            try {
                patientReader = new RxIniReader(dir + calibSubdir + File.separator + projectorCalibrationFileName);
            } catch (Exception e) {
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
                // Axis components default to the unit axes when keys are missing; they are stored
                // only when the projector calibration file was found.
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


    /**
     * Records, per column, the largest green value over all rows. The green field, bits 8-15, is
     * divided by 65536, giving green / 256, so G = 200 yields 0.78125. Values go one per line to
     * laserProfile.txt in dir; the image must have an INT pixel buffer.
     */
    public void saveLaserProfile(BufferedImage img, String dir)
    {
        double[] laserProfile;
        final int[] pix = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        final int width = img.getWidth();
        final int height = img.getHeight();

        laserProfile = new double[width];

        for(int y = 0; y < height; y++)
        {
            for(int x = 0; x < width; x++)
            {
                 if(laserProfile[x] < (pix[y*width + x] & 0x00ff00)/65536.0)
                 {
                    laserProfile[x] = (pix[y*width + x] & 0x00ff00)/65536.0;
                 }
            }
        }

        PrintWriter writer;

        try
        {
            File file = new File(dir+File.separator+"laserProfile.txt");
            writer = new PrintWriter(file);

            for(int x = 0; x < width; x++)
            {
                writer.printf("%f\n",laserProfile[x]);
            }

            writer.close();
            writer.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace(m_Log);
            e.printStackTrace();
        }
    }

    /**
     * Starts a background thread that calibrates and/or creates the surface, depending on the action.
     */ 
    public ObreVex(final int action, final boolean displayResults, final String facepath, final String rootdir, final String serial, final String calibpath,
    		final boolean z1,double pmpfpx,double pmpfpy,final boolean dir,double pmxprx,double pmxpry,double pmpfpz,double pmxprz, final boolean laserless )
    {
		// Stores the positions and flags, then does all the work on a new thread and returns at
		// once; callers poll isFinished and getProgress. The thread reads the settings, then
		// calibrates and/or builds the surface by action, and sets m_finished even when an
		// exception ends the work.
		DEBUG = z1;
		m_canceled = false;
		m_skipCreateSurface = false;
		m_Action = action;
		m_finished = false;
		m_ProMaxProFacePosX = pmpfpx;
		m_ProMaxProFacePosY = pmpfpy;
		m_ProMaxProFacePosZ = pmpfpz;
		m_ProMaxXrayPosX = pmxprx;
		m_ProMaxXrayPosY = pmxpry;
		m_ProMaxXrayPosZ = pmxprz;
		m_SerialNumber = serial;
		m_normalDir = dir;
		m_laserLessMode = laserless;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Calibration output and the projector calibration file both live in rootdir +
				// "facecal" + separator + serial.
				readParams(rootdir,"facecal"+File.separator+serial);
	
				try
				{
                    // FACE_ACTION_CALIB calibrates only, FACE_ACTION_BOTH calibrates then builds the
                    // surface, and FACE_ACTION_NORMAL builds the surface only.
                    if( action == FACE_ACTION_CALIB || action == FACE_ACTION_BOTH ) // Calibrate
					{
                        m_goodnessValue = 0.0;
						cleanResultDir(rootdir+"facecal"+File.separator+serial,true);
						openLog(rootdir+"facecal"+File.separator+serial);
						calcCalibProgressTicks();
						m_laserUniformityImg = new BufferedImage(CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
						int N = 2;
						m_reservednumbers = new boolean[NUMBER_OF_CALIBRATION_IMAGES];
						// One CalibrationWorker per camera; each starts its own thread in its
						// constructor and counts this latch down once when it ends.
						m_calibrationDoneSignal = new CountDownLatch( N );

						CalibrationWorker[] cw = new CalibrationWorker[N];
						for(int nn=0; nn<N; nn++)
                        {
							cw[nn] = new CalibrationWorker( nn, calibpath+"calib-data", rootdir+"facecal"+File.separator+serial );
                        }

						try
						{
							m_calibrationDoneSignal.await();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						try
						{
							logCalibrationResults(0);
							logCalibrationResults(1);
						}
						catch (Exception e)
						{

						}

						// Goodness stays 0 only if neither camera worker failed; the plane
						// mismatch then becomes the goodness and is also saved into both
						// calibration files.
						if(m_goodnessValue == 0)
						{
							String resultDir = rootdir+"facecal"+File.separator+serial;
							if(displayResults)
							{
								m_goodnessValue = displayCalibResults(resultDir);
							}
							else
							{
								m_goodnessValue = calculateCalibrationError(resultDir);
							}

							Map[] calib = new Map[] { MAT.load(calFileName(resultDir, 0)), MAT.load(calFileName(resultDir, 1)) };
							calib[0].put("Goodness", MAT.MAT(m_goodnessValue) );
							calib[1].put("Goodness", MAT.MAT(m_goodnessValue) );

							MAT.save(calFileName(resultDir,0),calib[0]);
							MAT.save(calFileName(resultDir,1),calib[1]);

							lprintf("\nGoodness Value = %3.5f\n", m_goodnessValue);
						}
						else
						{
							lprintf("\nCalibration Failed\n");
						}

						writeImage(true,"laserUniformity","laserUniformity",m_laserUniformityImg);
						saveLaserProfile( m_laserUniformityImg, rootdir+"facecal"+File.separator+serial );
						m_progress = 100;
						closeLog();
					}

					if(action == FACE_ACTION_NORMAL || action == FACE_ACTION_BOTH) // Create surface
					{
						// Reads frames from facepath + "face-data" and writes results to facepath
						// + separator + "face-res"; facepath must end with a separator for the
						// first path.
						createSurface(rootdir+"facecal"+File.separator+serial,facepath+"face-data",facepath+File.separator+"face-res", true);
						
						if(displayResults)
						{
							displaySurface(facepath+File.separator+"face-res",false,false,false);
							displaySurface(facepath+File.separator+"face-res",true,false,false);
							displaySurface(facepath+File.separator+"face-res",true,true,true);
						}
					}
		
					m_finished = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					m_finished = true;
				}
			}
		}).start();
    }

    public static void main(final String[] args) throws Exception 
    {
		// Runs a surface-only job on the event thread; the constructor returns as soon as its
		// worker thread starts, so the printed time covers only setup, not processing.
		EventQueue.invokeLater(new Runnable() 
		{
			@Override
			public void run()
			{
				long t = System.currentTimeMillis();
				try {
					String[] texts = { "20140905110622" };
					for(int n=0;n<texts.length;n++)
					{
						String rootdir = "C:\\Users\\scanuser\\Documents\\FaceScans"+File.separator;
						String serial = "testitk";
						String rawdir = rootdir+File.separator+texts[n]+File.separator;
						String serialdir = rootdir+"facecal/"+serial+File.separator;
						// FACE_ACTION_NORMAL builds the surface from existing calibration without
						// recalibrating.
						new ObreVex(FACE_ACTION_NORMAL,false,rawdir,rootdir,serial,serialdir,false,0,0 ,true,0,0,0,0,false);
					}

				} catch (Throwable t1)
				{
					t1.printStackTrace();
				}
				long et = System.currentTimeMillis();
				System.out.printf("Total prosessing time %1.1f sec \n",(et-t)/1000.0);
			}
		});
    }

	/**
	 * Prepares frames for laserless processing: camera camNo's frames (camNo, camNo + 2, …, below
	 * 400) are demosaiced, white balanced and undistorted, with each step written to a per-camera
	 * result folder. Each frame adds 1/16 to the progress. The thread starts in the constructor,
	 * and waitForWorker joins it.
	 */
	public class LaserlessWorker implements Runnable
	{
		int camNo = 0;
		Map<String, MAT>[] cals;
		String dataDir;
		String calFileName = null;
		Semaphore sem = null;
		Thread tc = null;
		int width = 0;
		int height = 0;
	
		public LaserlessWorker( int camNo, Map<String, MAT>[] cals, String dataDir)
		{
			this.camNo = camNo;
			this.cals = cals;
			this.dataDir = dataDir;
			tc = new Thread(this);
			tc.start();
		}
	
		public void waitForWorker()
		{
			try {
				tc.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void run()
		{
			File file;
	
			double inc = 1.0/16.0;
	
			Undistorter[] undist = new Undistorter[2];
	
			undist[0] = new Undistorter(cals[0]);
			undist[1] = new Undistorter(cals[1]);

			WhiteBalancer[] wb = new WhiteBalancer[2];

			wb[0] = new WhiteBalancer(cals[0],1.0);
			wb[1] = new WhiteBalancer(cals[1],1.0);

			// Every second of the 400 captured frames belongs to this camera
			for(int captNo = this.camNo; captNo < 400; captNo += 2) {

				try
				{
					String tpath =  String.format("image%03d",captNo); 
					file = new File(this.dataDir + File.separator + tpath +".raw");
	
					lprintf("LaserlessWorker: Image file '%s'\n", file.getAbsolutePath());
	
					BufferedImage oimg = null;
					oimg = readRawImage(file,CALIB_IMAGE_WIDTH,CALIB_IMAGE_HEIGHT);
	
					if (oimg != null && !m_canceled) {

						height = oimg.getHeight();
						width = oimg.getWidth();

						BufferedImage dbimg = bayerDemosaicAHD(oimg);
						writeImage(false,"debayeredCam"+this.camNo, tpath, dbimg);

						BufferedImage wbimg = wb[this.camNo].getWhiteBalancedImage(dbimg);
						writeImage(false,"whiteBalancedCam"+this.camNo, tpath, wbimg);

						BufferedImage simg = undist[this.camNo].undistortImage(wbimg,1);
						writeImage(false,"undistortedCam"+this.camNo, tpath, simg);

						m_progress += inc;
					}
					else
					{
						lprintf("  Image: ERROR: file '%s' NOT FOUND or canceled", file.getAbsolutePath());
						return;
					}
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				} 
			} // captNo
			m_contourDoneSignal.countDown();
			m_contourDoneSignal.countDown();
		}
	}

	/**
	 * Converts laser frames of one camera into 3D points. For each frame of camera camNo (2·n +
	 * camNo) that it claims and that is not a texture frame, it finds the laser centre per column,
	 * undistorts those pixels, and intersects their rays with the laser plane. The hits are moved
	 * to board coordinates for that frame's pose and then to world coordinates. Points are stored
	 * in the shared mesh; the worker counts down m_contourDoneSignal when it ends.
	 */
	public class ContourWorker implements Runnable
	{
		int camNo = 0;
		Map<String, MAT>[] cals;
		MAT Mw;
		String dataDir;
		Point3d[] m_Mesh = null;
		int m_Section = 0;
		int m_SectionCount = 1;
	
		public ContourWorker(int camNo, int section, int sectionCount, Map<String, MAT>[] cals, MAT Mw, String dataDir, Point3d[] mesh)
		{
			this.camNo = camNo;
			this.cals = cals;
			this.Mw = Mw;
			this.dataDir = dataDir;
			this.m_Mesh = mesh;
			this.m_Section = section;
			this.m_SectionCount = sectionCount;
			new Thread(this).start();
		}
	
		@Override
		public void run()
		{
			
			try
			{
				lprintf(" Processing data from camera %d\n", camNo);
                Point3d[] laserPoints = new Point3d[LASER_IMAGE_WIDTH * NUMBER_OF_FACE_IMAGES/2];
				Map<String, MAT> cr = cals[camNo];
				MAT Rc = cr.get( "Rc_0" );
	            MAT Tc = cr.get( "Tc_0" );
	            MAT Pcor = cr.get( "Pcor" );
	            MAT Ncor = cr.get( "Ncor" );
	            double dTheta = scalar( cr.get( "dtheta" ) );
	            MAT Fc = cr.get( "fc" );
	            double Fx = scalar( Fc.get( 1 ) );
	            double Fy = scalar( Fc.get( 2 ) );
	            MAT Cc = cr.get( "cc" );
	            double cx = scalar( Cc.get( 1 ) );
	            double cy = scalar( Cc.get( 2 ) );
	            MAT Kc = cr.get( "kc" );
	            MAT Alpha_c = cr.get( "alpha_c" );
	            MAT Pl = cr.get( "lplane" );
	            MAT normal = Pl.get( range( 1,3 ) );
	            double k = Pl.gets( 4 );
	            double Ino = cr.get( "Ino" ).gets( 1 );
	            // Camera 1 frames are mirrored vertically relative to the crop offset; with
	            // full-height frames both offsets are 0.
	            int laserCamYOffs = camNo==0 ? LASER_IMAGE_OFFSET_Y : (CALIB_IMAGE_HEIGHT - LASER_IMAGE_HEIGHT - LASER_IMAGE_OFFSET_Y);

	            // get whitebalance parameters from calibration results
	            WhiteBalancer whiteBalanceCorr = new WhiteBalancer( cr, 1.0 );
				
				String stdPath = new File( dataDir ).getCanonicalPath();
				int N = NUMBER_OF_FACE_IMAGES/2;
				for(int captNo = 0; captNo < N; captNo++ )
				{
					boolean OK = false;
					int laserImageNumber = captNo*2 + camNo;

					if( tryThisFrame( laserImageNumber ) )
					{
						// Texture images are skipped
						OK = false;
						for(int i=0;i<ALL_TEXTURE_IMAGE_NUMBERS.length;i++)
						{
							if(laserImageNumber==ALL_TEXTURE_IMAGE_NUMBERS[i])
							{
								OK = true;
								break;
							}
						}
	
						if(!OK)
						{
							String tpath =  String.format("image%03d",laserImageNumber); 
							File file = new File( dataDir + File.separator + tpath +".raw");
							lprintf("  Contour detection: file '%s' ",file.getAbsolutePath());
							long t = System.currentTimeMillis();
							BufferedImage oimg = null;
							oimg = readRawImage(file, LASER_IMAGE_WIDTH, LASER_IMAGE_HEIGHT);
	
							// A missing file or a cancel ends this worker at once, after the
							// latch is counted down, so a thread waiting on
							// m_contourDoneSignal is released.
							if (oimg != null && !m_canceled) {
		                    	BufferedImage rgb, wb, f, fm;

								// Demosaic input bayer pattern image and whitebalance
	            				rgb = bayerDemosaicAHD( oimg );																							writeImage(true,"debayered",tpath,rgb);
	            				wb = whiteBalanceCorr.getWhiteBalancedImage(rgb); 																			writeImage(true,"whiteBalanced",tpath,wb);
// Segment the image.
				                f = LaserDetector.segmentImage( wb, MEASUREMENT_LASER_COLOR_THRESHOLD, MEASUREMENT_LASER_INTENSITY_THRESHOLD );						writeImage(true,"segmented",tpath,f);

// Apply a median filter to further clean up
				                fm = LaserDetector.medianFilterImage( f,3 );																					writeImage(true,"filtered",tpath,fm);

// Find the laser center in each column
				                MAT pointsInImage = LaserDetector.findLaserCenter( fm, LASER_MIN_YPOS[camNo], LASER_MAX_YPOS[camNo], LASER_MAX_WIDTH );

				                if(DEBUG)
								{
// Image laser center and end points in debug mode
					                LaserDetector.markLaserCenter( pointsInImage, f );
					                writeImage(true,"laser",tpath,f);
								}

// Add the laser camera offset to place them in the image coordinates
					                MAT imageCoordinateAdditionVector = zeros( size( pointsInImage ) );
									imageCoordinateAdditionVector.set( 1, $, LASER_IMAGE_OFFSET_X );
					                imageCoordinateAdditionVector.set( 2, $, laserCamYOffs ); 

					                pointsInImage = pointsInImage.plus( imageCoordinateAdditionVector );

					                // Rows 1-2 hold the pixel x, y of each detected column; row 3
					                // is the detection flag tested later to skip empty columns.
					                MAT so = pointsInImage.get( range( 1,2 ), $ );

	            					// compute undistorted image coordinates
	            					MAT mn = CalibrationToolkit.normalize_pixel( so, Fc, Cc, Kc, Alpha_c);

	            					// fetch camera rotation and translation information
	            					double dTheta2 = (m_normalDir ? laserImageNumber : NUMBER_OF_FACE_IMAGES-laserImageNumber-1);
	            					dTheta2 = dTheta * (dTheta2 - Ino);
					                MAT[] RcurRtheta = rotateCamera( Rc, Tc, Pcor, Ncor, dTheta2 );
	            					MAT Rcur = RcurRtheta[0];
	            					MAT Tcur = RcurRtheta[1];
	            					
	            					MAT tmpZeros = MAT.MAT(0, 0, 0).transp();

	            					MAT Pl2 = null;
	            					MAT Pl2_nmz = null;
	            					MAT tmpZeros_calib = null;
	            					MAT tmpZeros_calib2 = null;

	            					// Center line filtering builds a second plane with normal Pl2,
	            					// the laser plane normal carried through the inverse pose, and
	            					// finds where lines from the camera origin and from the
	            					// rotation centre meet a copy of it through each point. The
	            					// point is kept only if its x-z distance from the first
	            					// crossing is no greater than the distance between the two
	            					// crossings.
	            					if( m_CenterLineFilter )
	            					{
		            					/*
		            					 * Line-camera plane intersection parameters
		            					 */
										Pl2 = inv(Rcur).times( normal );								// projection plane to origin normal
										tmpZeros_calib = CalibrationToolkit.toCalib( tmpZeros, Rcur, Tcur );			// origin in camera coordinate system
										Pl2_nmz = Pcor.plus( Pl2 );										// origin to projection plane normal
										tmpZeros_calib2 = tmpZeros_calib.plus(Pl2);						// camera to projection plane normal
									}
	            					
	            					int numberOfDetectedPointsInColumn = columns( pointsInImage );

	            					for(int detectedPoint = 0; detectedPoint < numberOfDetectedPointsInColumn; detectedPoint++)
	            					{
				            			
	            						/*
	            						 * Line-plane intersection in world coordinate system...
	            						 */
				            			if (pointsInImage.gets(Integer.valueOf( 3 ), Integer.valueOf( detectedPoint+1 )) == 0.0)
				            			{
				            				continue;
				            			}

				            			double pxPerl_xx = mn.gets(1, detectedPoint+1);
				            			double pxPerl_zz = mn.gets(2, detectedPoint+1);
				            			// Viewing ray through the normalized image point
				            			MAT pxPerl_ln = MAT.MAT(pxPerl_xx, pxPerl_zz, 1).transp();
	            						// The laser plane is stored in camera coordinates, so the
	            						// ray from the camera origin through the normalized point
	            						// meets it in camera space before the pose moves it to
	            						// board coordinates.
	            						MAT P = CalibrationToolkit.linePlaneIntersection( pxPerl_ln, tmpZeros, normal, k);
	            						if(P == null) { continue; }
	            						MAT P_calib = CalibrationToolkit.toCalib( P, Rcur, Tcur  );		// Point in camera coordinate system
	            						// Check if the line - calibration plane intersection lies beneath the projection plane...
	            						if( m_CenterLineFilter )
	            						{
		            						double h2 = -1.0*scalar(dot( Pl2, P_calib ));
											MAT P_proj_calib = CalibrationToolkit.linePlaneIntersection( tmpZeros_calib2, tmpZeros_calib, Pl2, h2 );
											MAT P_proj = CalibrationToolkit.linePlaneIntersection( Pl2_nmz, Pcor, Pl2, h2 );
											// To 2D
				    	                    MAT mpt2d_proj_calib = MAT.MAT(P_proj_calib.gets(1,1),P_proj_calib.gets(3,1)).transp();
				    	                    MAT mpt2d_proj = MAT.MAT(P_proj.gets(1,1),P_proj.gets(3,1)).transp();
				    	                    
				    	/*
				    	 * Find the end points...
				    	 */
				    	                    MAT mnppt2d_proj = mpt2d_proj.minus(mpt2d_proj_calib);
											MAT mnpt2d = MAT.MAT(P_calib.gets(1,1),P_calib.gets(3,1)).transp().minus(mpt2d_proj_calib);

				    	                    double dist_to_endpoint0 = mnppt2d_proj.gets(1, 1) * mnppt2d_proj.gets(1, 1) + mnppt2d_proj.gets(2, 1) * mnppt2d_proj.gets(2, 1);
				    	                    double dist_to_endpoint1 = mnpt2d.gets(1, 1) * mnpt2d.gets(1, 1) + mnpt2d.gets(2, 1) * mnpt2d.gets(2, 1);

				    	                    if(dist_to_endpoint1 <= dist_to_endpoint0)
				    	                    {
				    	                    	// Contour point is within the empty (valid) space... 
				    	                    }
				    	                    else
				    	                    {
				    	                    	continue;
				    	                    }
		            					}
				    	/*
				    	 * Rotate the result...
				    	 */
	            						P_calib = transform( Mw, P_calib );

										// Mesh layout: one row of N/2 frames per image column, so
										// frame 137 at column 300 with N = 400 lands at 68 + 300 ×
										// 200 = 60068.
										int idx = laserImageNumber / 2 + detectedPoint*(NUMBER_OF_FACE_IMAGES/2);

	            						/*
			            				 * Store the point in the mesh...
			            				 */

	            						m_Mesh[idx] = new Point3d( (float) scalar( P_calib.get( 1 ) ),
			            						     (float) scalar( P_calib.get( 2 ) ),
			                                         (float) scalar( P_calib.get( 3 ) )
	            					    					 );
				            			}
	            					laserProgress();
									lprintf( "Took: "+(System.currentTimeMillis()-t));
									lprintf("OK\n");
							}
							else
							{
								m_contourDoneSignal.countDown();
								return;
							}
						}
					}	// if tryThisFrame()
				} // captNo
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			m_contourDoneSignal.countDown();
		}
	}

	/**
	 * Calibrates one camera in three phases on its own thread. Parallel CalibrationCameraWorker
	 * threads detect chessboards and collect points, then the intrinsics and poses are computed,
	 * white balance sampled, motion fitted and poses averaged. Next a laser brightness threshold
	 * is estimated and CalibrationLaserWorker threads collect 3D laser points, to which a plane is
	 * fitted twice. The fields below are shared by this worker's inner threads, with list and
	 * matrix updates guarded by one semaphore.
	 */
	public class CalibrationWorker implements Runnable
	{
		int camNo = 0;
        /**
         * Chessboard results gathered by the camera threads: accepted frame count, their numbers
         * in increasing order (Ino), image points x and board points X in the same order, and the
         * last frame appended in order.
         */
        int acceptedImages = 0;
        MAT Ino = null;
        /**
         * Laser results gathered by the laser threads: numbers of frames that produced points
         * (Lno) and all 3D laser points as columns of LP.
         */
        MAT Lno = null;
        MAT LP = null;
        LinkedList<LinkedList<Point2d>> x = null;
        LinkedList<LinkedList<Point3d>> X = null;
		int width = 0;
		int height = 0;
		int lastOKImg = 0;
		double sharpnessValue;
        BufferedImage m_RotCentersImg = null;
		CountDownLatch m_cameraDoneSignal;
		CountDownLatch m_laserDoneSignal;
		Map<String, MAT>[] cals;

		public CalibrationWorker(int no, String dd, String rd){
        	
            camNo=no;
            dataDir=dd;
            resDir=rd;
            new Thread(this).start();
        }

		@Override
        public void run()
        {
        	try{	
        	// A run canceled before start still counts down the calibration latch, so the waiting
        	// thread is released.
        	if (m_canceled) {
        		m_goodnessValue = 30000.0;
        		m_calibrationDoneSignal.countDown();
        		return;
        	}

            m_RotCentersImg = new BufferedImage(CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
            
        	lprintf("Processing data from camera %d\n", camNo);
            
        	Color camClr = ( camNo == 0 ) ? Color.red : Color.green;
        	
            String fname = calFileName(resDir, camNo);
            
            x = new LinkedList<LinkedList< Point2d > >();
            X = new LinkedList<LinkedList< Point3d > >();
            
            Ino = MAT.MAT();
            Lno = MAT.MAT();

        	// make threads calibrate in parallel
                    lprintf(" Performing camera calibration next\n");
                    // Half the processors, at least one; every camera thread and later every laser
                    // thread counts its latch down once.
                    int threads = Runtime.getRuntime().availableProcessors() / 2;
                    threads = Math.max(1, threads);
                    m_cameraDoneSignal = new CountDownLatch(threads);
                    CalibrationCameraWorker[] ccw = new CalibrationCameraWorker[threads];
                    Semaphore writeMarker=new Semaphore(1);
                    for(int i=0;i<threads;i++){
                    	ccw[i]=new CalibrationCameraWorker(fname,writeMarker);
                    }
                    try {
       					m_cameraDoneSignal.await();
       					lprintf("All Camera calibration threads finished for cam "+camNo);
       				} catch (InterruptedException e) {
       					e.printStackTrace();
       				}
                    
                    lprintf(" Computing camera calibration\n");
                    long timeStart = System.currentTimeMillis();
                    // width and height come from the frames the camera threads read, so they stay
                    // 0 if no frame was read.
                    Map res1 = CalibrationToolkit.calibrate( acceptedImages, x, X, Ino, width, height );
                    lprintf(" Camera calibration took: " + ( System.currentTimeMillis() - timeStart ) + " ms\n" );
                    
                    long timeStart2 = System.currentTimeMillis();
                    
                    {
                    	int[] blackSample = { 0, 0, 0 };
                    	int[] whiteSample = getWhiteBalanceValues( res1, dataDir, GRID_SAMPLE_POINTS_FOR_WB );
                    	
                    	// The averaged white sample is scaled again so its brightest channel is
                    	// exactly 255; an all-zero sample keeps gain 1.
                    	int weight = Math.max(whiteSample[0], Math.max(whiteSample[1], whiteSample[2]));

                    	double gain = (weight == 0 ? 1 : 255.0 / weight);
                    	
                    	whiteSample[0] = Math.min( (int)(whiteSample[0] * gain + 0.5), 255 );
                    	whiteSample[1] = Math.min( (int)(whiteSample[1] * gain + 0.5), 255 );
                    	whiteSample[2] = Math.min( (int)(whiteSample[2] * gain + 0.5), 255 );
                    	
                        res1.put("blackSample", MAT.MAT( blackSample[0], blackSample[1], blackSample[2] ).transp() );
                        res1.put("whiteSample", MAT.MAT( whiteSample[0], whiteSample[1], whiteSample[2]  ).transp()  );
                        lprintf( " white balance took: " + ( System.currentTimeMillis() - timeStart2 ) + " ms\n" );
                    }
                        
                    // calculate camera rotation
                    MAT[] rot = calculateCamMotion( res1 );

                    MAT Pcor = rot[0];
                    MAT rrot = rot[1];
                    MAT Ncor = rot[2];
                    double dtheta = MAT.scalar( rot[3] );
                    double dthetaMin = MAT.scalar( rot[4] );
                    double dthetaMax = MAT.scalar( rot[5] );


                    // move all the positions of camera onto the first position
                    // 
                    // Each camera position is rotated back by its angle relative
                    // to the first input image, then all positions are averaged
                    // 

                    int n = 1;
                    int n_ima = MAT.iscalar( res1.get("n_ima") );
                    
                    // copy the values of the first rotation to the result rotation matrix
                    MAT Rc0 = (MAT) res1.get( "Rc_"+(n) );
                    MAT Tc0 = (MAT) res1.get( "Tc_"+(n) );


                    MAT Rc1n = Rc0;
                    MAT T1c1n = Tc0;

                    double Ino0 = ((MAT)res1.get( "Ino" )).gets( n ); 

                    // Every later pose is turned back by its angle from the first accepted frame,
                    // -dtheta × (Ino_j - Ino_1), then all are averaged element by element into
                    // Rc_0, Tc_0, the reference pose the contour stage rotates for each frame.
                    for ( int j = n + 1;j <= n_ima; j++ )
                    {
                        double inoffs = ((MAT)res1.get( "Ino" )).gets( j );
                        // get the rotation of the camera as it was used in the current image
                        MAT Rc_in = (MAT) res1.get( "Rc_"+(j) );
                        MAT Tc_in = (MAT) res1.get( "Tc_"+(j) );
                        
                        MAT[] RcTc = rotateCamera( Rc_in, Tc_in, Pcor, Ncor, -dtheta * (inoffs - Ino0) );
                        Rc1n = Rc1n.plus( RcTc[0] );
                        T1c1n = T1c1n.plus( RcTc[1] );
                    }
                    
                    // average the camera rotation and position over all images
                    Rc1n = Rc1n.times( 1.0 / n_ima );
                    T1c1n = T1c1n.times( 1.0 / n_ima );
                    
                    res1.put( "Rc_"+0, Rc1n );
                    res1.put( "Tc_"+0, T1c1n );
                    
                    // Ng, pg describe the chessboard plane z = 0 in board coordinates; the laser
                    // threads carry it into camera space to locate laser points that fall on the
                    // board.
                    Ng = MAT.MAT( 0,0,1 ).transp();
                    pg = 0;

                    firstImageNo = MAT.iscalar( ((MAT)res1.get( "Ino" )).get( 1 ) );


                    MAT ffc = (MAT) res1.get("fc");
                    MAT ccc = (MAT) res1.get("cc");

                    double fx = MAT.scalar(ffc.get(1));
                    double fy = MAT.scalar(ffc.get(2));
                    double cx = MAT.scalar(ccc.get(1));
                    double cy = MAT.scalar(ccc.get(2));
                    
                    res1.put("calibImageCount", MAT.MAT( NUMBER_OF_CALIBRATION_IMAGES ).transp() );
                    
                    
                    wb = new WhiteBalancer( res1, 1 );
                    
                    LP = MAT.MAT();
                    
                    lprintf(" Performing laser calibration next\n");

                    {
                    	// estimate the laser brightness threshold from the sample images
                    	int pixLighterThan = 20;
                    	
                    	// The threshold is half the average 90th-percentile gray level of the
                    	// sample frames, at least 8: percentiles 60, 64, 62 and 70 sum to 256,
                    	// averaging 64 and giving 32. The sum is divided in integer arithmetic
                    	// before halving.
                    	int numberOfPixelsSearched = (int)(0.90 * CALIB_IMAGE_WIDTH * CALIB_IMAGE_HEIGHT);
                    	
                    	int[] hist = null;
                    	int[] histo = null;
                    	
                    	// the laser sample images of this camera
                    	int[] samplePoints = ( camNo == 0 ) ? CAM_0_CALIB_LASER_SAMPLES : CAM_1_CALIB_LASER_SAMPLES;
                    	
                    	int brithtSum = 0;
                    	int bitesGot = 0;
                    	
                    	for (int j = 0; j < samplePoints.length;j++)
                    	{
                            String fileName = String.format( "image%03d", samplePoints[j] );
                            File fIn = new File(dataDir+File.separator+fileName+".raw");
                            
                            BufferedImage img = readRawImage( fIn, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT );
                            
                            if ( img != null )
                            {
                        	BufferedImage gimg = bayerDemosaicAHD( img );
                                gimg = convertToGray( gimg );


                                // The histogram is built fresh for each sample image, so each
                                // percentile covers that image alone.
                                hist = calculate8bitHistogram(gimg, new int[256]);
                                long nsum = 0;

                                // brightness below which 90% of the pixels lie
                                for(int i=0; i < hist.length; i++)
                                {
                                    nsum += hist[i];

                                    if ( nsum >= numberOfPixelsSearched )
                                    {
                                        brithtSum += i;
                                        break;
                                    }
                                }
                                
                                bitesGot ++;
                            }
                            // A missing sample image or a cancel returns from run after counting
                            // down m_calibrationDoneSignal.
                            if ( img == null || m_canceled )
                            {
                                lprintf("  Laser samples: ERROR: file '%s' NOT FOUND or calibration canceled", fIn.getAbsolutePath() );
                                m_goodnessValue = 30000.0;
                                m_calibrationDoneSignal.countDown();
                                return;
                            }
                    	}
                    	
                    	if ( bitesGot > 0 )
                    	{
                        	pixLighterThan = (int)( brithtSum / bitesGot * 0.5 );
                    	
                        	if ( pixLighterThan < 8 ) pixLighterThan = 8;
                    	}
                    	
                    	m_laserDoneSignal = new CountDownLatch(threads);
                        CalibrationLaserWorker[] clw = new CalibrationLaserWorker[threads];
                        for(int j=0;j<clw.length;j++){
                        	clw[j]=new CalibrationLaserWorker(fname,writeMarker,pixLighterThan,res1,dtheta,Pcor,Ncor,fx,fy,cx,cy);
                        }

                        try {
           					m_laserDoneSignal.await();
           					lprintf("All Laser calibration threads finished for cam "+camNo);
           				} catch (InterruptedException e) {
           					e.printStackTrace();
           				}
                    }
                    
                    if(LP==null){
                    	lprintf("ERROR: NO LASER POINTS FOUND FOR CAM "+camNo);
                   	 	lprintf("Calibration Failed \n");
                   	 	m_goodnessValue = 30000.0;
                   	 	m_calibrationDoneSignal.countDown();
                   	 	return;
                    }
                    
                           
                    // find the laser plane
                    MAT fitvector = CalibrationToolkit.planeFitZ( LP );
                    
                    fitvector = CalibrationToolkit.toHessianNormalForm( fitvector );
                    
                    // extract normal vector N and distance from origin
                    MAT Np = fitvector.get( MAT.range(1,3) );
                    double pp = fitvector.gets(4);
                    MAT drp = MAT.MAT();
                    
                    // mean signed distance of all points to the plane
                    double errorFactor = 0.0;

                    int nbPnts = MAT.columns( LP );

                    for ( int j = 1; j <= nbPnts; j++ )
                    {
                        MAT Pi = LP.get( MAT.$, j );
                        double di = MAT.dots( Np, Pi ) + pp;

                        errorFactor += di;
                    }
                    errorFactor /= nbPnts;
                    
                    double dstd = 0;
                    
                    for ( int j = 1; j <= nbPnts; j++ )
                    {
                        MAT Pi = LP.get( MAT.$, j );
                        double di = MAT.dots( Np, Pi ) + pp;

                        dstd += (di - errorFactor) * (di - errorFactor);
                    }
                    dstd = MAT.sqrt( dstd / nbPnts );
                    
                    // keep only the points whose distance to the plane is below 1.5 standard deviations
                    double thrower = dstd * 1.5;
                    
                    for ( int j = 1; j <= nbPnts; j++ )
                    {
                        MAT Pi = LP.get( MAT.$, j );
                        double di = MAT.dots( Np, Pi ) + pp;

                        // The cutoff is measured from zero rather than from the mean distance;
                        // with a deviation of 0.4, points within 0.6 of the plane stay.
                        if ( MAT.abs( di ) < thrower )
                            drp = MAT.MAT( drp, Pi );
                    }
                    

                    // find the laser plane again from the kept points
                    fitvector = CalibrationToolkit.planeFitZ( drp );
                    
                    fitvector = CalibrationToolkit.toHessianNormalForm( fitvector );

                    MAT N = fitvector.get( MAT.range(1,3) );
                    double l_f = fitvector.gets(4);

                    // export the calibration
                    res1.put("dtheta", MAT.MAT( dtheta ));
                    res1.put("dthetaMin", MAT.MAT( dthetaMin ));
                    res1.put("dthetaMax", MAT.MAT( dthetaMax ));
                    res1.put("lplane", fitvector);
                    res1.put("Ncor", Ncor);
                    res1.put("Pcor", Pcor);
                    res1.put("rrot", rrot);
                    res1.put("Lno", Lno);
                    MAT.save(fname,res1);
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();

                lprintf("Calibration Failed \n");
                
                m_goodnessValue = 30000;
        	}
        	// The done signal is counted down after success and after a caught exception; the early
        	// returns count it down themselves.
        	m_calibrationDoneSignal.countDown();
        }

        /**
         * World transform slot and the folders set by the constructor: dataDir is where raw frames
         * are read, resDir where the calibration file goes.
         */
        MAT Mw;
        String dataDir;
        String resDir;
        
        WhiteBalancer wb = null;

        /**
         * Set once by the first laser frame that yields points: its pose, the rotation centre and
         * axis in its camera coordinates, and the board plane Ng0, pg0 there; later frames rotate
         * this plane instead of each using its own pose.
         */
        MAT R0 = null;
        MAT T0 = null;
        MAT Pcor0 = null;
        MAT Ncor0 = null;
        MAT Ng0 = null;
        double pg0 = 0;
        
        MAT Ng = null;
        double pg = 0;
        
        int firstImageNo;

        /**
         * Mean of the 16-bit pixel values of an image backed by a DataBufferUShort.
         */
        public double mean2D(BufferedImage s){
        	int Tw=s.getWidth();
        	int Th=s.getHeight();
        	DataBufferUShort sb=((DataBufferUShort) s.getRaster().getDataBuffer());
        	short[] stsb = sb.getData();
        	double total=0;
        	for(int i = 0;i<Tw*Th;i++){
        		total = total+stsb[i];
        	}
        	return total/(Tw*Th);
    	}

        /**
         * calibrate the rotation center from the laser images of one camera
         *
         * @param Camnum the number of the camera (0 or 1)
         * @param folder the folder containing the images
         *
         */
        public boolean calibrateRotationCenter(int Camnum, String folder)
        {
            // Builds a rotation centre image from this camera's chessboard frames, 4j + 2 + Camnum
            // inside the chessboard range and claimed through tryThisFrame. Each frame is
            // demosaiced, segmented by thresholdRotCalImage, median filtered and marked by
            // findLaserCenter; the marks are merged into m_RotCentersImg with maxInImage. The
            // merged image is then filtered, reduced to columns 380..480 and marked again. It
            // returns false on a missing frame or cancel.
            for (int j = 0; j < (NUMBER_OF_CALIBRATION_IMAGES / 4); j++)
            {
                try
                {
                    int k = j * 4 + 2 + Camnum;
                    String fileName = String.format("image%03d", k);
                    File fIn = new File(folder+File.separator+fileName+".raw");
                    if ( Camnum == 0 )
                    {
                        if ( k < CAM_0_CALIB_CHESSBOARD_RANGE[0] || k > CAM_0_CALIB_CHESSBOARD_RANGE[1] ) continue;
                    }
                    else
                    {
                        if ( k < CAM_1_CALIB_CHESSBOARD_RANGE[0] || k > CAM_1_CALIB_CHESSBOARD_RANGE[1] ) continue;
                    }
                    if ( !tryThisFrame( k ) ) continue;

                    int acceptedImages = 0;

                    BufferedImage img = null;

                    System.out.println("  Rotation Center calibration: file " + fIn.getAbsolutePath() );

                    // read the camera image
                    img = readRawImage(fIn, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                    int mh = img.getHeight();
                    int mw = img.getWidth();
                    
                    if ( img == null || m_canceled )
                    {
                        lprintf("  Laser calibration: ERROR: file '%s' NOT FOUND or calibration canceled", fIn.getAbsolutePath() );
                        	
                        return false;
                    }
                    BufferedImage imgDebayer = bayerDemosaicAHD(img);

                    writeImage(true, "debayered", fileName, imgDebayer);

                    BufferedImage imgSegmented = thresholdRotCalImage(imgDebayer, 10);

                    writeImage(true, "segmented", fileName, imgSegmented);

                    BufferedImage filtered = LaserDetector.medianFilterImage( imgSegmented , 3);

                    writeImage(true, "filtered", fileName, filtered);

                    LaserDetector.markLaserCenter( LaserDetector.findLaserCenter(filtered, LASER_MIN_YPOS[Camnum], LASER_MAX_YPOS[Camnum], 400), filtered );
                    writeImage(true, "center", fileName, filtered);

                    // add the points of this image to the set of points that will be used to calibrate the rotation
                    m_RotCentersImg = maxInImage(m_RotCentersImg, filtered );

                    ledProgress();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            writeImage( true, "RotCenters", "RotCenters" + Camnum, m_RotCentersImg );
            
            BufferedImage rotCentersMedianImg = LaserDetector.medianFilterImage( m_RotCentersImg, 3 );
            writeImage( true, "RotCenters", "FilteredRotCenters" + Camnum, rotCentersMedianImg );
            
            BufferedImage reducedImg = cleanRotCalImage(rotCentersMedianImg, 380, 480 );
            writeImage( true, "RotCenters", "FilteredRotCentersClean" + Camnum, reducedImg );

            LaserDetector.markLaserCenter( LaserDetector.findLaserCenter(reducedImg, LASER_MIN_YPOS[Camnum], LASER_MAX_YPOS[Camnum], 400), reducedImg );
            writeImage( true, "RotCenters", "RotCenter" + Camnum, reducedImg );
            
            return true;
        }

        /**
         * For every column between xmin and xmax, fills the span between the first and the last lit pixel with green
         */
        private BufferedImage cleanRotCalImage(BufferedImage img, int xmin, int xmax)
        {
            // For each column in [xmin, xmax) it finds the first and last rows holding a non-zero
            // pixel and paints the rows between them green (0xFF00), the last row excluded. A
            // first lit pixel in row 0 leaves minref at 0, so the next lit row restarts both
            // limits; a column with one lit pixel paints nothing.
            int w = img.getWidth();
            int h = img.getHeight();
            
            if ( xmin < 0 ) xmin = 0;
            if ( xmax > w ) xmax = w;
            
            BufferedImage fixedImg = null;
            fixedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            
            int[] vimg = null;
            
            if ( img.getType() != BufferedImage.TYPE_INT_RGB )
            {
                BufferedImage temp = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                temp.getGraphics().drawImage(img, 0, 0, null);
                vimg = ((DataBufferInt) temp.getRaster().getDataBuffer()).getData();
            }
            else
            {
                vimg = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            }
            int[] vfix_img = ((DataBufferInt) fixedImg.getRaster().getDataBuffer()).getData();

            for (int x = xmin; x < xmax;x++)
            {
                int minref = 0;
                int maxref = 0;
                
                for ( int y = 0;y < h;y++)
                {
                    int rgb = vimg[y * w + x];

                    if ( rgb > 0 )
                    {
                        if ( minref == 0 ) minref = maxref = y;
                        if ( maxref < y ) maxref = y;
                    }
                }
                for ( int y = minref;y < maxref;y++)
                    vfix_img[y * w + x] = 0xFF00;
            }
            
            return fixedImg;
        }

        /**
         * Segments pixels that are bright (max channel above mincol) and close to pure red
         * (colour distance below mincol2)
         */
        public BufferedImage thresholdRotCalImage(BufferedImage i, int mincol, int mincol2)
        {
            // Normalizes each pixel so its brightest channel is 255 and measures the distance from
            // pure red. Bright pixels get 0x400000, red-looking pixels 0x40, and pixels that are
            // both get their brightness in the green channel: (200, 20, 10) normalizes to (255,
            // 25, 12) with distance 27.
            int w = i.getWidth();
            int h = i.getHeight();
            BufferedImage no = null;

            no = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

            int[] vimg = null;
            
            if ( i.getType() != BufferedImage.TYPE_INT_RGB )
            {
                BufferedImage temp = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                temp.getGraphics().drawImage(i, 0, 0, null);
                vimg = ((DataBufferInt) temp.getRaster().getDataBuffer()).getData();
            }
            else
            {
                vimg = ((DataBufferInt) i.getRaster().getDataBuffer()).getData();
            }
            int[] raw_img = ((DataBufferInt) no.getRaster().getDataBuffer()).getData();

            for ( int j = 0;j < raw_img.length;j++)
            {
                int otpix = vimg[j];
                
                int r = (otpix >> 16) & 255;
                int g = (otpix >> 8) & 255;
                int b = (otpix >> 0) & 255;

                int max = Math.max(r,Math.max(g,b));
                
                if ( max < 1 ) max = 1;
                
                // normalize the colour to its brightest channel
                int sr = r * 255 / max;
                int sg = g * 255 / max;
                int sb = b * 255 / max;
                
                if (sr > 255 ) System.out.println("sr "+sr);
                if (sg > 255 ) System.out.println("sg "+sg);
                if (sb > 255 ) System.out.println("sb "+sb);
                
                // distance of the normalized colour from pure red
                int rr = 255 - sr;
                int rg = 0 - sg;
                int rb = 0 - sb;
                int dist = (int) Math.sqrt( rr * rr + rg * rg + rb*rb );
                
                int px = 0;
                if ( max > mincol ) px += 0x400000;
                if ( dist < mincol2 ) px += 0x40;
                if ( max > mincol && dist < mincol2 ) px = max << 8;

                raw_img[ j ] = px;
            }

            return no;
        }


        /**
         * Marks pixels whose red exceeds green by more than threshold in the green channel,
         * all other pixels keep their red value in the red channel
         */
        public BufferedImage thresholdRotCalImage(BufferedImage i, int threshold)
        {
            // Pixels whose red exceeds green by more than threshold get their red value in the
            // green channel; all others keep red in the red channel. With threshold 10, (180, 60,
            // ·) becomes green 180 and (100, 95, ·) stays red 100.
            int w = i.getWidth();
            int h = i.getHeight();
            BufferedImage no = null;

            no = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

            int[] vimg = null;
            
            if ( i.getType() != BufferedImage.TYPE_INT_RGB )
            {
                BufferedImage temp = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                temp.getGraphics().drawImage(i, 0, 0, null);
                vimg = ((DataBufferInt) temp.getRaster().getDataBuffer()).getData();
            }
            else
            {
                vimg = ((DataBufferInt) i.getRaster().getDataBuffer()).getData();
            }
            int[] raw_img = ((DataBufferInt) no.getRaster().getDataBuffer()).getData();

            for ( int j = 0;j < raw_img.length;j++)
            {
                int otpix = vimg[j];
                
                int r = (otpix >> 16) & 255;
                int g = (otpix >> 8) & 255;
                int b = (otpix >> 0) & 255;
                
                int weight_r = r - g - threshold;
                if ( weight_r < 0 ) weight_r = 0;
                
                int px;
                if ( weight_r > 0 ) px = r * 255 / ( 255 ) << 8;
                else px = r << 16;

                raw_img[ j ] = px;
            }

            return no;
        }

    /**
     * Detects the chessboard in this camera's chessboard frames (4k + 2 + camNo inside the range),
     * claiming each frame through tryThisFrame so the parallel threads split the work. Each frame
     * is converted to equalized gray, corners are found and filtered, the board is detected,
     * refined and detected again. Its image points and board positions (z = 0) are added to the
     * shared lists under the semaphore, keeping Ino sorted.
     */
    public class CalibrationCameraWorker implements Runnable {

        Color color = (camNo == 0) ? (Color.red) : (Color.green);
        String calFileName = null;
        Semaphore sem = null;
        Thread tc = null;

        public CalibrationCameraWorker(String calFileName, Semaphore sem) {
            this.calFileName = calFileName;
            this.sem = sem;
            tc = new Thread(this);
            tc.start();
        }

        @Override
        public void run() {
            boolean frameOk;
            for (int imgNo = 0; imgNo < (NUMBER_OF_CALIBRATION_IMAGES / 4); imgNo++) {
                // On cancel the worker counts down m_cameraDoneSignal and returns.
                if (m_canceled) {
                    m_cameraDoneSignal.countDown();
                    return;
                }
                try {
                    int frameNo = imgNo * 4 + 2 + camNo;
                    String fileName = String.format("image%03d", frameNo);
                    File file = new File(dataDir + File.separator + fileName + ".raw");
                    if (!((camNo == 0)
                            ? ((frameNo >= CAM_0_CALIB_CHESSBOARD_RANGE[0]) && (frameNo <= CAM_0_CALIB_CHESSBOARD_RANGE[1]))
                            : ((frameNo >= CAM_1_CALIB_CHESSBOARD_RANGE[0]) && (frameNo <= CAM_1_CALIB_CHESSBOARD_RANGE[1])))) {
                        continue;
                    }
                    boolean tmpf = tryThisFrame(frameNo);
                    if (tmpf == false) {
                        continue;
                    }
                    lprintf("  Camera calibration: file '%s' ", file.getAbsolutePath());
                    frameOk = false;
                    BufferedImage m = null;
                    m = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                    if (m != null) {
                        height = m.getHeight();
                        width = m.getWidth();
                        BufferedImage m1 = bayerDemosaicAHD(m);
                        writeImage(true, "debayered", fileName, m1);
                        BufferedImage m2 = convertToGray(m1);
                        BufferedImage m3 = equalize(m2);
                        writeImage(true, "gray", fileName, m3);
                        // sharpness is measured on two fixed frames only
                        if ((frameNo == 198) || (frameNo == 199)) {
                            BufferedImage m7 = CornerDetector.findSharpEdges(CornerDetector.conv2UShort(m3));
                            writeImage(true, "sharpness", fileName, m7);
                            sharpnessValue = mean2D(m7);
                            lprintf(" cam %d sharpnessValue %f ", camNo, sharpnessValue);
                        }
                        LinkedList<Point2d> pl = (new CornerDetector()).findCorners(m3, 0.05, 1000);
                        BufferedImage m8 = markPoints(m3, pl, Color.RED, 1);
                        writeImage(true, "harris", fileName, m8);
                        LinkedList<Point2d> pl2 = new LinkedList<Point2d>();
                        for (Point2d p : pl) {
                            if (ChessBoardDetector.checkControlPoint(m3, (int) (p.x + 0.5), (int) (p.y + 0.5)) == true) {
                                pl2.add(p);
                            }
                        }
                        BufferedImage m9 = markPoints(m3, pl2, Color.RED, 1);
                        writeImage(true, "reducedCornerList", fileName, m9);
                        ChessBoardDetector cbd = new ChessBoardDetector();
                        LinkedList[] chb = cbd.findChessBoard(m3, pl2);
                        LinkedList chb3D = null;
                        if (chb != null) {
                            // The found corners are refined and the board is detected again from
                            // the refined points, so only a board found twice is accepted.
                            LinkedList<Point2d> np = CornerFinder.cornerFinder2(chb[0], m3, 3, 3, 1.0, 1.0);
                            long startTime = System.currentTimeMillis();
                            for (Point2d p : np) {
                                ChessBoardDetector.getAccurateControlPoint(m3, p, 3);
                            }
                            lprintf("\n7. getAccurateControlPoint took: " + (System.currentTimeMillis() - startTime) + " ms\n");
                            cbd = new ChessBoardDetector();
                            chb = cbd.findChessBoard(m3, np);
                        }
                        if (chb != null) {
                            BufferedImage m10 = markPoints(m3, chb[0], chb[1], Color.RED, 1);
                            writeImage(true, "chessboard", fileName, m10);
                            chb3D = new LinkedList<Point3d>();
                            for (Point2d p : (LinkedList<Point2d>) chb[1]) {
                                Point3d P = new Point3d(p.x, p.y, 0.0d);
                                chb3D.add(P);
                            }
// save data to global variables
                            try {
                                sem.acquire();
                            } catch (InterruptedException ex) {
                                lprintf("Semaphore acquire failed");
                            }
                            // Threads finish frames out of order, but poses must follow increasing
                            // frame numbers; a late frame is inserted before the first larger
                            // entry. With Ino [6, 14, 22] and frame 10, k = 2, giving Ino [6, 10,
                            // 14, 22] with its points inserted at list index 1.
                            if (lastOKImg >= frameNo) {
                                lprintf(" reordering ");
// fix idependent sorting of cameras
                                for (int k = 1; k <= acceptedImages; k++) {
                                    if (((int) Ino.gets(k)) > frameNo) {
                                        int[] tmpn = MAT.toIntArray(Ino);
                                        Ino = MAT.MAT();
                                        // The rebuilt list has one more entry than before: entries
                                        // before k - 1 are copied, the new frame takes position k
                                        // - 1, and the rest shift by one.
                                        for (int d = 0; d <= tmpn.length; d++) {
                                            if (d < k - 1) {
                                                Ino = MAT.MAT(Ino, MAT.MAT(Integer.valueOf(tmpn[d])));
                                            } else if (d > k - 1) {
                                                Ino = MAT.MAT(Ino, MAT.MAT(Integer.valueOf(tmpn[d - 1])));
                                            } else {
                                                Ino = MAT.MAT(Ino, MAT.MAT(Integer.valueOf(frameNo)));
                                            }
                                        }
                                        x.add(k - 1, chb[0]);
                                        X.add(k - 1, chb3D);
                                        break;
                                    }
                                }
                                lprintf("  -Camera calibration        Ino = %s", Ino.toString());
                            } else {
                                lprintf(" order ok ");
                                System.out.println("\nlastOKImg = " + lastOKImg + " imageNo = " + frameNo);
                                Ino = MAT.MAT(Ino, MAT.MAT(Integer.valueOf(frameNo)));
                                x.add(chb[0]);
                                X.add(chb3D);
                                lastOKImg = frameNo;
                            }
                            acceptedImages++;
                            sem.release();
                            frameOk = true;
                        }
                    } else {
                        // Inside this else branch m is null, so the return always happens here.
                        // The done latch is counted down before returning.
                        if ((m == null) || (m_canceled)) {
                            lprintf("  Camera calibration: file '%s' does not exist or calibration canceled!", file.getAbsolutePath());
                            m_cameraDoneSignal.countDown();
                            return;
                        }
                    }
                    ledProgress();
                    if (frameOk == true) {
                        lprintf("OK\n");
                    } else {
                        lprintf("Fail\n");
                    }
                } catch (Exception e) {
                    lprintf("\n" + e.toString());
                    e.printStackTrace(m_Log);
                }
            }
            m_cameraDoneSignal.countDown();
        }
    }

    /**
     * Collects 3D laser points from this camera's laser frames (4k + camNo) that lie inside the
     * laser range and between the first and last accepted chessboard frames. For each frame it
     * finds laser stripes lying on white squares, poses the camera for that frame, and intersects
     * the stripe rays with the board plane rotated to that frame, all in the camera coordinates of
     * the first accepted laser frame. Points and frame numbers go to the shared LP and Lno under
     * the semaphore.
     */
    public class CalibrationLaserWorker implements Runnable {

        Color color = (camNo == 0) ? (Color.red) : (Color.green);
        String calFileName = null;
        Semaphore sem = null;
        Thread tc = null;
        int laserThreshold = 20;
        Map<String, MAT> cal = null;
        double dtheta = 1.0d;
        MAT Pcor = null;
        MAT Ncor = null;
        double fcx;
        double fcy;
        double ccx;
        double ccy;

        public CalibrationLaserWorker(String laserFileName, Semaphore sem, int LaserThreshold, Map<String, MAT> Cal, double DTheta, MAT PCor,
                MAT NCor, double FCx, double FCy, double CCx, double CCy) {
            this.calFileName = laserFileName;
            this.sem = sem;
            this.laserThreshold = LaserThreshold;
            this.cal = Cal;
            this.dtheta = DTheta;
            this.Pcor = PCor;
            this.Ncor = NCor;
            this.fcx = FCx;
            this.fcy = FCy;
            this.ccx = CCx;
            this.ccy = CCy;
            tc = new Thread(this);
            tc.start();
        }

        @Override
        public void run() {
            boolean frameOk;
            Undistorter udst = new Undistorter(cal);
            for (int imgNo = 0; imgNo < (NUMBER_OF_CALIBRATION_IMAGES / 4); imgNo++) {
                try {
//frame numbering 
//0 4 8 12    % camera 0
//1 5 9 13 17   % camera 1
                    int frameNo = imgNo * 4 + camNo;
                    int nimg = MAT.iscalar(cal.get("n_ima"));
                    if ((frameNo < cal.get("Ino").gets(1)) || (frameNo > cal.get("Ino").gets(nimg))) {
                        continue;
                    }
                    String fileName = String.format("image%03d", frameNo);
                    File file = new File(dataDir + File.separator + fileName + ".raw");
                    if (!((camNo == 0)
                            ? ((frameNo >= CAM_0_CALIB_LASER_RANGE[0]) && (frameNo <= CAM_0_CALIB_LASER_RANGE[1]))
                            : ((frameNo >= CAM_1_CALIB_LASER_RANGE[0]) && (frameNo <= CAM_1_CALIB_LASER_RANGE[1])))) {
                        continue;
                    }
                    boolean tmpf = tryThisFrame(frameNo);
                    if (tmpf == false) {
                        continue;
                    }
                    frameOk = false;
                    lprintf("  Laser calibration: file '%s' ", file.getAbsolutePath());
                    BufferedImage m = null;
                    m = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                    height = m.getHeight();
                    width = m.getWidth();
                    // A canceled run also ends this worker here, through the return in the else
                    // branch, after counting down the done latch.
                    if ((m != null) && (!m_canceled)) {
                        m = bayerDemosaicAHD(m);
                        writeImage(true, "debayered", fileName, m);
                        BufferedImage undistorted = udst.undistortImage(m, 1);
                        writeImage(true, "undistorted", fileName, undistorted);

                        // Every laser frame also feeds the shared uniformity image, keeping the
                        // greener pixel at each position.
                        m_laserUniformityImg = maxGreenImage(m_laserUniformityImg, undistorted);

                        m = LaserDetector.segmentImage(undistorted, CALIB_LASER_COLOR_THRESHOLD, laserThreshold);
                        writeImage(true, "segmented", fileName, m);
                        m = LaserDetector.medianFilterImage(m, 3);
                        writeImage(true, "filtered", fileName, m);

                        MAT laserCenter = LaserDetector.findLaserCenter(m, LASER_MIN_YPOS[camNo], LASER_MAX_YPOS[camNo], LASER_MAX_WIDTH);
                        LaserDetector.markLaserCenter(laserCenter, undistorted);
                        writeImage(true, "laser", fileName, undistorted);

// check if laser points lay on laser plane
// use second chess board function instead  ?
                        int refIma = 1;
                        // Picks the first accepted chessboard frame after this one, or the last
                        // when none follows: with Ino [6, 10, 14], frame 12 uses entry 3 (frame
                        // 14) and is rotated back by dtheta × (12 - 14).
                        for (int rimg = 1; rimg <= nimg; rimg++) {
                            if (frameNo < cal.get("Ino").gets(rimg)) {
                                refIma = rimg;
                                break;
                            } else {
                                refIma = rimg;
                            }
                        }
                        lprintf("imageNo: %d, refIma: %d\n", frameNo, refIma);
                        MAT R1 = cal.get("Rc_" + refIma);
                        MAT T1 = cal.get("Tc_" + refIma);
                        double d = dtheta * (frameNo - cal.get("Ino").gets(refIma)); // correct absolute positioning
                        MAT[] RT = rotateCamera(R1, T1, Pcor, Ncor, d);
                        R1 = RT[0];
                        T1 = RT[1];
// homogeneous transform [R T; 0 0 0 1]
                        MAT RT2 = MAT.MAT(R1, T1);
                        MAT RT3 = MAT.MAT(RT2.get(Integer.valueOf(1), MAT.$), MAT.$, RT2.get(Integer.valueOf(2), MAT.$),
                                MAT.$, RT2.get(Integer.valueOf(3), MAT.$), MAT.$,
                                MAT.MAT(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(1)));
                        // The inverse maps camera coordinates to board coordinates for
                        // separateLaserPoints2. The third rotation column is the board normal in
                        // camera space and tvec a point on the board, so Nvec·X + pvec = 0 is the
                        // board plane as seen by the camera.
                        MAT RT3inv = MAT.inv(RT3);
                        MAT tvec = RT3.get(MAT.range(1, 3), 4);
                        MAT Nvec = RT3.get(MAT.range(1, 3), 3);
                        double pvec = -MAT.scalar(MAT.dot(Nvec, tvec));
                        LinkedList<Point2d> sl = separateLaserPoints2(laserCenter, RT3inv, pvec, Nvec, ccx, ccy, fcx, fcy, undistorted, undistorted);
                        writeImage(true, "points", fileName, undistorted);
                        if (sl.isEmpty() == false) {
                            try {
                                sem.acquire();
                            } catch (InterruptedException iex) {
                            }
                            // The first frame to get here, under the semaphore, fixes the
                            // reference pose and the board plane in that camera's coordinates;
                            // every later frame measures its angle from this frame.
                            if (T0 == null) {
                                R0 = cal.get("Rc_" + refIma);
                                T0 = cal.get("Tc_" + refIma);
                                double d0 = dtheta * (frameNo - cal.get("Ino").gets(refIma)); // correct absolute positioning
                                RT = rotateCamera(R0, T0, Pcor, Ncor, d0);
                                R0 = RT[0];
                                T0 = RT[1];
                                Pcor0 = CalibrationToolkit.toCamera(Pcor, R0, T0);
                                Ncor0 = CalibrationToolkit.toCamera(Ncor.plus(Pcor), R0, T0).minus(Pcor0);
                                firstImageNo = frameNo;
// laser plane Ng0,pg0 in the camera coordinates of the first accepted image
                                MAT PG1 = Ng.times(-pg);
                                MAT ngg = Ng.plus(PG1);
                                MAT PG2 = CalibrationToolkit.toCamera(PG1, R0, T0);
                                MAT PG3 = CalibrationToolkit.toCamera(ngg, R0, T0);
                                Ng0 = PG3.minus(PG2);
                                pg0 = -MAT.scalar(MAT.dot(Ng0, PG2));
                            }
                            sem.release();
// compute coordinates in camera 0 coordinates (observed from camera I0)
                            double dno = (frameNo - firstImageNo) * dtheta;
                            RT = rotateCamera(R0, T0, Pcor, Ncor, dno);
                            MAT Prot = rotateAboutAxisMAT(Pcor0, Ncor0, dno);
                            MAT PTG = Ng0.times(-pg0);
                            MAT PTGn = Ng0.plus(PTG);
                            MAT PG1 = transform(Prot, PTG);
                            MAT PG2 = transform(Prot, PTGn);
                            MAT Ng5 = PG2.minus(PG1);
                            double pg5 = -MAT.scalar(MAT.dot(Ng5, PG1));
                            try {
                                sem.acquire();
                            } catch (Exception ec) {
                            }
                            for (Point2d p : sl) {
                                // Pixels become normalized rays from the camera origin, and their
                                // hits on the rotated board plane become laser points.
                                double xc = (p.x - ccx) / fcx;
                                double yc = (p.y - ccy) / fcy;
                                MAT Q = MAT.MAT(Double.valueOf(xc), Double.valueOf(yc), Integer.valueOf(1)).transp();
                                MAT t0 = MAT.MAT(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0)).transp();
// plane parameteres for frameNo 
                                MAT exp2 = CalibrationToolkit.linePlaneIntersection(Q, t0, Ng5, pg5);
                                LP = MAT.MAT(LP, exp2);
                            }
                            Lno = MAT.MAT(Lno, MAT.MAT(Integer.valueOf(frameNo)));
                            sem.release();
                            frameOk = true;
                        }
                        laserProgress();
                        if (frameOk == true) {
                            lprintf("OK\n");
                        } else {
                            lprintf("Fail\n");
                        }
                    } else {
                        if ((m == null) || (m_canceled)) {
                            lprintf("  Laser calibration: ERROR: file '%s' NOT FOUND or calibration canceled", file.getAbsolutePath());
                            m_laserDoneSignal.countDown();
                            return;
                        }
                    }
                } catch (Exception e) {
                    lprintf("\n" + e.getLocalizedMessage());
                    e.printStackTrace();
                    e.printStackTrace(m_Log);
                }
            }
            m_laserDoneSignal.countDown();
        }
    }
	}

}
