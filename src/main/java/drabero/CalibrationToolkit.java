package drabero;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import tallelio.MAT;

/**
 * Camera calibration and the geometry the scanner calibration builds on it.
 * <p>
 * The camera model is the pinhole camera with radial and tangential lens distortion: a point X of
 * the calibration frame is seen in the camera frame at Xc = Rc * X + Tc, its normalised image
 * point is (x, y) = (Xc1 / Xc3, Xc2 / Xc3), which the lens distorts to
 * <pre>
 *   xd = x * (1 + k1 r^2 + k2 r^4 + k3 r^6) + 2 p1 x y + p2 (r^2 + 2 x^2)
 *   yd = y * (1 + k1 r^2 + k2 r^4 + k3 r^6) + p1 (r^2 + 2 y^2) + 2 p2 x y
 * </pre>
 * with r^2 = x^2 + y^2 and kc = [k1 k2 p1 p2 k3], and the pixel is
 * u = fc1 * (xd + alpha_c * yd) + cc1, v = fc2 * yd + cc2.
 * <p>
 * A calibration is a map with the keys "fc", "cc" (2x1), "kc" (5x1), "alpha_c" (1x1), "err"
 * (2x1, standard deviation of the reprojection error in pixels), "n_ima", "Ino" (the image
 * numbers, passed through) and the pose "Rc_i" (3x3), "Tc_i" (3x1) of each view i = 1..n_ima.
 * Planes are 4x1 vectors [n; d] of the points X with n . X + d = 0.
 */
public class CalibrationToolkit {

	/** Iterations of the inverse lens model. */
	private static final int UNDISTORT_ITERATIONS = 20;

	/** Most iterations of the bundle adjustment of the calibration. */
	private static final int MAX_ITERATIONS = 100;

	/**
	 * Maps a point from the calibration frame into the camera frame.
	 *
	 * @param X point (3x1) in the calibration frame
	 * @param R rotation (3x3) of the camera pose
	 * @param T translation (3x1) of the camera pose
	 * @return R * X + T
	 */
	public static MAT toCamera(MAT X, MAT R, MAT T) {
		return R.times(X).plus(T);
	}

	/**
	 * Maps a point from the camera frame into the calibration frame; the inverse of
	 * {@link #toCamera(MAT, MAT, MAT)}.
	 *
	 * @param X point (3x1) in the camera frame
	 * @param R rotation (3x3) of the camera pose
	 * @param T translation (3x1) of the camera pose
	 * @return R' * (X - T)
	 */
	public static MAT toCalib(MAT X, MAT R, MAT T) {
		// R' inverts R because a rotation is orthonormal.
		return R.transp().times(X.minus(T));
	}

	/**
	 * Intersects the line through two points with the plane n . X + d = 0.
	 *
	 * @param a a point (3x1) of the line
	 * @param b another point (3x1) of the line
	 * @param n the plane normal (3x1)
	 * @param d the plane constant
	 * @return the intersection (3x1), or null when the line is parallel to the plane
	 */
	public static MAT linePlaneIntersection(MAT a, MAT b, MAT n, double d) {
		MAT dir = b.minus(a);
		double den = MAT.dots(n, dir);
		// Only an exact zero counts; a nearly parallel line gives a very distant point.
		if (den == 0) {
			return null;
		}
		// From n . (a + t dir) + d = 0. For a = (0,0,0), b = (0,0,1) and the plane z = 2 (n =
		// (0,0,1), d = -2): t = 2, the point (0,0,2).
		double t = -(MAT.dots(n, a) + d) / den;
		return a.plus(dir.times(t));
	}

	/**
	 * Rotation matrix of a rotation vector: the rotation by |om| radians about om / |om|.
	 *
	 * @param om rotation vector (3x1 or 1x3)
	 * @return the 3x3 rotation matrix
	 */
	public static MAT rodrigues(MAT om) {
		return toMAT(rotationMatrix(MAT.toDoubleArray(om)));
	}

	/**
	 * Fits a circle to points in space: a plane through the points, then a circle in that plane.
	 *
	 * @param points the points as columns (3xN, N &gt;= 3)
	 * @return the centre (3x1 MAT), the radius (1x1 MAT) and the unit normal of the circle's plane,
	 *         which is its axis (3x1 MAT)
	 */
	public static Object[] circleFit3D(MAT points) {
		// Rows x, y, z; one column per point.
		double[][] p = toArray(points);
		int n = p[0].length;
		double[] c = centroid(p);
		double[][] basis = planeBasis(p, c);
		double[] u = basis[0], v = basis[1], normal = basis[2];

		// Algebraic circle fit s^2 + t^2 + D s + E t + F = 0 in plane coordinates (s, t)
		double[][] ata = new double[3][3];
		double[] atb = new double[3];
		for (int i = 0; i < n; i++) {
			double[] q = { p[0][i] - c[0], p[1][i] - c[1], p[2][i] - c[2] };
			// In-plane coordinates about the centroid; the distance from the plane is dropped.
			double s = dot(u, q), t = dot(v, q);
			double[] row = { s, t, 1 };
			double rhs = -(s * s + t * t);
			for (int j = 0; j < 3; j++) {
				atb[j] += row[j] * rhs;
				for (int k = 0; k < 3; k++) {
					ata[j][k] += row[j] * row[k];
				}
			}
		}
		// Collinear points make this system singular.
		double[] def = solve(ata, atb);
		// The centre is (-D/2, -E/2) and r^2 = cs^2 + ct^2 - F. Points on the unit circle about
		// the centroid give D = E = 0, F = -1, so r = 1.
		double cs = -def[0] / 2, ct = -def[1] / 2;
		double radius = Math.sqrt(cs * cs + ct * ct - def[2]);
		double[] centre = new double[3];
		for (int j = 0; j < 3; j++) {
			// Back from plane coordinates to space.
			centre[j] = c[j] + cs * u[j] + ct * v[j];
		}
		return new Object[] { column(centre), MAT.MAT(radius), column(normal) };
	}

	/**
	 * Fits a plane to points by least squares of their distances to it.
	 *
	 * @param points the points as columns (3xN, N &gt;= 3)
	 * @return the plane [n; d] (4x1) with unit normal n
	 */
	public static MAT planeFit(MAT points) {
		double[][] p = toArray(points);
		double[] c = centroid(p);
		double[] normal = planeBasis(p, c)[2];
		// d = -n . c puts the centroid on the plane.
		return column(new double[] { normal[0], normal[1], normal[2], -dot(normal, c) });
	}

	/**
	 * Fits the plane z = a x + b y + c to points by least squares of their z deviations.
	 *
	 * @param points the points as columns (3xN, N &gt;= 3)
	 * @return the plane [a; b; -1; c] (4x1)
	 */
	public static MAT planeFitZ(MAT points) {
		double[][] p = toArray(points);
		double[][] ata = new double[3][3];
		double[] atb = new double[3];
		for (int i = 0; i < p[0].length; i++) {
			// Planes parallel to the z axis make this system singular.
			double[] row = { p[0][i], p[1][i], 1 };
			for (int j = 0; j < 3; j++) {
				atb[j] += row[j] * p[2][i];
				for (int k = 0; k < 3; k++) {
					ata[j][k] += row[j] * row[k];
				}
			}
		}
		double[] abc = solve(ata, atb);
		// a x + b y - z + c = 0, the [n; d] form with a normal that is not unit length.
		return column(new double[] { abc[0], abc[1], -1, abc[2] });
	}

	/**
	 * Scales a plane [n; d] so that its normal has unit length; d is then the signed distance of
	 * the origin from the plane.
	 *
	 * @param plane the plane (4x1)
	 * @return the plane in Hessian normal form (4x1)
	 */
	public static MAT toHessianNormalForm(MAT plane) {
		double[] p = MAT.toDoubleArray(plane);
		// A zero normal gives NaN.
		double len = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
		return column(new double[] { p[0] / len, p[1] / len, p[2] / len, p[3] / len });
	}

	/**
	 * Turns pixels into normalised image points with the lens distortion removed.
	 *
	 * @param x_kk the pixels as columns (2xN)
	 * @param fc focal lengths (2x1)
	 * @param cc principal point (2x1)
	 * @param kc distortion [k1 k2 p1 p2 k3] (5x1)
	 * @param alpha_c skew (1x1)
	 * @return the normalised points (2xN)
	 */
	public static MAT normalize_pixel(MAT x_kk, MAT fc, MAT cc, MAT kc, MAT alpha_c) {
		double[][] px = toArray(x_kk);
		double[] f = MAT.toDoubleArray(fc), c = MAT.toDoubleArray(cc), k = distortion(kc);
		double alpha = MAT.scalar(alpha_c);
		int n = px[0].length;
		double[][] out = new double[2][n];
		double[] xy = new double[2];
		for (int i = 0; i < n; i++) {
			// yd comes first because xd removes the skew term alpha * yd of u.
			double yd = (px[1][i] - c[1]) / f[1];
			double xd = (px[0][i] - c[0]) / f[0] - alpha * yd;
			undistortNormalized(xd, yd, k, xy);
			out[0][i] = xy[0];
			out[1][i] = xy[1];
		}
		return toMAT(out);
	}

	/**
	 * Calibrates a camera from views of a planar target: intrinsic parameters and the pose of each
	 * view. The principal point starts at the image centre, the focal lengths from the homographies
	 * of the views, and all parameters are then refined together by Levenberg-Marquardt on the
	 * reprojection error. Skew and k3 stay zero.
	 *
	 * @param n_ima number of views
	 * @param x the detected pixels of each view
	 * @param X the target points of each view, in the same order, all in one plane
	 * @param Ino the image numbers of the views, stored as they are
	 * @param width image width in pixels
	 * @param height image height in pixels
	 * @return the calibration (see the class comment)
	 */
	public static Map<String, MAT> calibrate(int n_ima, List<? extends List<Point2d>> x, List<? extends List<Point3d>> X, MAT Ino,
			int width, int height) {
		if (n_ima < 1) {
			throw new IllegalArgumentException("No views to calibrate from");
		}
		double[][][] img = new double[n_ima][][];
		double[][][] obj = new double[n_ima][][];
		for (int i = 0; i < n_ima; i++) {
			List<Point2d> xi = x.get(i);
			List<Point3d> Xi = X.get(i);
			// A homography has 8 unknowns and each pair gives 2 equations, so 4 pairs is the
			// least.
			if (xi.size() != Xi.size() || xi.size() < 4) {
				throw new IllegalArgumentException("View " + (i + 1) + " needs at least 4 pixel/point pairs");
			}
			img[i] = new double[xi.size()][];
			obj[i] = new double[xi.size()][];
			for (int j = 0; j < xi.size(); j++) {
				img[i][j] = new double[] { xi.get(j).x, xi.get(j).y };
				obj[i][j] = new double[] { Xi.get(j).x, Xi.get(j).y, Xi.get(j).z };
			}
		}

		// Intrinsic start: principal point at the image centre, focal lengths from the views'
		// homographies (orthonormal rotation columns), no distortion
		double cx = (width - 1) / 2.0, cy = (height - 1) / 2.0;
		double[][][] planeFrames = new double[n_ima][][];
		double[][][] homographies = new double[n_ima][][];
		for (int i = 0; i < n_ima; i++) {
			// The target may lie in any plane; its points are first put in 2D coordinates of that
			// plane.
			planeFrames[i] = planeFrame(obj[i]);
			homographies[i] = homography(planeCoords(obj[i], planeFrames[i]), img[i], cx, cy);
		}
		// The larger image side serves when the views do not determine the focal lengths.
		double[] f = initialFocalLengths(homographies, Math.max(width, height));

		// params: fx fy cx cy k1 k2 p1 p2, then om (3) and T (3) of each view
		double[] params = new double[NI + 6 * n_ima];
		params[0] = f[0];
		params[1] = f[1];
		params[2] = cx;
		params[3] = cy;
		for (int i = 0; i < n_ima; i++) {
			double[] pose = initialPose(homographies[i], planeFrames[i], f);
			System.arraycopy(pose, 0, params, NI + 6 * i, 6);
		}

		// Overwrites params with the refined values.
		refine(params, img, obj);

		Map<String, MAT> result = new HashMap<String, MAT>();
		result.put("fc", column(new double[] { params[0], params[1] }));
		result.put("cc", column(new double[] { params[2], params[3] }));
		result.put("kc", column(new double[] { params[4], params[5], params[6], params[7], 0 }));
		result.put("alpha_c", MAT.MAT(0.0));
		result.put("n_ima", MAT.MAT(n_ima));
		if (Ino != null) {
			result.put("Ino", Ino);
		}
		double[] sum = new double[2], sum2 = new double[2];
		int count = 0;
		for (int i = 0; i < n_ima; i++) {
			double[] pose = new double[6];
			System.arraycopy(params, NI + 6 * i, pose, 0, 6);
			result.put("Rc_" + (i + 1), toMAT(rotationMatrix(pose)));
			result.put("Tc_" + (i + 1), column(new double[] { pose[3], pose[4], pose[5] }));
			double[] r = residuals(params, i, img[i], obj[i]);
			for (int j = 0; j < r.length; j++) {
				// Residuals alternate u, v, so j % 2 picks the axis.
				sum[j % 2] += r[j];
				sum2[j % 2] += r[j] * r[j];
			}
			count += r.length / 2;
		}
		double[] err = new double[2];
		for (int j = 0; j < 2; j++) {
			// Sample standard deviation from sums: var = (sum r^2 - (sum r)^2 / n) / (n - 1).
			// Residuals 1 and -1 give var 2, err 1.414. max keeps rounding from going below zero.
			err[j] = count > 1 ? Math.sqrt(Math.max(0, (sum2[j] - sum[j] * sum[j] / count) / (count - 1))) : 0;
		}
		result.put("err", column(err));
		return result;
	}

	/** Number of estimated intrinsic parameters: fx fy cx cy k1 k2 p1 p2. */
	private static final int NI = 8;

	/**
	 * Levenberg-Marquardt on the reprojection error of all views, solved through the Schur
	 * complement of the per-view pose blocks.
	 */
	private static void refine(double[] params, double[][][] img, double[][][] obj) {
		int n = img.length;
		double cost = totalCost(params, img, obj);
		// The damping is carried across iterations.
		double lambda = 1e-3;
		for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
			// Views share only the intrinsics, so J'J is U for intrinsics, V_i for each pose and
			// W_i for their coupling; poses of different views are not coupled.
			double[][] U = new double[NI][NI];
			double[] ga = new double[NI];
			double[][][] V = new double[n][][];
			double[][][] W = new double[n][][];
			double[][] gv = new double[n][];
			for (int i = 0; i < n; i++) {
				double[] r = residuals(params, i, img[i], obj[i]);
				double[][] J = jacobian(params, i, img[i], obj[i]);
				V[i] = new double[6][6];
				W[i] = new double[NI][6];
				gv[i] = new double[6];
				for (int m = 0; m < r.length; m++) {
					double[] row = J[m];
					for (int a = 0; a < NI; a++) {
						// ga is -J'r.
						ga[a] -= row[a] * r[m];
						for (int b = 0; b < NI; b++) {
							U[a][b] += row[a] * row[b];
						}
						for (int b = 0; b < 6; b++) {
							W[i][a][b] += row[a] * row[NI + b];
						}
					}
					for (int a = 0; a < 6; a++) {
						gv[i][a] -= row[NI + a] * r[m];
						for (int b = 0; b < 6; b++) {
							V[i][a][b] += row[NI + a] * row[NI + b];
						}
					}
				}
			}

			boolean improved = false;
			// Damping rises tenfold until the cost drops; at 1e12 the search ends.
			while (!improved && lambda < 1e12) {
				double[] step = dampedStep(U, ga, V, W, gv, lambda);
				// A clone, so a rejected step leaves params unchanged.
				double[] trial = params.clone();
				double stepNorm = 0, paramNorm = 0;
				for (int k = 0; k < trial.length; k++) {
					trial[k] += step[k];
					stepNorm += step[k] * step[k];
					paramNorm += params[k] * params[k];
				}
				double trialCost = totalCost(trial, img, obj);
				if (trialCost < cost) {
					System.arraycopy(trial, 0, params, 0, params.length);
					// Stops on a relative cost drop of at most 1e-12, or a step no longer than
					// 1e-12 times the parameters (squared norms, hence 1e-24).
					boolean converged = (cost - trialCost) <= 1e-12 * cost || stepNorm <= 1e-24 * paramNorm;
					cost = trialCost;
					// Not below 1e-12.
					lambda = Math.max(lambda / 10, 1e-12);
					improved = true;
					if (converged) {
						return;
					}
				} else {
					lambda *= 10;
				}
			}
			// No damping lowered the cost: params keep the best values found.
			if (!improved) {
				return;
			}
		}
	}

	/** Solves (J'J + lambda diag(J'J)) step = -J'r through the Schur complement of the pose blocks. */
	private static double[] dampedStep(double[][] U, double[] ga, double[][][] V, double[][][] W, double[][] gv, double lambda) {
		int n = V.length;
		double[][] S = new double[NI][NI];
		double[] rhs = ga.clone();
		for (int a = 0; a < NI; a++) {
			System.arraycopy(U[a], 0, S[a], 0, NI);
			// Damping scaled by the diagonal, so parameters of different units are damped alike.
			S[a][a] += lambda * U[a][a];
		}
		double[][][] Vd = new double[n][6][6];
		double[][][] VinvWt = new double[n][][];
		double[][] Vinvg = new double[n][];
		for (int i = 0; i < n; i++) {
			for (int a = 0; a < 6; a++) {
				System.arraycopy(V[i][a], 0, Vd[i][a], 0, 6);
				Vd[i][a][a] += lambda * V[i][a][a];
			}
			double[][] Wt = new double[6][NI];
			for (int a = 0; a < NI; a++) {
				for (int b = 0; b < 6; b++) {
					Wt[b][a] = W[i][a][b];
				}
			}
			VinvWt[i] = new double[6][NI];
			for (int a = 0; a < NI; a++) {
				double[] colA = new double[6];
				for (int b = 0; b < 6; b++) {
					colA[b] = Wt[b][a];
				}
				// V_i^-1 W_i', one column per intrinsic parameter.
				double[] sol = solve(Vd[i], colA);
				for (int b = 0; b < 6; b++) {
					VinvWt[i][b][a] = sol[b];
				}
			}
			Vinvg[i] = solve(Vd[i], gv[i]);
			for (int a = 0; a < NI; a++) {
				for (int b = 0; b < NI; b++) {
					for (int c = 0; c < 6; c++) {
						// S = U - sum W_i V_i^-1 W_i' and rhs = ga - sum W_i V_i^-1 gv_i.
						S[a][b] -= W[i][a][c] * VinvWt[i][c][b];
					}
				}
				for (int c = 0; c < 6; c++) {
					rhs[a] -= W[i][a][c] * Vinvg[i][c];
				}
			}
		}
		// Only an 8x8 system, however many views.
		double[] da = solve(S, rhs);
		double[] step = new double[NI + 6 * n];
		System.arraycopy(da, 0, step, 0, NI);
		for (int i = 0; i < n; i++) {
			for (int b = 0; b < 6; b++) {
				double v = Vinvg[i][b];
				for (int a = 0; a < NI; a++) {
					// Each pose step is V_i^-1 (gv_i - W_i' da).
					v -= VinvWt[i][b][a] * da[a];
				}
				step[NI + 6 * i + b] = v;
			}
		}
		return step;
	}

	private static double totalCost(double[] params, double[][][] img, double[][][] obj) {
		double cost = 0;
		for (int i = 0; i < img.length; i++) {
			for (double r : residuals(params, i, img[i], obj[i])) {
				cost += r * r;
			}
		}
		return cost;
	}

	/** Projected minus detected pixels of view i, interleaved u, v. */
	private static double[] residuals(double[] params, int view, double[][] img, double[][] obj) {
		double[] pose = new double[6];
		System.arraycopy(params, NI + 6 * view, pose, 0, 6);
		double[] intr = new double[NI];
		System.arraycopy(params, 0, intr, 0, NI);
		return residuals(intr, pose, img, obj);
	}

	private static double[] residuals(double[] intr, double[] pose, double[][] img, double[][] obj) {
		double[][] R = rotationMatrix(pose);
		// k3 is fixed at zero.
		double[] k = { intr[4], intr[5], intr[6], intr[7], 0 };
		double[] r = new double[2 * img.length];
		double[] d = new double[2];
		for (int j = 0; j < img.length; j++) {
			double[] P = obj[j];
			double X = R[0][0] * P[0] + R[0][1] * P[1] + R[0][2] * P[2] + pose[3];
			double Y = R[1][0] * P[0] + R[1][1] * P[1] + R[1][2] * P[2] + pose[4];
			double Z = R[2][0] * P[0] + R[2][1] * P[1] + R[2][2] * P[2] + pose[5];
			// Division by Z, the depth in the camera frame.
			distortNormalized(X / Z, Y / Z, k, d);
			// No skew term: alpha_c stays zero.
			r[2 * j] = intr[0] * d[0] + intr[2] - img[j][0];
			r[2 * j + 1] = intr[1] * d[1] + intr[3] - img[j][1];
		}
		return r;
	}

	/** Jacobian of the residuals of view i by the 8 intrinsic and its 6 pose parameters (central differences). */
	private static double[][] jacobian(double[] params, int view, double[][] img, double[][] obj) {
		double[] intr = new double[NI];
		System.arraycopy(params, 0, intr, 0, NI);
		double[] pose = new double[6];
		System.arraycopy(params, NI + 6 * view, pose, 0, 6);
		double[][] J = new double[2 * img.length][NI + 6];
		for (int k = 0; k < NI + 6; k++) {
			// target is intr or pose itself, so the change reaches the residuals call below.
			double[] target = k < NI ? intr : pose;
			int idx = k < NI ? k : k - NI;
			double old = target[idx];
			// Step relative to the value, at least 1e-6: fx = 800 gives 8e-4.
			double h = 1e-6 * Math.max(1.0, Math.abs(old));
			target[idx] = old + h;
			double[] plus = residuals(intr, pose, img, obj);
			target[idx] = old - h;
			double[] minus = residuals(intr, pose, img, obj);
			// Restored before the next parameter.
			target[idx] = old;
			for (int m = 0; m < plus.length; m++) {
				J[m][k] = (plus[m] - minus[m]) / (2 * h);
			}
		}
		return J;
	}

	/**
	 * Focal lengths from the homographies of the views (pixels relative to the principal point):
	 * the first two rotation columns are orthogonal and of equal length. Falls back to one focal
	 * length for both axes, and to the given size when the views do not determine it.
	 */
	private static double[] initialFocalLengths(double[][][] H, double fallback) {
		double[][] ata = new double[2][2];
		double[] atb = new double[2];
		double one = 0, oneRhs = 0;
		for (double[][] hv : H) {
			// Each view's homography has its own arbitrary scale; equal weights need equal norms
			double norm = 0;
			for (double[] row : hv) {
				// Squared Frobenius norm of the homography.
				norm += row[0] * row[0] + row[1] * row[1] + row[2] * row[2];
			}
			double[][] h = new double[3][3];
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					h[r][c] = hv[r][c] / Math.sqrt(norm);
				}
			}
			// With a = 1/fx^2 and b = 1/fy^2, orthogonal columns give a h00 h01 + b h10 h11 + h20
			// h21 = 0 and equal lengths the second row; the last entry is the right-hand side.
			double[][] rows = {
					{ h[0][0] * h[0][1], h[1][0] * h[1][1], -h[2][0] * h[2][1] },
					{ h[0][0] * h[0][0] - h[0][1] * h[0][1], h[1][0] * h[1][0] - h[1][1] * h[1][1], -(h[2][0] * h[2][0] - h[2][1] * h[2][1]) } };
			for (double[] row : rows) {
				for (int a = 0; a < 2; a++) {
					atb[a] += row[a] * row[2];
					for (int b = 0; b < 2; b++) {
						ata[a][b] += row[a] * row[b];
					}
				}
				// One focal length for both axes: a = b.
				double s = row[0] + row[1];
				one += s * s;
				oneRhs += s * row[2];
			}
		}
		double det = ata[0][0] * ata[1][1] - ata[0][1] * ata[1][0];
		if (det != 0) {
			double a = (atb[0] * ata[1][1] - atb[1] * ata[0][1]) / det;
			double b = (ata[0][0] * atb[1] - ata[1][0] * atb[0]) / det;
			// a and b stand for 1/f^2, so they must be positive.
			if (a > 0 && b > 0) {
				// a = 1/640000 gives f = 800.
				return new double[] { 1 / Math.sqrt(a), 1 / Math.sqrt(b) };
			}
		}
		if (one > 0 && oneRhs / one > 0) {
			double f = 1 / Math.sqrt(oneRhs / one);
			return new double[] { f, f };
		}
		return new double[] { fallback, fallback };
	}

	/** Pose [om; T] of a view from its homography, composed with the frame of the target's plane. */
	private static double[] initialPose(double[][] H, double[][] planeFrame, double[] f) {
		double[][] h = new double[3][3];
		for (int c = 0; c < 3; c++) {
			// K^-1 H; the homography is already relative to the principal point.
			h[0][c] = H[0][c] / f[0];
			h[1][c] = H[1][c] / f[1];
			h[2][c] = H[2][c];
		}
		double n1 = Math.sqrt(h[0][0] * h[0][0] + h[1][0] * h[1][0] + h[2][0] * h[2][0]);
		double n2 = Math.sqrt(h[0][1] * h[0][1] + h[1][1] * h[1][1] + h[2][1] * h[2][1]);
		// Scale so r1 and r2 have about unit length.
		double scale = 2 / (n1 + n2);
		// The target lies in front of the camera
		if (h[2][2] < 0) {
			scale = -scale;
		}
		double[] r1 = new double[3], r2 = new double[3], T = new double[3];
		for (int j = 0; j < 3; j++) {
			r1[j] = h[j][0] * scale;
			r2[j] = h[j][1] * scale;
			T[j] = h[j][2] * scale;
		}
		double[] r3 = cross(r1, r2);
		double[][] Rapprox = { { r1[0], r2[0], r3[0] }, { r1[1], r2[1], r3[1] }, { r1[2], r2[2], r3[2] } };
		SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(Rapprox));
		// U V' is the orthonormal matrix nearest to Rapprox.
		double[][] R = svd.getU().multiply(svd.getVT()).getData();

		// X in the plane frame is Rp (X - c), so Xc = R Rp X + (T - R Rp c)
		double[][] Rp = { planeFrame[0], planeFrame[1], planeFrame[2] };
		double[] c = planeFrame[3];
		double[][] Rc = multiply(R, Rp);
		double[] om = rotationVector(Rc);
		double[] Tc = new double[3];
		for (int j = 0; j < 3; j++) {
			// Tc = T - Rc c.
			Tc[j] = T[j] - (Rc[j][0] * c[0] + Rc[j][1] * c[1] + Rc[j][2] * c[2]);
		}
		return new double[] { om[0], om[1], om[2], Tc[0], Tc[1], Tc[2] };
	}

	/** Rows u, v, normal (a right-handed frame of the points' plane) and the centroid. */
	private static double[][] planeFrame(double[][] obj) {
		double[][] p = new double[3][obj.length];
		for (int j = 0; j < obj.length; j++) {
			for (int k = 0; k < 3; k++) {
				p[k][j] = obj[j][k];
			}
		}
		double[] c = centroid(p);
		double[][] b = planeBasis(p, c);
		// Rows 0 to 2 form the rotation Rp into the plane frame; row 3 is its origin.
		return new double[][] { b[0], b[1], b[2], c };
	}

	private static double[][] planeCoords(double[][] obj, double[][] frame) {
		double[][] q = new double[obj.length][2];
		for (int j = 0; j < obj.length; j++) {
			double[] d = { obj[j][0] - frame[3][0], obj[j][1] - frame[3][1], obj[j][2] - frame[3][2] };
			// The normal coordinate is dropped as the points are planar.
			q[j][0] = dot(frame[0], d);
			q[j][1] = dot(frame[1], d);
		}
		return q;
	}

	/** Homography from plane points to pixels relative to (cx, cy), by the normalised direct linear transform. */
	private static double[][] homography(double[][] from, double[][] to, double cx, double cy) {
		int n = from.length;
		double[][] shifted = new double[n][];
		for (int j = 0; j < n; j++) {
			// Relative to the principal point, as initialFocalLengths and initialPose expect.
			shifted[j] = new double[] { to[j][0] - cx, to[j][1] - cy };
		}
		// Normalising both point sets keeps the linear system well conditioned.
		double[][] Nf = normalisation(from), Nt = normalisation(shifted);
		// A zero row keeps A at least square, so V has the ninth column of the null space
		double[][] A = new double[Math.max(2 * n, 9)][9];
		for (int j = 0; j < n; j++) {
			double x = Nf[0][0] * from[j][0] + Nf[0][2], y = Nf[1][1] * from[j][1] + Nf[1][2];
			double u = Nt[0][0] * shifted[j][0] + Nt[0][2], v = Nt[1][1] * shifted[j][1] + Nt[1][2];
			// Two equations of u = (h0 x + h1 y + h2) / (h6 x + h7 y + h8) and likewise v.
			A[2 * j] = new double[] { x, y, 1, 0, 0, 0, -u * x, -u * y, -u };
			A[2 * j + 1] = new double[] { 0, 0, 0, x, y, 1, -v * x, -v * y, -v };
		}
		SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(A, false));
		// Commons Math orders singular values descending, so column 8 minimises |A h| for |h| = 1.
		double[] h = svd.getV().getColumn(8);
		double[][] Hn = { { h[0], h[1], h[2] }, { h[3], h[4], h[5] }, { h[6], h[7], h[8] } };
		// H = Nt^-1 Hn Nf
		double[][] NtInv = { { 1 / Nt[0][0], 0, -Nt[0][2] / Nt[0][0] }, { 0, 1 / Nt[1][1], -Nt[1][2] / Nt[1][1] }, { 0, 0, 1 } };
		return multiply(multiply(NtInv, Hn), Nf);
	}

	/** Similarity moving the points' centroid to the origin and their mean distance to sqrt(2). */
	private static double[][] normalisation(double[][] pts) {
		double mx = 0, my = 0;
		for (double[] p : pts) {
			mx += p[0];
			my += p[1];
		}
		mx /= pts.length;
		my /= pts.length;
		double dist = 0;
		for (double[] p : pts) {
			dist += Math.hypot(p[0] - mx, p[1] - my);
		}
		dist /= pts.length;
		// Coincident points keep scale 1.
		double s = dist > 0 ? Math.sqrt(2) / dist : 1;
		return new double[][] { { s, 0, -s * mx }, { 0, s, -s * my }, { 0, 0, 1 } };
	}

	/**
	 * Applies the lens distortion to a normalised image point.
	 *
	 * @param x normalised x
	 * @param y normalised y
	 * @param kc distortion [k1 k2 p1 p2 k3]
	 * @param out receives the distorted x and y
	 */
	static void distortNormalized(double x, double y, double[] kc, double[] out) {
		double r2 = x * x + y * y;
		double radial = 1 + kc[0] * r2 + kc[1] * r2 * r2 + kc[4] * r2 * r2 * r2;
		out[0] = x * radial + 2 * kc[2] * x * y + kc[3] * (r2 + 2 * x * x);
		out[1] = y * radial + kc[2] * (r2 + 2 * y * y) + 2 * kc[3] * x * y;
	}

	/** Inverts {@link #distortNormalized} by fixed-point iteration. */
	static void undistortNormalized(double xd, double yd, double[] kc, double[] out) {
		// Starts at the distorted point.
		double x = xd, y = yd;
		for (int i = 0; i < UNDISTORT_ITERATIONS; i++) {
			double r2 = x * x + y * y;
			double radial = 1 + kc[0] * r2 + kc[1] * r2 * r2 + kc[4] * r2 * r2 * r2;
			double dx = 2 * kc[2] * x * y + kc[3] * (r2 + 2 * x * x);
			double dy = kc[2] * (r2 + 2 * y * y) + 2 * kc[3] * x * y;
			// Fixed point x = (xd - tangential(x, y)) / radial(x, y).
			x = (xd - dx) / radial;
			y = (yd - dy) / radial;
		}
		out[0] = x;
		out[1] = y;
	}

	/** The distortion vector as 5 values; a 4-value vector has no k3. */
	static double[] distortion(MAT kc) {
		double[] k = MAT.toDoubleArray(kc);
		double[] k5 = new double[5];
		// Longer vectors are cut to 5 and shorter ones padded with zeros: 4 values give k3 = 0.
		System.arraycopy(k, 0, k5, 0, Math.min(5, k.length));
		return k5;
	}

	/** Rotation matrix of the rotation vector in v[0..2]. */
	private static double[][] rotationMatrix(double[] v) {
		double theta = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		// Near zero angle the first-order I + [v]x avoids dividing by theta.
		if (theta < 1e-12) {
			return new double[][] { { 1, -v[2], v[1] }, { v[2], 1, -v[0] }, { -v[1], v[0], 1 } };
		}
		double kx = v[0] / theta, ky = v[1] / theta, kz = v[2] / theta;
		// Rodrigues: R = c I + s [k]x + t k k'.
		double c = Math.cos(theta), s = Math.sin(theta), t = 1 - c;
		return new double[][] {
				{ c + t * kx * kx, t * kx * ky - s * kz, t * kx * kz + s * ky },
				{ t * kx * ky + s * kz, c + t * ky * ky, t * ky * kz - s * kx },
				{ t * kx * kz - s * ky, t * ky * kz + s * kx, c + t * kz * kz } };
	}

	/** Rotation vector of a rotation matrix. */
	private static double[] rotationVector(double[][] R) {
		// Clamped so rounding cannot take acos out of its domain.
		double cos = Math.max(-1, Math.min(1, (R[0][0] + R[1][1] + R[2][2] - 1) / 2));
		double theta = Math.acos(cos);
		// w = 2 sin(theta) k.
		double[] w = { R[2][1] - R[1][2], R[0][2] - R[2][0], R[1][0] - R[0][1] };
		double sin = Math.sin(theta);
		if (sin > 1e-6) {
			double f = theta / (2 * sin);
			return new double[] { w[0] * f, w[1] * f, w[2] * f };
		}
		// Near zero sin(theta) is about theta, so w / 2 is about theta k.
		if (cos > 0) {
			return new double[] { w[0] / 2, w[1] / 2, w[2] / 2 };
		}
		// Near pi: the axis from the diagonal of R = 2 k k' - I, its sign from the off-diagonal
		double[] k = new double[3];
		for (int j = 0; j < 3; j++) {
			k[j] = Math.sqrt(Math.max(0, (R[j][j] + 1) / 2));
		}
		// The largest component is the most accurate; the others take their signs from R[m][j] +
		// R[j][m] = 4 k_m k_j. At pi, k and -k give the same rotation.
		int m = k[0] >= k[1] && k[0] >= k[2] ? 0 : (k[1] >= k[2] ? 1 : 2);
		for (int j = 0; j < 3; j++) {
			if (j != m && (R[m][j] + R[j][m]) < 0) {
				k[j] = -k[j];
			}
		}
		return new double[] { k[0] * theta, k[1] * theta, k[2] * theta };
	}

	/** Rows: two in-plane unit vectors and the unit normal (right-handed) of the points' best plane through c. */
	private static double[][] planeBasis(double[][] p, double[] c) {
		double[][] cov = new double[3][3];
		for (int i = 0; i < p[0].length; i++) {
			double[] q = { p[0][i] - c[0], p[1][i] - c[1], p[2][i] - c[2] };
			for (int a = 0; a < 3; a++) {
				for (int b = 0; b < 3; b++) {
					cov[a][b] += q[a] * q[b];
				}
			}
		}
		SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(cov, false));
		// Commons Math orders singular values descending: the first two vectors span the plane,
		// the cross product is the least-spread direction and makes the frame right-handed.
		double[] u = svd.getU().getColumn(0);
		double[] v = svd.getU().getColumn(1);
		double[] normal = cross(u, v);
		return new double[][] { u, v, normal };
	}

	private static double[] centroid(double[][] p) {
		int n = p[0].length;
		double[] c = new double[3];
		for (int i = 0; i < n; i++) {
			for (int k = 0; k < 3; k++) {
				c[k] += p[k][i] / n;
			}
		}
		return c;
	}

	/** Solves A x = b by Gaussian elimination with partial pivoting (A and b are left unchanged). */
	private static double[] solve(double[][] A, double[] b) {
		int n = b.length;
		double[][] M = new double[n][n + 1];
		for (int i = 0; i < n; i++) {
			// Works on an augmented copy, so A and b stay unchanged.
			System.arraycopy(A[i], 0, M[i], 0, n);
			M[i][n] = b[i];
		}
		for (int col = 0; col < n; col++) {
			int piv = col;
			for (int r = col + 1; r < n; r++) {
				if (Math.abs(M[r][col]) > Math.abs(M[piv][col])) {
					piv = r;
				}
			}
			double[] tmp = M[col];
			M[col] = M[piv];
			M[piv] = tmp;
			for (int r = col + 1; r < n; r++) {
				// A singular system gives infinite or NaN entries, not an exception.
				double f = M[r][col] / M[col][col];
				for (int k = col; k <= n; k++) {
					M[r][k] -= f * M[col][k];
				}
			}
		}
		double[] x = new double[n];
		for (int i = n - 1; i >= 0; i--) {
			double s = M[i][n];
			for (int k = i + 1; k < n; k++) {
				s -= M[i][k] * x[k];
			}
			x[i] = s / M[i][i];
		}
		return x;
	}

	private static double[][] multiply(double[][] A, double[][] B) {
		double[][] C = new double[A.length][B[0].length];
		for (int i = 0; i < A.length; i++) {
			for (int j = 0; j < B[0].length; j++) {
				for (int k = 0; k < B.length; k++) {
					C[i][j] += A[i][k] * B[k][j];
				}
			}
		}
		return C;
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	/** Rows of a MAT as arrays. */
	private static double[][] toArray(MAT m) {
		// Column-major data: element (r, c) at r + c * rows, so (1, 2) of a 2x3 matrix is at 5.
		int rows = MAT.rows(m), cols = MAT.columns(m);
		double[] data = MAT.toDoubleArray(m);
		double[][] a = new double[rows][cols];
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++) {
				a[r][c] = data[r + c * rows];
			}
		}
		return a;
	}

	private static MAT toMAT(double[][] a) {
		int rows = a.length, cols = a[0].length;
		if (cols == 0) {
			return MAT.zeros(rows, 0);
		}
		double[] data = new double[rows * cols];
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++) {
				data[r + c * rows] = a[r][c];
			}
		}
		return MAT.reshape(new MAT(data), rows, cols);
	}

	private static MAT column(double[] v) {
		return new MAT(v).transp();
	}
}
