package obrevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tallelio.MAT;

class ObreVexSurfaceTest
{
	/**
	 * Each raw frame is one byte per pixel, W * H = 360960 bytes, and FRAMES matches the frames
	 * count written to proface.txt.
	 */
	static final int W = 752, H = 480, FRAMES = 40;

	/**
	 * Both cameras sit 30 squares from the turntable axis, image columns along it, and the laser plane
	 * holds the axis at 30 degrees to the camera. A cylinder of radius 8 about the axis puts the laser
	 * line at row 240 + 500 * 4 / 23.07 in every frame, so the built surface lies on that cylinder.
	 */
	@Test
	void laserFramesGiveSurfaceOnScannedCylinder(@TempDir Path tmp) throws Exception
	{
		String take = writeScan(tmp);
		// The job has to end within the wait in buildSurface, or this fails before any output is
		// read.
		assertTrue(buildSurface(tmp, take).isFinished());

		File res = new File(take + "face-res");
		assertTrue(new File(res, "proface.pro").length() > 0);
		// Only vertices with a non-zero flag are counted and checked; the others are left
		// unchecked.
		int points = 0;
		try (Scanner scan = new Scanner(new File(res, "mesh-final.txt"))) {
			// Scanner reads numbers in the default locale, so under a locale with decimal commas
			// the mesh's decimal points would not parse.
			scan.useLocale(Locale.ROOT);
			int n = scan.nextInt();
			for (int i = 0; i < n; i++) {
				int flag = scan.nextInt();
				double x = scan.nextDouble(), y = scan.nextDouble(), z = scan.nextDouble();
				if (flag != 0) {
					points++;
					assertEquals(8, Math.hypot(x, y), 0.5, "radius of point " + i);
				}
			}
		}
		// A handful of stray points near radius 8 would pass the radius check alone, so a minimum
		// count is also required.
		assertTrue(points > 1000, points + " surface points");
	}

	/** A missing laser frame ends the job instead of leaving it waiting for the contour workers. */
	@Test
	void missingLaserFrameEndsTheJob(@TempDir Path tmp) throws Exception
	{
		String take = writeScan(tmp);
		// Frame 5 is not in the LED list, so this removes a laser frame.
		assertTrue(new File(take + "face-data", "image005.raw").delete());
		assertTrue(buildSurface(tmp, take).isFinished());
	}

	/** Writes the calibration of scanner scan1 and the frames of scan take1 under tmp; returns the scan's folder. */
	private static String writeScan(Path tmp) throws Exception
	{
		String root = tmp.toString() + File.separator;
		File cal = new File(root + "facecal" + File.separator + "scan1");
		File data = new File(root + "take1" + File.separator + "face-data");
		assertTrue(cal.mkdirs() && data.mkdirs());
		// The LED frames here must match the list in the frame loop below; used_textures is a
		// subset of them.
		Files.writeString(tmp.resolve("proface.txt"), "frames = " + FRAMES + "\nall_textures = 10,11,14,15,26,27,30,31\n"
				+ "used_textures = 27,30,11,14\n");

		Map<String, MAT> c = new HashMap<>();
		// The principal point 376, 240 is the centre of the 752 x 480 frame.
		c.put("fc", MAT.MAT(500, MAT.$, 500));
		c.put("cc", MAT.MAT(376, MAT.$, 240));
		c.put("kc", MAT.MAT(0, MAT.$, 0, MAT.$, 0, MAT.$, 0, MAT.$, 0));
		c.put("alpha_c", MAT.MAT(0.0));
		c.put("Rc_0", MAT.MAT(0, 0, -1, MAT.$, 1, 0, 0, MAT.$, 0, -1, 0));
		c.put("Tc_0", MAT.MAT(0, MAT.$, 0, MAT.$, 30));
		c.put("Pcor", MAT.MAT(0, MAT.$, 0, MAT.$, 0));
		c.put("Ncor", MAT.MAT(0, MAT.$, 0, MAT.$, 1));
		c.put("dtheta", MAT.MAT(0.03));
		c.put("Ino", MAT.MAT(20, MAT.$, 22));
		// The plane's normal has unit length: cos^2 30 + 0.5^2 = 0.75 + 0.25 = 1.
		c.put("lplane", MAT.MAT(0, MAT.$, Math.cos(Math.PI / 6), MAT.$, 0.5, MAT.$, -15));
		// Both cameras get the same calibration.
		MAT.save(ObreVex.calFileName(cal.getPath(), 0), c);
		MAT.save(ObreVex.calFileName(cal.getPath(), 1), c);

		// Bayer mosaic, green where x + y is odd: a green laser stripe on black, LED frames grey
		int row = (int) Math.round(240 + 500 * 4 / (30 - 8 * Math.cos(Math.PI / 6)));
		for (int n = 0; n < FRAMES; n++) {
			boolean led = List.of(10, 11, 14, 15, 26, 27, 30, 31).contains(n);
			byte[] raw = new byte[W * H];
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < W; x++) {
					// The stripe covers 7 rows (row - 3 to row + 3) and only green sites; 250 is
					// kept as its low 8 bits in the byte.
					raw[y * W + x] = (byte) (led ? 120 : (((x + y) & 1) == 1 && Math.abs(y - row) < 4 ? 250 : 0));
				}
			}
			try (FileOutputStream out = new FileOutputStream(new File(data, String.format("image%03d.raw", n)))) {
				out.write(raw);
			}
		}

		// Ends with a separator so take + "face-res" and take + "face-data" name folders inside
		// take1.
		return root + "take1" + File.separator;
	}

	/** Builds the surface of the scan from the calibration and waits up to two minutes for the job to end. */
	private static ObreVex buildSurface(Path tmp, String take) throws Exception
	{
		String root = tmp.toString() + File.separator;
		String cal = root + "facecal" + File.separator + "scan1" + File.separator;
		ObreVex vex = new ObreVex(0, false, take, root, "scan1", cal, false, 0, 0, true, 0, 0, 0, 0, false);
		// 600 polls of 200 ms give the two minutes.
		for (int i = 0; i < 600 && !vex.isFinished(); i++) {
			Thread.sleep(200);
		}
		return vex;
	}
}
