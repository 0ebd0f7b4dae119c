package drabero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedList;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import tallelio.MAT;

class CalibrationToolkitTest
{
	/**
	 * Focal lengths and principal point of the synthetic camera, in pixels.
	 */
	private static final double FX = 800, FY = 780, CX = 380, CY = 235;
	/**
	 * Radial k1, k2 and tangential p1, p2; the fifth term stays 0 and is not used by project.
	 */
	private static final double[] KC = { -0.2, 0.05, 0.001, -0.0005, 0 };

	/** Pixel of a camera-frame point by the pinhole model with radial and tangential distortion. */
	private static Point2d project(double X, double Y, double Z)
	{
		// Normalised image coordinates; r2 is their squared distance from the axis.
		double x = X / Z, y = Y / Z, r2 = x * x + y * y;
		double radial = 1 + KC[0] * r2 + KC[1] * r2 * r2;
		double xd = x * radial + 2 * KC[2] * x * y + KC[3] * (r2 + 2 * x * x);
		double yd = y * radial + KC[2] * (r2 + 2 * y * y) + 2 * KC[3] * x * y;
		// There is no skew term, so skew is 0.
		return new Point2d(FX * xd + CX, FY * yd + CY);
	}

	/** Views of a 9 x 6 chessboard (z = 0) from known poses give back the camera and the poses. */
	@Test
	void calibrationRecoversSyntheticCamera()
	{
		// Rotation vectors of the six views, turned into matrices by rodrigues.
		double[][] poses = { { 0.3, 0.1, 0.05 }, { -0.25, 0.2, -0.1 }, { 0.1, -0.35, 0.2 }, { -0.2, -0.2, 0 },
				{ 0.4, 0.3, 0.1 }, { 0.05, 0.4, -0.2 } };
		LinkedList<LinkedList<Point2d>> xs = new LinkedList<>();
		LinkedList<LinkedList<Point3d>> Xs = new LinkedList<>();
		MAT[] R = new MAT[poses.length];
		// Every view shares this translation, which puts the board 14 units in front of the
		// camera.
		MAT T = MAT.MAT(-4, -2.5, 14).transp();
		for (int v = 0; v < poses.length; v++) {
			R[v] = CalibrationToolkit.rodrigues(new MAT(poses[v]));
			LinkedList<Point2d> x = new LinkedList<>();
			LinkedList<Point3d> X = new LinkedList<>();
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 6; j++) {
					MAT Pc = CalibrationToolkit.toCamera(MAT.MAT(i, j, 0).transp(), R[v], T);
					// gets counts from 1, so 1, 2 and 3 are X, Y and Z.
					x.add(project(Pc.gets(1), Pc.gets(2), Pc.gets(3)));
					X.add(new Point3d(i, j, 0));
				}
			}
			xs.add(x);
			Xs.add(X);
		}

		Map<String, MAT> cal = CalibrationToolkit.calibrate(poses.length, xs, Xs, MAT.MAT(2, 6, 10, 14, 18, 22), 752, 480);

		assertEquals(FX, cal.get("fc").gets(1), 0.01);
		assertEquals(FY, cal.get("fc").gets(2), 0.01);
		assertEquals(CX, cal.get("cc").gets(1), 0.01);
		assertEquals(CY, cal.get("cc").gets(2), 0.01);
		for (int k = 0; k < 4; k++) {
			// Only the first four terms are compared, since the fifth is 0 in the model.
			assertEquals(KC[k], cal.get("kc").gets(k + 1), 1e-5);
		}
		assertTrue(cal.get("err").gets(1) < 1e-4);
		assertEquals(6, MAT.iscalar(cal.get("n_ima")));
		// Rc_3 counts from 1, so it is the third view, R[2]; the norm of the difference must be
		// near zero.
		assertEquals(1e-8, MAT.norm(cal.get("Rc_3").minus(R[2])), 1e-5);
		assertEquals(1e-8, MAT.norm(cal.get("Tc_3").minus(T)), 1e-4);
	}

	/** A view with only its four board corners, as few pairs as calibrate accepts, still calibrates. */
	@Test
	void calibrationTakesViewOfFourPoints()
	{
		double[][] poses = { { 0.3, 0.1, 0.05 }, { -0.25, 0.2, -0.1 }, { 0.1, -0.35, 0.2 }, { -0.2, -0.2, 0 } };
		LinkedList<LinkedList<Point2d>> xs = new LinkedList<>();
		LinkedList<LinkedList<Point3d>> Xs = new LinkedList<>();
		MAT T = MAT.MAT(-4, -2.5, 14).transp();
		for (int v = 0; v < poses.length; v++) {
			MAT R = CalibrationToolkit.rodrigues(new MAT(poses[v]));
			LinkedList<Point2d> x = new LinkedList<>();
			LinkedList<Point3d> X = new LinkedList<>();
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 6; j++) {
					// The last view keeps only i 0 or 8 and j 0 or 5, its four board corners.
					if (v < poses.length - 1 || (i % 8 == 0 && j % 5 == 0)) {
						MAT Pc = CalibrationToolkit.toCamera(MAT.MAT(i, j, 0).transp(), R, T);
						x.add(project(Pc.gets(1), Pc.gets(2), Pc.gets(3)));
						X.add(new Point3d(i, j, 0));
					}
				}
			}
			xs.add(x);
			Xs.add(X);
		}

		Map<String, MAT> cal = CalibrationToolkit.calibrate(poses.length, xs, Xs, null, 752, 480);

		assertEquals(FX, cal.get("fc").gets(1), 0.01);
		assertEquals(CY, cal.get("cc").gets(2), 0.01);
	}

	/** normalize_pixel inverts the lens model, skew included. */
	@Test
	void normalizePixelRemovesDistortion()
	{
		Point2d p = project(0.3, -0.2, 1);
		MAT alpha = MAT.MAT(0.0);
		MAT n = CalibrationToolkit.normalize_pixel(MAT.MAT(p.x, MAT.$, p.y), MAT.MAT(FX, MAT.$, FY), MAT.MAT(CX, MAT.$, CY),
				new MAT(KC).transp(), alpha);
		// Pixel p came from normalised (0.3, -0.2) at Z = 1, so undoing the lens must give those
		// values back.
		assertEquals(0.3, n.gets(1, 1), 1e-9);
		assertEquals(-0.2, n.gets(2, 1), 1e-9);
	}

	/** The circle through camera centres on a turntable gives its centre, radius and axis. */
	@Test
	void circleFitFindsCentreRadiusAndAxis()
	{
		// The axis has unit length (0.36 + 0.64 = 1) and is at right angles to u, so u, v and the
		// axis are orthonormal.
		MAT axis = MAT.MAT(0, 0.6, 0.8).transp();
		MAT u = MAT.MAT(1, 0, 0).transp(), v = MAT.cross(axis, u);
		MAT centre = MAT.MAT(2, -1, 5).transp();
		MAT pts = MAT.MAT();
		for (int i = 0; i < 7; i++) {
			// Seven angles from 0 to 1.8 rad cover only part of a circle of radius 4.
			double a = 0.3 * i;
			pts = MAT.MAT(pts, centre.plus(u.times(4 * Math.cos(a))).plus(v.times(4 * Math.sin(a))));
		}
		Object[] fit = CalibrationToolkit.circleFit3D(pts);
		assertEquals(0, MAT.norm(((MAT) fit[0]).minus(centre)), 1e-9);
		assertEquals(4, MAT.scalar(fit[1]), 1e-9);
		// The axis may come back with either sign.
		assertEquals(1, Math.abs(MAT.dots((MAT) fit[2], axis)), 1e-9);
	}

	/** A fitted plane in Hessian normal form cuts a line where the line meets the points' plane. */
	@Test
	void planeFitAndLineIntersection()
	{
		// points of z = 0.5 x - 0.25 y + 3
		MAT pts = MAT.MAT();
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				// The grid is 4 x 3 points, all on one plane.
				pts = MAT.MAT(pts, MAT.MAT(i, j, 0.5 * i - 0.25 * j + 3).transp());
			}
		}
		for (MAT plane : new MAT[] { CalibrationToolkit.planeFit(pts), CalibrationToolkit.planeFitZ(pts) }) {
			MAT h = CalibrationToolkit.toHessianNormalForm(plane);
			// Hessian normal form has a unit normal.
			assertEquals(1, MAT.norm(h.get(MAT.range(1, 3))), 1e-12);
			// The line passes through (1, 1, 0) and (1, 1, 1), so it meets the plane at z = 0.5 -
			// 0.25 + 3 = 3.25.
			MAT p = CalibrationToolkit.linePlaneIntersection(MAT.MAT(1, 1, 0).transp(), MAT.MAT(1, 1, 1).transp(),
					h.get(MAT.range(1, 3)), h.gets(4));
			assertEquals(3.25, p.gets(3), 1e-9);
		}
		// A line along x never meets a plane with normal (0, 0, 1) and offset -1, so no point
		// comes back.
		MAT parallel = CalibrationToolkit.linePlaneIntersection(MAT.MAT(0, 0, 0).transp(), MAT.MAT(1, 0, 0).transp(),
				MAT.MAT(0, 0, 1).transp(), -1);
		assertEquals(null, parallel);
	}
}
