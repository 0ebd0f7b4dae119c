/*
 * Locates a bright spherical marker in a 16-bit voxel volume by minimising a cost with a
 * Nelder-Mead simplex, and can paint a found sphere back into the volume. value scores a candidate
 * centre, given in physical units, by trilinear sampling inside a sphere of radius m_fRadius and
 * in a thin shell just outside it. fitSphereEx iterates the simplex on that cost and accepts the
 * best centre only below a threshold, and fitSphere retries with growing simplex sizes.
 * rasterizeSphere writes into the same image array the fitter samples, so painted values are seen
 * by any later fit. main loads a raw volume, fits from fixed start voxels, paints each hit and
 * saves the result.
 */
package torrotor.jawtracking;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.Random;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;

public class JawTrackingSphereFitting implements MultivariateFunction {

/**
 * Volume voxels, one array per z slice; each slice is stored row by row, so voxel (x,y,z) is at
 * [z][x + xs*y].
 */
short[][] m_fSphereImage;
/**
 * Expected sphere radius in the same physical units as the voxel spacing; at 0.4 spacing it spans
 * about 14.7 voxels.
 */
double m_fRadius;
/**
 * Feeds normalizedRandom only.
 */
Random m_random;
/**
 * Voxel counts along x, y and z, used for bounds checks and as the row stride.
 */
int[] m_iSize;
/**
 * Physical spacing of one voxel along x, y and z; positions passed to value and rasterizeSphere
 * are voxel index times this spacing.
 */
double[] m_dbSize;
	
	public JawTrackingSphereFitting(short[][] fSphereImage,int xs,int ys,int zs,double xres,double yres,double zres) {
		m_fSphereImage = fSphereImage;
		m_iSize = new int[]{xs,ys,zs};
		m_dbSize = new double[]{xres,yres,zres};
		m_fRadius = 5.875;
		m_random = new Random();
		
	}
	double distance(double[] x1,double[] x2) {
		double dx = x1[0] - x2[0];
		double dy = x1[1] - x2[1];
		double dz = x1[2] - x2[2];
		return Math.sqrt(dx*dx + dy*dy + dz*dz);
	}
	
	/**
	 * Cost of placing the sphere centre at p, lower when the interior is bright and the
	 * surrounding shell is dark. It walks a cube of samples around p and sorts each sample by
	 * distance into the interior band (1.0 to m_fRadius) or the shell band (m_fRadius+0.4 to
	 * m_fRadius+1.2), then combines the two band means.
	 */
	@Override
	public double value(double[] p) {
		// p: point 
		
		double dbTolerance = 0.8;
		// Leaves a 0.4 gap just outside the radius that is sampled into neither band.
		double dbVicinity = 0.4;
		double dbOutterRadius = m_fRadius + dbTolerance + dbVicinity;
		double dbInnerRadius = m_fRadius + dbVicinity;
		// Samples within 1.0 of the centre are left out of the interior mean.
		double dbInnerInnerRadius = 1.0;
		
		
		double[] dbPoint = p.clone();

		// inverse voxel sizes
		double dbInvSizeX = 1.0 / m_dbSize[0];
		double dbInvSizeY = 1.0 / m_dbSize[1];
		double dbInvSizeZ = 1.0 / m_dbSize[2];

		// box around source point
		int x = (int) (2.0 * dbOutterRadius/m_dbSize[0] + 1.5); // 2*r normal size + safety
		int y = (int) (2.0 * dbOutterRadius/m_dbSize[1] + 1.5);
		int z = (int) (2.0 * dbOutterRadius/m_dbSize[2] + 1.5);
		
			
		double[] dbBoxPosVox = dbPoint.clone();
		dbBoxPosVox[0] *= dbInvSizeX;
		dbBoxPosVox[1] *= dbInvSizeY;
		dbBoxPosVox[2] *= dbInvSizeZ;
		
		int i,j,k;	
		double[] dbBoxPos = new double[3];
		// The cube corner sits one outer radius below p on each axis.
		dbBoxPos[0] = dbPoint[0] - dbOutterRadius; 
		dbBoxPos[1] = dbPoint[1] - dbOutterRadius; 
		dbBoxPos[2] = dbPoint[2] - dbOutterRadius; 


		// Corner in fractional voxel coordinates; stepping by whole voxels keeps the sample grid
		// aligned with p rather than with voxel centres, which is why lookups are trilinear.
		double[] dbBoxPosVoxV = dbBoxPos.clone();
		dbBoxPosVoxV[0] *= dbInvSizeX;
		dbBoxPosVoxV[1] *= dbInvSizeY;
		dbBoxPosVoxV[2] *= dbInvSizeZ;
		
		double dbSphereValue = 0;
		double dbInnerSphereValue = 0;
		int iInnerSpherePixels = 0;
		int iOuterSpherePixels = 0;

		double[] dbPointV = new double[3];
		double[] dbPointU = new double[3];
			
		for (k=0;k<z;k++) {
			dbPointV[2] = dbBoxPosVoxV[2] + k;
			dbPointU[2] = dbBoxPos[2] + (double) k * m_dbSize[2];
			for (j=0;j<y;j++) {
				dbPointV[1] = dbBoxPosVoxV[1] + j;
				dbPointU[1] = dbBoxPos[1] + (double) j * m_dbSize[1];
				for (i=0;i<x;i++) { 
					dbPointV[0] = dbBoxPosVoxV[0] + i; 
					dbPointU[0] = dbBoxPos[0] + (double) i * m_dbSize[0];
					
					// dbPointU is the sample in physical units for the distance test; dbPointV is
					// the same sample in voxel units for the lookup.
					double dbDistance = distance(dbPointU,dbPoint);

					// The interior band is tested first, so a sample is counted in at most one
					// band.
					if ((dbDistance < m_fRadius) && (dbDistance > dbInnerInnerRadius)) {
						dbSphereValue += getTrilinearVoxel(dbPointV[0],dbPointV[1],dbPointV[2]);
						iInnerSpherePixels ++;

					} else 
						if ((dbDistance < dbOutterRadius) && (dbDistance > dbInnerRadius)) {
							dbInnerSphereValue += getTrilinearVoxel(dbPointV[0],dbPointV[1],dbPointV[2]);
							iOuterSpherePixels++;
						}
				}
			}
		}

		double dbSphereMean = dbSphereValue / iInnerSpherePixels;
		double dbShellMean = dbInnerSphereValue / iOuterSpherePixels;

		// low cost for a dark shell around a bright sphere interior
		double dbTooBright = Math.max(0.0, dbSphereMean - 800.0);
		// -min(-0.0, m - 700) equals max(0, 700 - m).
		double dbTooDark = -Math.min(-0.0, dbSphereMean - 700.0);

		return dbShellMean * dbShellMean / (dbTooBright + 1.0) + dbTooDark * dbTooDark;
	}

	/**
	 * Trilinear interpolation of the volume at fractional voxel coordinates. Any coordinate below
	 * 0 or at or beyond size-1 returns 0, which also keeps the +1 neighbours read below inside the
	 * arrays.
	 */
	float getTrilinearVoxel(double x,double y,double z) {

		if ((x < 0) || (y < 0) || (z < 0) || 
			(x >= m_iSize[0]-1) || (y >= m_iSize[1]-1) || (z >= m_iSize[2]-1)) {
			return 0;
		}
		


		int xf = (int) x;
		int yf = (int) y;
		int zf = (int) z;

		// a, b and c are the fractional offsets along x, y and z, and ma, mb and mc are the
		// weights of the lower neighbour. Example: x = 10.25 reads voxels 10 and 11 with weights
		// 0.75 and 0.25.
		float a = (float) (x - xf);
		float ma = 1.0f - a;

		float b = (float) (y - yf);
		float mb = 1.0f - b;

		float c = (float) (z - zf);
		float mc = 1.0f - c;

		float value = 0;

		int auiSize[] = m_iSize;

		// Blends the eight corner voxels along x, then along y within each slice, then between
		// slices zf and zf+1.
		value = mc * (mb * (ma * m_fSphereImage[zf + 0][auiSize[0]*(yf + 0) + xf + 0] +
				a * m_fSphereImage[zf + 0][auiSize[0]*(yf + 0)+ xf + 1]) +
				b * (ma * m_fSphereImage[zf + 0][auiSize[0]*(yf + 1) + xf + 0] +
				a * m_fSphereImage[zf + 0][auiSize[0]*(yf + 1) + xf + 1])) +
				c * (mb * (ma * m_fSphereImage[zf + 1][auiSize[0]*(yf + 0) + xf + 0] +
				a * m_fSphereImage[zf + 1][auiSize[0]*(yf + 0)+ xf + 1]) +
				b * (ma * m_fSphereImage[zf + 1][auiSize[0]*(yf + 1) + xf + 0] +
				a * m_fSphereImage[zf + 1][auiSize[0]*(yf + 1) + xf + 1]));
		return value;
	}

	/**
	 * Uniform value in [-1, 1).
	 */
	double normalizedRandom() {
		return 2.0*m_random.nextFloat() - 1;
	}

	/**
	 * Paints a marker for a sphere centred at p (physical units) into the shared volume. Samples
	 * within 1.5 of the centre become 4000, samples between m_fRadius and m_fRadius+0.5 become
	 * 1000, and all other voxels keep their values. The sample grid follows value, but each sample
	 * is written to its nearest voxel.
	 */
	public void rasterizeSphere(double[] p) {
		// p: point 
		
		double dbOutterRadius = m_fRadius + 0.5;
		double dbHalo = 1.5;
		
		double[] dbPoint = p.clone();

		// inverse voxel sizes
		double dbInvSizeX = 1.0 / m_dbSize[0];
		double dbInvSizeY = 1.0 / m_dbSize[1];
		double dbInvSizeZ = 1.0 / m_dbSize[2];

		// box around source point
		int x = (int) (2.0 * dbOutterRadius/m_dbSize[0] + 1.5); // 2*r normal size + safety
		int y = (int) (2.0 * dbOutterRadius/m_dbSize[1] + 1.5);
		int z = (int) (2.0 * dbOutterRadius/m_dbSize[2] + 1.5);
		
		int i,j,k;	
		double[] dbBoxPos = new double[3];
		dbBoxPos[0] = dbPoint[0] - dbOutterRadius; 
		dbBoxPos[1] = dbPoint[1] - dbOutterRadius; 
		dbBoxPos[2] = dbPoint[2] - dbOutterRadius; 


		double[] dbBoxPosVoxV = dbBoxPos.clone();
		dbBoxPosVoxV[0] *= dbInvSizeX;
		dbBoxPosVoxV[1] *= dbInvSizeY;
		dbBoxPosVoxV[2] *= dbInvSizeZ;
		
		double dbSphereValue = 0;
		double dbInnerSphereValue = 0;
		int iInnerSpherePixels = 0;

		double[] dbPointV = new double[3];
		double[] dbPointU = new double[3];
			
		for (k=0;k<z;k++) {
			dbPointV[2] = dbBoxPosVoxV[2] + k;
			dbPointU[2] = dbBoxPos[2] + (double) k * m_dbSize[2];
			for (j=0;j<y;j++) {
				dbPointV[1] = dbBoxPosVoxV[1] + j;
				dbPointU[1] = dbBoxPos[1] + (double) j * m_dbSize[1];
				for (i=0;i<x;i++) { 
					dbPointV[0] = dbBoxPosVoxV[0] + i; 
					dbPointU[0] = dbBoxPos[0] + (double) i * m_dbSize[0];
					
					// Adding 0.5 before truncation rounds non-negative coordinates to the nearest
					// voxel; the bounds checks below discard samples outside the volume.
					int tx = (int)(dbPointV[0] + 0.5);
					int ty = (int)(dbPointV[1] + 0.5);
					int tz = (int)(dbPointV[2] + 0.5);
					
					double dbDistance = distance(dbPointU,dbPoint);

					if (dbDistance < dbHalo) {
						if ((tx >= 0) && (ty >=0) && (tz >=0) && (tx < m_iSize[0]) && (ty < m_iSize[1]) && (tz < m_iSize[2])) {
							m_fSphereImage[tz][tx + m_iSize[0]*ty] = 4000;
						}
					} else if ((dbDistance > m_fRadius) && (dbDistance < dbOutterRadius)) {
						if ((tx >= 0) && (ty >=0) && (tz >=0) && (tx < m_iSize[0]) && (ty < m_iSize[1]) && (tz < m_iSize[2])) {
							m_fSphereImage[tz][tx + m_iSize[0]*ty] = 1000;
						}
					}
				}
			}
		}

	}
	
	
	
	/**
	 * Runs fitSphereEx with simplex sizes 1 through 9 in physical units and returns the first
	 * accepted centre, or null when all nine runs fail.
	 */
	public double[] fitSphere(double [] dbStartPoint) {
		for (double i=1;i<10;i+=1) {
			double[] dbReturn = fitSphereEx(dbStartPoint, i);
			if (dbReturn != null) return dbReturn;			
		}
		return null;
	}
	
	/**
	 * Minimises value from dbStartPoint with a Nelder-Mead simplex of the given side length for up
	 * to 200 iterations. It returns the lowest-cost vertex seen, or null when the run is abandoned
	 * or ends with a cost above 500.
	 */
	public double [] fitSphereEx(double [] dbStartPoint,double dbNMSimplex) {
		// returns center of detected sphere

		double dbBestValue = 1e9;
    	double[] dbCurrentMin = dbStartPoint.clone();
		final double EARLY_EXIT_MARKER = 500;
		final int MAX_ITERATIONS = 200;

		// Orders simplex vertices by ascending cost, so getPoint(0) reads the best vertex after
		// each iteration.
		Comparator comparator = new Comparator<PointValuePair>() {
            @Override
            public int compare(PointValuePair o1, PointValuePair o2) {
                return Double.compare(o1.getValue(), o2.getValue());
            }
        };
		
		
    	double [] dbD = dbCurrentMin.clone();
    	// Three dimensions for the centre's x, y and z; build places the initial simplex at the
    	// start point.
    	NelderMeadSimplex optim = new NelderMeadSimplex(3,dbNMSimplex);
    	optim.build(dbD);

    	// Counts iterations since the last improvement; it is only reported in the log.
    	int iFutile = 0;
    	for (int i=0;i<MAX_ITERATIONS;i++) {
    		optim.iterate(this,comparator);
    		double dbValue = optim.getPoint(0).getValue();
    		if (dbValue < dbBestValue) {
    			dbBestValue = dbValue;
    			dbCurrentMin = optim.getPoint(0).getPoint().clone();
    			System.out.println("Got improvement at i = " + i + " n futile attempts: " + iFutile + " value: " + dbValue);
    			iFutile = 0;
    		} else {
    			iFutile++;
    		}
    		// From iteration 67 on (i > 66), a best cost still above 1000 aborts the run.
    		if ((i > MAX_ITERATIONS/3) && (dbBestValue > EARLY_EXIT_MARKER*2.0)) {
    			System.out.println("Early exit since seems futile");
    			return null;
    		}
    	}
    			
    	System.out.println("Best value: " + dbBestValue);

    	// Final acceptance threshold: a best cost above 500 counts as no sphere found.
    	if (dbBestValue > EARLY_EXIT_MARKER) return null;
    	
    	return dbCurrentMin;
	}	
	

	/**
	 * Loads a 500³ volume of 16-bit samples at 0.4 spacing and fits a sphere from each start
	 * voxel. It paints and prints each hit in voxel indices, then writes the modified volume to
	 * temp.raw in the same layout.
	 */
	public static void main(String[] args) {
		int xs  = 500;
		int ys  = 500;
		int zs  = 500;
		
		double xres = 0.4;
		double yres = 0.4;
		double zres = 0.4;

		
		// image storage
		short[][] fSphereImage = new short[zs][xs*ys];
		
		// read in volume
		String fileName = "ST_500x500x500.raw";
		
		try {
			DataInputStream dataInput = new DataInputStream(new FileInputStream(fileName));
			// Each slice is 500*500*2 = 500000 bytes.
			byte[] rawRead = new byte[xs*ys*2];
			for (int k=0;k<zs;k++) {
				System.out.print(".");
				dataInput.read(rawRead);
				for (int i=0;i<xs*ys;i++) {
					// Samples are big-endian: the first byte of each pair is the high byte.
					int ibbyte = (int) (rawRead[2*i + 1]) & 0xff;
					int iabyte = (int) (rawRead[2*i + 0]) & 0xff;
					int value = (iabyte<<8) + ibbyte;
					fSphereImage[k][i] = (short)value;
				}
			}
			System.out.println();
			dataInput.close();
		} catch (Exception e) {
			System.out.println(e);
			return;
		}
		
		JawTrackingSphereFitting fitter = new JawTrackingSphereFitting(fSphereImage,xs,ys,zs,xres,yres,zres);
		
		// Start points are voxel index triples, converted below to physical units by multiplying
		// with the spacing; (115,110,115) becomes (46, 44, 46).
		double [] dbStartPoints = new double[] {
				115,110,115,
		};

		for (int i=0;i<dbStartPoints.length/3;i++) {
			double[] dbStartPoint = new double[3];
			dbStartPoint[0] = dbStartPoints[i*3] * xres;
			dbStartPoint[1] = dbStartPoints[i*3+1] * yres;
			dbStartPoint[2] = dbStartPoints[i*3+2] * zres;
			
			double[] dbReturn = fitter.fitSphere(dbStartPoint);
			if (dbReturn != null) {
				
				// Painting comes before the conversion back to voxels because rasterizeSphere
				// expects physical units; the painted markers also affect the fit from any later
				// start point.
				fitter.rasterizeSphere(dbReturn);
				dbReturn[0] /= xres;
				dbReturn[1] /= yres;
				dbReturn[2] /= zres;
				for (double d : dbReturn) System.out.println(d);
				
			}
		}
		
		
		try {
			DataOutputStream dataOutput = new DataOutputStream(new FileOutputStream("temp.raw"));
			byte[] rawWrite = new byte[xs*ys*2];
			for (int k=0;k<zs;k++) {
				System.out.print(".");
				for (int i=0;i<xs*ys;i++) {
					// Written back high byte first, matching the input order.
					rawWrite[2*i + 1] = (byte) (fSphereImage[k][i] & 0xFF);
					rawWrite[2*i + 0] = (byte) ((fSphereImage[k][i] >> 8) & 0xFF);
				}
				dataOutput.write(rawWrite);
			}
			System.out.println();
			dataOutput.close();
		} catch (Exception e) {
			System.out.println(e);
			return;
		}
		
	}	

} // class JawTrackingSphereFitting
