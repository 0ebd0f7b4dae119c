/*
 * Registers point set P onto point set X with the iterative closest point method and returns the
 * accumulated 4x4 rigid transform. doICP copies P, applies the initial transform to the copy and
 * builds a KD-tree over X. It then alternates two steps. MapClosestPoints pairs each P point with
 * its nearest X point, using one thread per processor, and averages the squared distances of the
 * kept pairs. LLS_Fit_Points solves the best rotation and translation for those pairs with a
 * quaternion fit. Each fit moves P in place and is multiplied onto the running transform until a
 * threshold, the iteration limit or cancel() ends the loop. The KD-tree, distance array, point
 * counts and error are fields shared by these methods during a run, and reporter callbacks go
 * through the Swing event thread.
 */
package com.taltalor.jicp;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import edu.lorvoza.cs.levy.CG.KDTree;

import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * This class calculates transform matrix between two point sets.
 */
public class JICP {

	/**
	 * Values stored in m_EndReason and returned by getEndReason. END_REASON_MAX_ITERATIONS is also
	 * the value that each doICP call starts with.
	 */
	public final static int END_REASON_ABSOLUTE_ERROR = 0;
	public final static int END_REASON_RELATIVE_CHANGE = 1;
	public final static int END_REASON_MAX_ITERATIONS = 2;
	public final static int END_REASON_CANCELLED = 3;

	/**
	 * Fraction of P used for fitting, set on each doICP call. A value below 0.999999 turns on
	 * sorting so that only the leading pairs are kept.
	 */
	private double m_Overlap = 1.0;

	private int m_nMaxIterations = 100;
	/**
	 * Number of loop passes in the last doICP, counting the pass that stops on a threshold.
	 */
	private int m_Iterations = 0;
	/**
	 * Mean of the squared pair distances from the latest MapClosestPoints call. It is in squared
	 * units, and m_AcceptableError is compared against it.
	 */
	private double m_dError = 0.0;
	
	private double m_AcceptableError = 0.005;
	/**
	 * The loop stops when |error - previous error| / error is at or below this. For example,
	 * errors of 0.0102 and then 0.0100 give 0.02, which is far above the default.
	 */
	private double m_MinRelativeChange = 1.0E-9;

	private KDTree<Point3d> m_KDTree;
	private IFittingReporter m_FittingReporter;
	
	/**
	 * Reused for every intermediate report, so the reporter receives the same object each time,
	 * with its contents overwritten by later iterations.
	 */
	private Matrix4d m_IntermediateResult = new Matrix4d();
	/**
	 * Replaced by the caller's result matrix in doICP, so the final report hands back that same
	 * object.
	 */
	private Matrix4d m_FinalResult = new Matrix4d();
	
	private int m_EndReason = END_REASON_MAX_ITERATIONS;
	
	private Runnable m_ResultReporterRunnable;
	private Runnable m_IntermediateResultReporterRunnable;
	
	/**
	 * Volatile, so a cancel() from another thread is seen by the loop in doICP.
	 */
	private volatile boolean m_Cancelled = false;
	
	/**
	 * Constructor
	 * 
	 * @param nMaxIterations Maximum number of iterations until stopping
	 */
	public JICP(int nMaxIterations) {
		this.m_nMaxIterations = nMaxIterations;
		init();
	}
	
	public JICP(int nMaxIterations, IFittingReporter fittingReporter) {
		this.m_nMaxIterations = nMaxIterations;
		this.m_FittingReporter = fittingReporter;
		init();
	}
	
	public JICP(int nMaxIterations, double dAcceptableError) {
		this.m_nMaxIterations = nMaxIterations;
		this.m_AcceptableError = dAcceptableError;
		init();
	}
	
	public JICP(int nMaxIterations, double dAcceptableError, double dMinRelativeChange) {
		this.m_nMaxIterations = nMaxIterations;
		this.m_AcceptableError = dAcceptableError;
		this.m_MinRelativeChange = dMinRelativeChange;
		
		init();
	}
	
	public JICP(int nMaxIterations, double dAcceptableError, IFittingReporter fittingReporter) {
		this.m_nMaxIterations = nMaxIterations;
		this.m_AcceptableError = dAcceptableError;
		this.m_FittingReporter = fittingReporter;
		
		init();
	}
	
	public JICP(int nMaxIterations, double dAcceptableError, double dMinRelativeChange, IFittingReporter fittingReporter) {
		this.m_nMaxIterations = nMaxIterations;
		this.m_AcceptableError = dAcceptableError;
		this.m_MinRelativeChange = dMinRelativeChange;
		this.m_FittingReporter = fittingReporter;
		
		init();
	}
	
	/**
	 * Both runnables read m_Iterations, m_dError and the matrices when they run, not when they are
	 * queued. A report posted with invokeLater therefore shows the field values current at that
	 * moment. With a null reporter they do nothing.
	 */
	protected void init() {
		m_IntermediateResultReporterRunnable = new Runnable() {
			@Override
			public void run() {
				if (m_FittingReporter != null) {
					m_FittingReporter.reportIntermediateResult(m_Iterations, m_dError, m_IntermediateResult);
				}
			}
		};
		m_ResultReporterRunnable = new Runnable() {
			@Override
			public void run() {
				if (m_FittingReporter != null) {
					m_FittingReporter.reportFinalResult(m_Iterations, m_dError, m_FinalResult);
				}
			}
		};
	}
	
	/**
	 * Takes effect only at the start of the next doICP iteration. doICP also clears the flag on
	 * entry, so a cancel issued before doICP starts is discarded.
	 */
	public synchronized void cancel() {
		setCancelled(true);
	}
	
	private synchronized void setCancelled(boolean value) {
		m_Cancelled = value;
	}
	
	/**
	 * Holds one P point's nearest X neighbour. compareTo orders wrappers by ascending squared
	 * distance.
	 */
	private class DistanceWrapper implements Comparable {

		/** The DistanceWrapper is a constant size wrapper 
		 * used to find the smallest distances between two point sets
		 * 
		 * It is used together with <link>KDTree</link> to find closest points in point set X for points in set P. 
		 */
		
		public DistanceWrapper() {
			
		}
		
		/**
		 * Index of the P point in P, kept so that pairs can be rebuilt after the array is
		 * reordered.
		 */
		public int m_Index;
		public double m_DistanceSquared;
		Point3d m_NearestInX;
		
		
		@Override
		public int compareTo(Object object) {
			int res = 0;
			DistanceWrapper dwOther = (DistanceWrapper) object;
			if (m_DistanceSquared < dwOther.m_DistanceSquared)
				return -1;
			else if (m_DistanceSquared > dwOther.m_DistanceSquared)
				return 1;
			else
				return res;
		}
	}
	/**
	 * Executes the ICP algorithm.
	 * 
	 * @param p Point set in object space
	 * @param x Point set in map space
	 * @param initTfx Inital transform matrix
	 * @param resultTfx Returns transform result
	 * @param overlap Overlap amount between point sets, as a fraction
	 * @return Success of execution
	 * @throws OverlapException If overlap is too small
	 * @throws InvalidParameterException If any input object is NULL<br>or if point set P is larger than point set X<br>or if point set has less than 3 points
	 */
	public boolean doICP(Point3d[] p, Point3d[] x, Matrix4d initTfx, Matrix4d resultTfx, double overlap)
			throws OverlapException, InvalidParameterException {
		
		// Per-call state is reset before validation, so even a call that throws clears an earlier
		// cancel.
		setCancelled(false);
		m_EndReason = JICP.END_REASON_MAX_ITERATIONS;
		
		m_Overlap = overlap;
		// Sorting is only needed when part of P is dropped. With full overlap, every pair is used
		// in index order.
		if (overlap < 0.999999) {
			m_DoSort = true;

		} else {
			m_DoSort = false;
			
		}

		
		if (p == null) throw new InvalidParameterException("Point set P is null.");
		if (x == null) throw new InvalidParameterException("Point set X is null.");
		if (initTfx == null) throw new InvalidParameterException("Initial transform matrix is null.");
		if (resultTfx == null) throw new InvalidParameterException("Result matrix is null.");
		
		nPOINT_COUNT_P = p.length;
		nPOINT_COUNT_X = x.length;
		// From here on m_FinalResult is the caller's matrix, so the final reporter receives
		// exactly resultTfx.
		this.m_FinalResult = resultTfx;


		if (overlap < 0.5)
			throw new OverlapException("Overlap too small. Overlap must be over 50%");

		if (nPOINT_COUNT_P < 3)
			throw new InvalidParameterException("Point set P must have atleast 3 points");
		
		if (nPOINT_COUNT_X < 3)
			throw new InvalidParameterException("Point set X must have atleast 3 points");
		
		if (nPOINT_COUNT_P > nPOINT_COUNT_X)
			throw new InvalidParameterException("Point set P can't have more points than point set X.");

		// Truncates toward zero. For example, 100 points at overlap 0.75 keep 75 pairs, and 7
		// points at 0.6 keep 4 pairs (4.2 truncated).
		nPOINT_COUNT_OVERLAP = (int) ((double) p.length * overlap); // The actual
																	// overlap
																	// point
																	// count

		Point3d[] P = new Point3d[p.length];
		Point3d[] X = new Point3d[x.length];
		m_DistanceArray = new DistanceWrapper[p.length];

		// P is copied point by point because the working points are moved in place every
		// iteration. X is copied only by reference, since the KD-tree stores those same points and
		// they are never changed.
		for (int nI = 0; nI < p.length; ++nI) {
			P[nI] = new Point3d(p[nI]);
		}

		for (int nI = 0; nI < x.length; ++nI) {
			X[nI] = x[nI];
		}
		
		
		
		// One wrapper per P point, filled by index by the worker threads.
		for (int i = 0; i < m_DistanceArray.length; i++) {
			m_DistanceArray[i] = new DistanceWrapper();
		}


		// Workers read m_P, so it must refer to the same working array that the loop transforms.
		m_P = P;
		CreateKDTree(X);

		// T accumulates the whole transform, starting from initTfx, and maps the caller's original
		// P onto X.
		Matrix T = Matrix.identity(4, 4);
		double[][] Tarray = T.getArray();
		for (int nI = 0; nI < 4; ++nI) {
			for (int nJ = 0; nJ < 4; ++nJ) {
				Tarray[nI][nJ] = initTfx.getElement(nI, nJ);
			}
		}

		// Matrix4d.transform(Point3d) overwrites each point, so P now sits at the initial guess
		// and later fits only need to supply the increment.
		for (int nI = 0; nI < nPOINT_COUNT_P; ++nI) {

			initTfx.transform(P[nI]);

		}

		int nI = 0;
		// Pair buffers sized to the overlap count. They reference points in P and X rather than
		// copies.
		Point3d[] Pnew = new Point3d[nPOINT_COUNT_OVERLAP];
		Point3d[] Xnew = new Point3d[nPOINT_COUNT_OVERLAP];
		Matrix Tnew = Matrix.identity(4, 4);
		double dPrevError = 0.0;

		m_Iterations = 0;

		Matrix4d tfxMatrix = new Matrix4d();

		for (nI = 0; nI < m_nMaxIterations; ++nI) {

			// Checked once per iteration. On cancel the method returns false without writing
			// resultTfx and without sending a final report.
			if (m_Cancelled) {
				this.m_EndReason = JICP.END_REASON_CANCELLED;
				return false;
			}
			
			m_Iterations++;
			// Double.MAX_VALUE on the first pass makes the relative change huge. Later passes use
			// the error measured in the previous pass.
			if (nI == 0)
				dPrevError = Double.MAX_VALUE;
			else
				dPrevError = m_dError;

			// Find pairs of closest points

			MapClosestPoints(P, X, Pnew, Xnew);

			boolean absoluteError = false;
			boolean relativeChange = false;

			// Both threshold tests use the error of the current P, measured before this pass's fit
			// is applied.
			absoluteError = m_dError <= m_AcceptableError;
			
			// Skipped when the error is exactly zero, to avoid dividing by zero. In that case
			// absoluteError already holds for any non-negative threshold.
			if (m_dError != 0.0)
				relativeChange = Math.abs(m_dError - dPrevError) / m_dError <= m_MinRelativeChange;
			
			
			// The first pass always fits, even if the initial guess already meets a threshold.
			if ((nI < 1) || (!relativeChange && !absoluteError)) {

				// Tnew is reused. LLS_Fit_Points writes its rotation, translation and [3][3]
				// entry, and the rest of row 3 stays zero from its identity start.
				LLS_Fit_Points(Pnew, Xnew, Tnew);
				
				for (int i = 0; i < 4; i++) {
					for (int j = 0; j < 4; j++) {
						tfxMatrix.setElement(i, j, Tnew.get(i, j));
					}
				}

				// Only the increment is applied to P, since P already carries all earlier steps. T
				// is premultiplied by the increment, so the newest step acts last.
				for (int i = 0; i < nPOINT_COUNT_P; ++i) {
					tfxMatrix.transform(P[i]);
				}

				// Can't directly use composite matrix as we
				// applied those earlier.
				T = Tnew.times(T);
				if (m_FittingReporter != null) {
					for (int i = 0; i < 4; i++) {
						for (int j = 0; j < 4; j++) {
							m_IntermediateResult.setElement(i, j, T.get(i, j));
						}
					}
					
					// Forces the homogeneous corner to 1, whatever the product holds.
					m_IntermediateResult.setElement(3, 3, 1.0);
					
					
					
					// On the event thread the report runs at once. From any other thread it is
					// queued, so the loop does not wait for the reporter.
					if (SwingUtilities.isEventDispatchThread()) {
						m_IntermediateResultReporterRunnable.run();
					} else {
						SwingUtilities.invokeLater(m_IntermediateResultReporterRunnable);
					}
					
				}

			} else {
				// If both thresholds hold, the absolute error reason wins because it is assigned
				// second.
				if (relativeChange) {
					this.m_EndReason = JICP.END_REASON_RELATIVE_CHANGE;
				}
				
				if (absoluteError) {
					this.m_EndReason = JICP.END_REASON_ABSOLUTE_ERROR; 
				}
				
				break;
				
			}

		} // nI

		// Re-measures the pairs for the final P so that getMSEError matches the returned
		// transform. This matters when the loop ends on the iteration limit right after applying a
		// fit.
		MapClosestPoints(P, X, Pnew, Xnew);

		// Apply the total results to the output
		
		for (nI = 0; nI < 4; ++nI) {
			for (int nJ = 0; nJ < 4; ++nJ) {
				resultTfx.setElement(nI, nJ, T.get(nI, nJ));
				
			}
		}
		// Same homogeneous-corner rule as for the intermediate result.
		resultTfx.setElement(3, 3, 1.0);
		
		if (SwingUtilities.isEventDispatchThread()) {
			m_ResultReporterRunnable.run();
		} else {
			SwingUtilities.invokeLater(m_ResultReporterRunnable);
		}
		
		return true;
	}
	
	/**
	 * @return The number of iterations the algorithm has taken
	 */
	public int getIterations() {
		return m_Iterations;
	}
	
	/**
	 * Gets the reason why the algorithm stopped. It can stop either because <br> the error threshold was reached, the minimum change threshold was reached, <br>the max iteration limit was reached, or it was cancelled.
	 * @return One of the END_REASON_ constants
	 */
	public int getEndReason() {
		return m_EndReason;
	}
	
	/**
	 * Counts from the latest doICP. nPOINT_COUNT_OVERLAP is the number of leading distance-array
	 * entries that MapClosestPoints turns into pairs and averages.
	 */
	int nPOINT_COUNT_P;
	int nPOINT_COUNT_X;

	int nPOINT_COUNT_OVERLAP;


	/**
	 * Fits one rigid transform to already paired points.
	 */
	public Matrix4d fitPointsLLS(Point3d[] p, Point3d[] x, Matrix4d resultTfx) throws InvalidParameterException {
		// Pairs are matched by index over p.length, so x must hold at least that many points.
		// Returns resultTfx filled in, or a new matrix when resultTfx is null.
		if (p == null) throw new InvalidParameterException("Point set P is null.");
		if (x == null) throw new InvalidParameterException("Point set X is null.");
		
		if (p.length < 3)
			throw new InvalidParameterException("Point set P must have atleast 3 points");
		
		if (x.length < 3) {
			throw new InvalidParameterException("Point set X must have atleast 3 points");
		}
		
		// Starts at identity so that row 3 ends as 0 0 0 1 after the fit writes the other entries.
		Matrix tfx = Matrix.identity(4, 4);
		LLS_Fit_Points(p, x, tfx);
		Matrix4d resMatrix = resultTfx;
		
		if (resMatrix == null) {
			resMatrix = new Matrix4d();
			resMatrix.setIdentity();
		}
		
		for (int nI = 0; nI < 4; ++nI) {
			for (int nJ = 0; nJ < 4; ++nJ) {
				resMatrix.setElement(nI, nJ, tfx.get(nI, nJ));
			}
		}

		return resMatrix;
	}

	/**
	 * Computes the least-squares rotation and translation taking each P[i] to X[i], using the
	 * Besl-McKay quaternion method, and writes the result into the 4x4 matrix T. P and X are
	 * paired by index, and X must have at least P.length points.
	 */
	private void LLS_Fit_Points(Point3d[] P, Point3d[] X, Matrix T) {
		// Assumes sets have the same number of points

		int nPOINT_COUNT = P.length;

		Matrix pAvg = new Matrix(3, 1);
		Matrix xAvg = new Matrix(3, 1);

		Average(P, pAvg);

		Average(X, xAvg);

		Matrix xAvgT = new Matrix(1, 3);
		xAvgT.set(0, 0, xAvg.get(0, 0));
		xAvgT.set(0, 1, xAvg.get(1, 0));
		xAvgT.set(0, 2, xAvg.get(2, 0));

		// S becomes the cross-covariance (1/n)·Σ p xᵀ - p̄ x̄ᵀ of the paired points.
		Matrix S = new Matrix(3, 3);
		double[][] Sarray = S.getArray();
		for (int nI = 0; nI < nPOINT_COUNT; ++nI) {
			Sarray[0][0] += (P[nI].x * X[nI].x);
			Sarray[0][1] += (P[nI].x * X[nI].y);
			Sarray[0][2] += (P[nI].x * X[nI].z);

			Sarray[1][0] += (P[nI].y * X[nI].x);
			Sarray[1][1] += (P[nI].y * X[nI].y);
			Sarray[1][2] += (P[nI].y * X[nI].z);

			Sarray[2][0] += (P[nI].z * X[nI].x);
			Sarray[2][1] += (P[nI].z * X[nI].y);
			Sarray[2][2] += (P[nI].z * X[nI].z);
		}

		for (int nI = 0; nI < 3; ++nI) {
			for (int nJ = 0; nJ < 3; ++nJ) {
				Sarray[nI][nJ] /= nPOINT_COUNT;
			}
		}

		// Subtract the product of the averages
		S = S.minus(pAvg.times(xAvgT));
		Sarray = S.getArray();

		// A is the antisymmetric part S - Sᵀ. Its three independent entries form the first row and
		// column of Q.
		Matrix A = new Matrix(3, 3);
		double[][] Aarray = A.getArray();
		for (int nI = 0; nI < 3; ++nI) {
			for (int nJ = 0; nJ < 3; ++nJ) {
				Aarray[nI][nJ] = Sarray[nI][nJ] - Sarray[nJ][nI];
			}
		}

		// Q is the symmetric matrix [[tr S, Δᵀ], [Δ, S + Sᵀ - tr(S)·I]], whose top eigenvector is
		// the rotation quaternion.
		Matrix Q = new Matrix(4, 4);
		double[][] Qarray = Q.getArray();
		Qarray[0][0] = Sarray[0][0] + Sarray[1][1] + Sarray[2][2];
		Qarray[0][1] = Aarray[1][2];
		Qarray[0][2] = Aarray[2][0];
		Qarray[0][3] = Aarray[0][1];
		Qarray[1][0] = Aarray[1][2];
		Qarray[2][0] = Aarray[2][0];
		Qarray[3][0] = Aarray[0][1];

		for (int nI = 0; nI < 3; ++nI) {
			for (int nJ = 0; nJ < 3; ++nJ) {
				Qarray[nI + 1][nJ + 1] = Sarray[nI][nJ] + Sarray[nJ][nI];
			}
		}

		Qarray[1][1] -= Qarray[0][0];
		Qarray[2][2] -= Qarray[0][0];
		Qarray[3][3] -= Qarray[0][0];

		// Q is symmetric, so its singular vectors are eigenvectors. Jama orders singular values
		// descending, so the first column of U belongs to the eigenvalue of largest magnitude.
		SingularValueDecomposition Eigs = new SingularValueDecomposition(Q);
		Matrix U = Eigs.getU();
		double[][] Uarray = U.getArray();
		double a = Uarray[0][0];
		double b = Uarray[1][0];
		double c = Uarray[2][0];
		double d = Uarray[3][0];

		// Normalized again so that the rotation built below stays orthonormal despite rounding in
		// U.
		double dLen = Math.sqrt(a * a + b * b + c * c + d * d);
		a /= dLen;
		b /= dLen;
		c /= dLen;
		d /= dLen;

		// Build the rotation matrix from the unit quaternion (a, b, c, d)

		Matrix R = new Matrix(3, 3);
		Matrix Trans = new Matrix(3, 1);

		double[][] Tarray = T.getArray();

		// Only the rotation block, the translation column and [3][3] are written. The other row-3
		// entries keep whatever T already held.
		Tarray[3][3] = 1.0;
		// Rotation matrix of the unit quaternion whose scalar part is a. For example, a=1 and
		// b=c=d=0 give the identity.
		Tarray[0][0] = a * a + b * b - c * c - d * d;
		Tarray[0][1] = 2 * (b * c - a * d);
		Tarray[0][2] = 2 * (b * d + a * c);
		Tarray[1][0] = 2 * (b * c + a * d);
		Tarray[1][1] = a * a - b * b + c * c - d * d;
		Tarray[1][2] = 2 * (c * d - a * b);
		Tarray[2][0] = 2 * (b * d - a * c);
		Tarray[2][1] = 2 * (c * d + a * b);
		Tarray[2][2] = a * a - b * b - c * c + d * d;

		for (int nI = 0; nI < 3; ++nI) {
			for (int nJ = 0; nJ < 3; ++nJ) {
				R.set(nI, nJ, Tarray[nI][nJ]);
			}
		}

		// The translation maps the centroid of P onto the centroid of X after rotation.
		Trans = xAvg.minus(R.times(pAvg));
		double[][] TransArray = Trans.getArray();
		Tarray[0][3] = TransArray[0][0];
		Tarray[1][3] = TransArray[1][0];
		Tarray[2][3] = TransArray[2][0];
	}
	
	/**
	 * Set by doICP to true when overlap < 0.999999, so that MapClosestPoints sorts the wrappers
	 * before keeping the leading ones.
	 */
	boolean m_DoSort = false;

	
	private DistanceWrapper[] m_DistanceArray;
	Point3d[] m_P;
	/**
	 * Finds each current P point's nearest X point in parallel. It sorts with
	 * ArraysExt.parallel_sort when m_DoSort is set, fills Pnew and Xnew with the leading
	 * nPOINT_COUNT_OVERLAP pairs and stores their mean squared distance in m_dError. It reads m_P
	 * rather than P, so doICP sets both to the same array.
	 */
	private void MapClosestPoints(Point3d[] P, Point3d[] X, Point3d[] Pnew, Point3d[] Xnew) {

		m_dError = 0.0;
		
		
		
	    int cpuCount = Runtime.getRuntime().availableProcessors();
	    // One latch count per worker. Each worker counts down exactly once, so await returns when
	    // every batch has finished.
	    final CountDownLatch cdl = new CountDownLatch(cpuCount);
	    
	    // Split the nearest neighbour search into one batch per processor
	    int batchSize = m_P.length/cpuCount;
	    // Ranges are half-open and the last batch takes the remainder. For example, 10 points on 4
	    // processors give [0,2), [2,4), [4,6) and [6,10). With fewer points than processors,
	    // batchSize is 0 and the last batch does all the work.
	    for (int i = 0; i < cpuCount; i++) {
	    	if (i == cpuCount-1) {
	    		new ClosestPointWorker(cdl, i*batchSize, m_P.length);
	    	} else {
	    		new ClosestPointWorker(cdl, i*batchSize, (i+1)*batchSize);
	    	}
	    }
	    
	    try {
			cdl.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (m_DoSort) {
			ArraysExt.parallel_sort(m_DistanceArray);
		}

		// Pnew entries alias P's points, so later in-place transforms of P also move them.
		for (int nI = 0; nI < nPOINT_COUNT_OVERLAP; ++nI) {

			Pnew[nI] = P[m_DistanceArray[nI].m_Index];
			Xnew[nI] = m_DistanceArray[nI].m_NearestInX;
			
			m_dError += m_DistanceArray[nI].m_DistanceSquared;

		}

		// Divides by the kept count, not by all of P. For example, 80 kept pairs whose squared
		// distances sum to 4.0 give an error of 0.05.
		m_dError /= (double) nPOINT_COUNT_OVERLAP;

	}

	/**
	 * Worker for one index range of m_P. It starts its own thread in the constructor, so creating
	 * one is enough to launch the search.
	 */
	public class ClosestPointWorker implements Runnable {
		private final CountDownLatch stopLatch;
		
		int startIndex = 0;
		/**
		 * These defaults are always replaced by the constructor arguments. endIndex is exclusive.
		 */
		int endIndex = m_P.length - 1;
		
		
		public ClosestPointWorker(CountDownLatch cdl, int startIndex, int endIndex) {
			this.stopLatch = cdl;
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			
			
			Thread t = new Thread(this);
			t.start();
		}
		
		@Override
		public void run() {
			// The key buffer is reused for each point. Each worker writes only its own slots of
			// m_DistanceArray, so the workers need no locking.
			double[] key = new double[3];
			
			double squaredDist = 0.0;
			Point3d nearestInX = null;
			
			try {
				for (int i = startIndex; i < endIndex; i++) {
					key[0] = m_P[i].x;
					key[1] = m_P[i].y;
					key[2] = m_P[i].z;
				
					nearestInX = m_KDTree.nearest(key);
					
					squaredDist = nearestInX.distanceSquared(m_P[i]);
					
					m_DistanceArray[i].m_Index = i;
					m_DistanceArray[i].m_NearestInX = nearestInX;
					m_DistanceArray[i].m_DistanceSquared = squaredDist;
					
				}
			} catch (Exception kse) {
				
			}
			
			// Counted down outside the try so that MapClosestPoints is released even when this
			// worker threw. A throw leaves the rest of this batch's entries with their previous
			// values.
			stopLatch.countDown();
		}
		
		
	}
	
	/**
	 * Rebuilds the 3-D tree over X, keyed on x, y, z, with each point as its own value. An insert
	 * that throws is skipped, leaving that point out of the tree.
	 */
	public void CreateKDTree(Point3d[] X) {

		m_KDTree = null;

		m_KDTree = new KDTree<Point3d>(3);

		for (int nI = 0; nI < X.length; ++nI) {

			double key[] = new double[] { X[nI].x, X[nI].y, X[nI].z };

			try {
				m_KDTree.insert(key, X[nI]);
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Writes the centroid of Set into the 3x1 matrix pAvg. On an empty set it returns false and
	 * leaves pAvg untouched.
	 */
	private boolean Average(Point3d[] Set, Matrix pAvg) {

		int nPOINT_COUNT = Set.length;

		if (nPOINT_COUNT == 0) {
			return false;
		}

		double[][] pAvgArray = pAvg.getArray();
		pAvgArray[0][0] = 0.0;
		pAvgArray[1][0] = 0.0;
		pAvgArray[2][0] = 0.0;

		for (int nI = 0; nI < nPOINT_COUNT; ++nI) {

			pAvgArray[0][0] += Set[nI].x;
			pAvgArray[1][0] += Set[nI].y;
			pAvgArray[2][0] += Set[nI].z;
		}

		for (int nI = 0; nI < pAvgArray.length; ++nI) {
			for (int nJ = 0; nJ < pAvgArray[nI].length; ++nJ) {
				pAvgArray[nI][nJ] /= nPOINT_COUNT;
			}
		}

		return true;
	}

	// Computes the pseudo-inverse of pA via SVD into pAinv
	private boolean PseudoInverse(Matrix pA, Matrix pAinv) {
		// Jama's SVD gives pA = U·S·Vᵀ, so the pseudo-inverse is V·S⁺·Uᵀ, built here from a
		// hand-transposed U.
		SingularValueDecomposition Result = new SingularValueDecomposition(pA);

		Matrix U = Result.getU(); 
		Matrix S = Result.getS();
		Matrix V = Result.getV();

		Matrix Udot = new Matrix(pA.getColumnDimension(), pA.getRowDimension());
		Matrix Spseudo = new Matrix(pA.getColumnDimension(), pA.getColumnDimension());
		double[][] UArray = U.getArray();
		double[][] UdotArray = Udot.getArray();

		for (int nI = 0; nI < pA.getRowDimension(); ++nI) {
			for (int nJ = 0; nJ < pA.getColumnDimension(); ++nJ) {
				UdotArray[nJ][nI] = UArray[nI][nJ];
			}
		}

		double[][] SArray = S.getArray();

		double[][] SpseudoArray = Spseudo.getArray();
		// Each non-zero singular value is replaced by its reciprocal in the transposed position.
		// Zeros stay zero, so rank-deficient input causes no division by zero.
		for (int nI = 0; nI < pA.getColumnDimension(); ++nI) {
			for (int nJ = 0; nJ < pA.getColumnDimension(); ++nJ) {
				if (SArray[nI][nJ] != 0) {
					SpseudoArray[(nJ)][(nI)] = 1.0 / SArray[nI][nJ];
				}
				else
					SpseudoArray[(nJ)][(nI)] = 0.0;
			}
		}

		Matrix VSpseudo = new Matrix(pA.getColumnDimension(), pA.getColumnDimension());
		VSpseudo = V.times(Spseudo);

		Matrix inverse = new Matrix(pA.getColumnDimension(), pA.getRowDimension());
		inverse = VSpseudo.times(Udot);

		double[][] pAinvArray = pAinv.getArray();
		double[][] inverseArray = inverse.getArray();

		for (int nI = 0; nI < pA.getRowDimension(); ++nI) {
			for (int nJ = 0; nJ < pA.getColumnDimension(); ++nJ) {
				pAinvArray[nJ][nI] = inverseArray[nI][nJ];
			}
		}

		return true;
	}

	
	/**
	 * Get the mean square error of the current fit.
	 * 
	 * @return MSE
	 */
	public double getMSEError() {
		// Mean over the kept pairs only. After a completed doICP it is measured after the final
		// transform. After a cancel it is the value measured before that iteration's fit.
		return m_dError;
	}
	
	public static void main(String[] args) {

	}
}
