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

public class ObreVex {

	static boolean DEBUG = true;
	static boolean OFF_SCREEN_HANG = true;

	static boolean CROP_LASER_IMAGES = false;

	static double PATTERN_SQUARE_SIZE = 9;

	private int TEXTURE_IMAGE_WIDTH = 752;
	private int TEXTURE_IMAGE_HEIGHT = 480;
	private int LASER_IMAGE_OFFSET_X = 0;
	private int LASER_IMAGE_OFFSET_Y = 0;

	private int LASER_IMAGE_WIDTH = 752;
	private int LASER_IMAGE_HEIGHT = 480;

	private int[] LASER_MIN_YPOS = { 0, 0 };
	/**
	 * This depends on LASER_IMAGE_HEIGHT being declared above, so the limits start as 479 for both
	 * cameras.
	 */
	private int[] LASER_MAX_YPOS = { LASER_IMAGE_HEIGHT - 1,
			LASER_IMAGE_HEIGHT - 1 };

	private static int[] CAM_0_CALIB_CHESSBOARD_RANGE = { 0, 415 };
	private static int[] CAM_1_CALIB_CHESSBOARD_RANGE = { 0, 415 };

	private static int[] CAM_0_CALIB_LASER_RANGE = { 184, 304 };
	private static int[] CAM_1_CALIB_LASER_RANGE = { 113, 233 };

	private static int[] CAM_0_CALIB_LASER_SAMPLES = { 208, 232, 256, 280 };
	private static int[] CAM_1_CALIB_LASER_SAMPLES = { 137, 161, 185, 209 };

	private int CALIB_IMAGE_WIDTH = 752;
	private int CALIB_IMAGE_HEIGHT = 480;

	private int FINAL_MESH_WIDTH = 100;
	private int FINAL_MESH_HEIGHT = 100;

	private int NUMBER_OF_CALIBRATION_IMAGES = 400;
	private int NUMBER_OF_FACE_IMAGES = 400;

	private int MEASUREMENT_LASER_COLOR_THRESHOLD = 255;
	private int MEASUREMENT_LASER_INTENSITY_THRESHOLD = 0;

	public int CALIB_LASER_COLOR_THRESHOLD = 235;
	private int CALIB_LASER_INTENSITY_THRESHOLD = 0;

	private int LASER_MAX_WIDTH = 20;
	private double[][] GRID_SAMPLE_POINTS_FOR_WB = { { 1.5 }, { 0.5 } };

	private int[] WHITE_BALANCE_IMAGE_NUMBERS = { 254, 43 };
	private int REMAP_OVER_SAMPLING_FACTOR = 16;

	private int[] TEXTURE_IMAGES_NUMEBRS = { 271, 298, 117, 144 };
	private static int[] ALL_TEXTURE_IMAGE_NUMBERS = { 116, 117, 144, 145, 270, 271, 298, 299 };

	private double TEXTURE_BLEND_PERCETANGE = 40.0;

	private boolean USE_TEXTURE_LEVELS_ADJUSTMENT = false;
	private double TEXTURE_GAMMA = 1.0;
	private double TEXTURE_TEMP = 1.0;
	private int TEXTURE_LEVEL_MIN = 0;
	private int TEXTURE_LEVEL_MAX = 255;

	private boolean USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = false;
	private double TEXTURE_LEVEL_MIN_PCT = .5;
	private double TEXTURE_LEVEL_MAX_PCT = 99.85;

	/**
	 * Clip limits are stored in pattern-square units. With 9-unit squares, -108 becomes -12 and
	 * 144 becomes 16.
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

	static private PrintStream m_Log;
	static private long m_StartTime;

	private String m_DebugDir;
	private String m_ResultDir;
	public static Debug3D m_Debugger;

	private String m_SerialNumber = "";

	private double m_CBVTOffsetTx = 0.0;

	private double m_CBVTOffsetTy = 0.0;

	private double m_CBVTOffsetTz = 0.0;
	private double m_CBVTOffsetRx = 0.0;
	private double m_CBVTOffsetRy = 0.0;
	private double m_CBVTOffsetRz = 0.0;

	private double m_ProMaxProFacePosX = 0.0;
	private double m_ProMaxProFacePosY = 0.0;
	private double m_ProMaxProFacePosZ = 0.0;
	private double m_ProMaxXrayPosX = 0.0;
	private double m_ProMaxXrayPosY = 0.0;
	private double m_ProMaxXrayPosZ = 0.0;
	private double m_ProMaxAngleError = 0.0;

	private boolean m_CenterLineFilter = false;

	private Vector3d m_ProMaxXVec = new Vector3d(1.0, 0.0, 0.0);
	private Vector3d m_ProMaxYVec = new Vector3d(0.0, 1.0, 0.0);
	private Vector3d m_ProMaxZVec = new Vector3d(0.0, 0.0, 1.0);

	/**
	 * Writes each message to both the log stream and stdout. m_Log must be set before the first
	 * call.
	 */
	static void lprintf(String format, Object... args) {
		m_Log.printf(format, args);
		System.out.printf(format, args);
	}

	private int m_Action = 0;
	private boolean m_normalDir = true;

	private double m_goodnessValue = 0.0;
	private Double[] m_pixelErrors_left = null;
	private Double[] m_pixelErrors_right = null;

	BufferedImage m_laserUniformityImg = null;

	static int once = 0;

	private CountDownLatch m_calibrationDoneSignal;
	private CountDownLatch m_contourDoneSignal;
	private boolean[] m_reservednumbers;
	private boolean m_skipCreateSurface;
	private boolean m_laserLessMode;

	public Debug3D Debug3D_2 = null;

	public static final int FACE_ACTION_NORMAL = 0;
	public static final int FACE_ACTION_CALIB = 1;
	public static final int FACE_ACTION_BOTH = 2;

	private boolean m_finished = false;
	private int m_CBCTMode = -1;

	public double getGoodnessValue() {
		return m_goodnessValue;
	}

	/**
	 * Layout is left[0], left[1], right[0], right[1]. The result stays null until both cameras'
	 * errors are set.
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

	private boolean m_canceled = false;

	public void cancel() {
		m_canceled  = true;    
	}

	public void setAngleError(double angleError) {
	    m_ProMaxAngleError = angleError;
    }

	private double m_progress = 0.0;

	public double getProgress() {
		return m_progress;
	}

	public void setProgress(double progress) {
		m_progress = progress;
	}

	public static final double LASER_TO_LED_PCT = 95;
	public static final double CHESSBOARD_CALIB_PCT = 50;

	private double laserTick = 0;
	private double ledTick = 0;

	/**
	 * Ticks may be added from several threads, so the increment is synchronized.
	 */
	private synchronized void laserProgress() {
		m_progress += laserTick;
	}

	private synchronized void ledProgress() {
		m_progress += ledTick;
	}

	private void calcProgressTicks() {
		// Laser images share 95% of the bar and LED texture images share the rest. 400 face images
		// give 0.2375 each, and 8 texture images give 0.625 each.
		laserTick = LASER_TO_LED_PCT / NUMBER_OF_FACE_IMAGES;
		ledTick = (100 - LASER_TO_LED_PCT) / ALL_TEXTURE_IMAGE_NUMBERS.length;
		m_progress = 0;
	}

	private void calcCalibProgressTicks() {
		// Both phases get 50%. With 400 calibration images, each laser or LED step adds 0.125.
		laserTick = CHESSBOARD_CALIB_PCT / NUMBER_OF_CALIBRATION_IMAGES;
		ledTick = (100.0 - CHESSBOARD_CALIB_PCT)
				/ NUMBER_OF_CALIBRATION_IMAGES;
		m_progress = 0;
	}

	/**
	 * Polls for up to about 30 seconds until the file exists and holds at least width*height
	 * bytes, one byte per grey pixel. An interrupt ends the wait early and the read is then
	 * attempted. After a timeout it logs and returns null rather than throwing, so callers must
	 * check for null.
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

		// cnt drops to 0 or below only when every wait ran out. A file that was ready on an early
		// check leaves cnt positive.
		if(cnt <= 0) {
			lprintf("Waiting For file timeout! File not found: "+file.getPath()+"\n");
			return null;
		}
		
		InputStream in = new FileInputStream(file);
		try {
			// A single read may return fewer bytes than asked for, so reading continues until the
			// whole raster is filled.
			for (int n = 0; n < dataBuffer.length;) {
				n += in.read(dataBuffer, n, dataBuffer.length - n);
			}
		} finally {
			in.close();
		}

		return result;
	}

	/**
	 * Reads the same one-byte-per-pixel raw layout as readRawImage, but widens each byte to a
	 * short in the 0..255 range and does not wait for the file.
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
			// The & 0xFF mask keeps bytes of 128 and above from turning negative. Byte 0xC8
			// becomes 200, not -56.
			array[i] = (short) (dataBuffer[i] & 0xFF);
		}

		return result;
	}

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
				// This path rounds with +.5 and the byte path below truncates, so the same colour
				// can differ by one grey level between the two source types.
				grayArray[n++] = (byte) (((sr + sg + sb) + 0) / 3.0 + .5);
			}
		} else {
			// three bytes per pixel
			byte[] inPixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			int m = inPixels.length;
			// The loop steps through three bytes per pixel: two i++ in the body plus the loop's
			// own i++. A plain average does not depend on channel order, so BGR and RGB layouts
			// give the same grey.
			for (int i = 0; i < m; i++) {
				double sr = (((inPixels[i++] & 0xff)));
				double sg = (((inPixels[i++] & 0xff)));
				double sb = (((inPixels[i] & 0xff)));
				grayArray[n++] = (byte) (((sr + sg + sb) + 0) / 3.0);
			}
		}
		return grayImage;
	}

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

		// Average intensity. Each pixel is then scaled by 127/average. With an average of 64, a
		// pixel of 64 becomes 127 and a pixel of 200 becomes 396, which is clamped to 255.
		average = m / n;
		int j = 0;
		i = 0;

		// scale so that the average maps to 127
		while (i < n) {
			int s = (pixels[i++] & 0xff);
			s = 127 * s / average;
			if (s > 255) {
				// This clamp is needed because bright pixels over twice the average exceed 255
				// after scaling.
				s = 255;
			}
			eqArray[j++] = (byte) s;
		}
		return img2;
	}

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

	public static BufferedImage applyContrastBrightness(BufferedImage image, int black, int add) {
		byte[] contrastTable = new byte[256];

		byte[] grayArray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

		BufferedImage grayImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		byte[] grayArray2 = ((DataBufferByte) grayImage.getRaster().getDataBuffer()).getData();

		int grayArrayLen = grayArray.length;
		// Linear stretch that maps input black to 0 and 255-black to 255. With black=20 the scale
		// is 255/215 ≈ 1.186, so 20→0, 128→128 and 235→255.
		double d0 = black - 0;
		double d255 = 255 - black - 0;
		// From black=128 upward the range would be empty or inverted. Widening it to one level
		// turns the mapping into a hard threshold at black with scale 255.
		if (d0 >= d255)
			d255 = d0 + 1;
		double scale = 255.0 / (d255 - d0);

		for (int i = 0; i < contrastTable.length; i++) {
			int t = (int) ((i - d0) * scale);
			if (t < 0)
				t = 0;
			else if (t > 255)
				t = 255;

			// Brightness is added after the stretch and clamped again, so a large add cannot wrap
			// around the byte range.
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

	private BufferedImage applyLevelsPct(BufferedImage image, double mini, double maxi) {
		int[] hist = new int[256];
		hist = calculate8bitHistogram(convertToGray(image), hist);
		int inMin = 1;
		// Pure-black pixels are removed from the histogram, so background and masked areas do not
		// shift the percentiles.
		hist[0] = 0;
		int inMax = 255;

		long sum = 0;
		for (int i = 0; i < hist.length; i++) {
			sum += hist[i];
		}

		long count = 0;
		// inMin is the first level at which the cumulative share reaches mini percent. With
		// mini=0.5, the darkest 0.5% of non-black pixels are clipped to 0.
		for (int i = 0; i < hist.length; i++) {
			count += hist[i];
			if (((double) count / (double) sum) >= (mini / 100.0)) {
				inMin = i;
				break;
			}
		}
		count = 0;
		// The count runs from the top. With maxi=99.85, the level that starts the brightest 0.15%
		// becomes inMax and everything above it saturates.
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

			// Here green is shifted up into the red position (bits 16..23) to compare it with
			// twice red on the same scale.
			if ((outPixels[i] & 0x00FF00) * (1 << 8) < 2 * (outPixels[i] & 0xFF0000)) {
				outPixels[i] = 0;
			}
		}

		return grayImage;
	}

	private BufferedImage maxInImage(BufferedImage image, BufferedImage laser) {
		int[] inPixelsImage = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		int[] inPixelsLaser = ((DataBufferInt) laser.getRaster().getDataBuffer()).getData();

		BufferedImage grayImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		int[] outPixels = ((DataBufferInt) grayImage.getRaster().getDataBuffer()).getData();

		for (int i = 0; i < inPixelsImage.length; i++) {
			// 0xFEFEFE in the laser image marks a laser pixel. Such pixels are painted pure green
			// over the image, and all others are copied unchanged.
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

	private String getDir(boolean isDebug, String subdir) {
		// Debug output is switched off globally by DEBUG. Callers treat a null directory as "write
		// nothing".
		if (isDebug && !DEBUG)
			return null;

		String dir = isDebug ? m_DebugDir : m_ResultDir;
		if (subdir != null)
			dir += "/" + subdir;
		File dirFile = new File(dir);

		// exists() is checked again after a failed mkdirs(), so a directory created at the same
		// moment by another thread or process is not reported as an error.
		if (!dirFile.exists() && !dirFile.mkdirs() && !dirFile.exists()) {
			throw new IllegalArgumentException("Failed to create directory '" + dirFile + "'");
		}

		return dir;
	}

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

	public void writeMesh(boolean isDebug, String subdir, String name, Point3d[] grid, int type) {
		String dir = getDir(isDebug, subdir);
		if (dir == null)
			return;
		try {
			File df = new File(dir + File.separator + name + ".txt");
			PrintWriter pw = new PrintWriter(df);
			// The file layout is the point count, then one line per point: a flag, then x y z. A
			// missing point is written as flag 0 with zeros, so indices stay aligned with the
			// grid.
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

}
