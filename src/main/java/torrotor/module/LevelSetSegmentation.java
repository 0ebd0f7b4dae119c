/*
 * Runs an interactive 3D level-set segmentation over a short-valued volume, with a signed field
 * phi in which negative values mark the selected region. startSegmentation starts a background
 * thread that executes run(): each pass splits a box around the current center point into z slabs,
 * lets one PhiEvolutionThread per slab write an update of phi into the temp buffer in parallel,
 * then calls swapPhi. Every pass, sphere edit, center change and clear takes m_phiEditLock, so
 * edits land only between whole passes. The loop ends when stopSegmentation or clearPhi clears the
 * running flag, or after 300 passes with no setCenterPos call.
 */
package torrotor.module;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class LevelSetSegmentation implements Runnable {

	/**
	 * Pass budget: startSegmentation and setCenterPos both reset the countdown to this value, and
	 * run() exits once it reaches zero.
	 */
	final int MAX_ITERS_TO_RUN_WITHOUT_INTERACTION = 300;
	
	LevelSetSegmentationData m_levelSetData;
	int m_numberOfThreads;
	
	// Needed to pass to the threads
	private Vector3f m_centerPos;
	
	Thread m_backgroundSegmentationThread;
	
	/**
	 * Both flags are checked by startSegmentation, so a new run is refused until the previous
	 * run() loop has left and shut down its pool, not merely been asked to stop.
	 */
	private boolean m_isRunning;
	/**
	 * Converted to voxels in redistributeWork by dividing by the x resolution only, with a floor
	 * of 6 voxels.
	 */
	private double m_affectedRadiusInMM;
	/**
	 * Held for one whole evolution pass, from work split to swap, so the draw, erase, clear and
	 * center edits wait for the pass to finish.
	 */
	private Object  m_phiEditLock;
	
	private LevelSetScreenRepaintCallback m_screenRepaintCallback;
	private boolean m_runFinished;

	/**
	 * Read only when run() builds its callables, so a change made during a run takes effect at the
	 * next startSegmentation.
	 */
	private double m_viscosity;

	// A safety measure to avoid background tasks to run when GUI is not visible
	// and user is not interacting with segmentation. This measure is used to
	// guarantee eventual termination
	private int m_iterationsLeftBeforeForcedAbort;
	
	public LevelSetSegmentation(short[][] image, int xs, int ys, int zs, double xres, double yres, double zres){
		
		m_levelSetData = new LevelSetSegmentationData(image, xs, ys, zs, xres, yres, zres);
		
		// For example, 8 processors give min(3, 7) = 3 threads, and 1 or 2 processors give 1
		// thread.
		m_numberOfThreads = Math.min(
				3,
				Math.max(1, Runtime.getRuntime().availableProcessors()-1));
		
		System.out.println("Tooth segmentation will use " + m_numberOfThreads + " threads");
		
		m_backgroundSegmentationThread = null;
		
		m_phiEditLock = new Object();
		
		// Starts as true so the first startSegmentation passes its guard.
		m_runFinished = true;
		m_isRunning = false;
		
		m_viscosity = 0.75;
		
		// Zero until startSegmentation sets the budget, so run() called before that exits at once.
		m_iterationsLeftBeforeForcedAbort = 0;
	}

	// Split the region around the center point into z slabs, one per evolution thread.
	private void redistributeWork(List<PhiEvolutionThread> list) {
		
		final double BORDER_RESISTANCE_STRENGTH = 0.10;
		
		final double MIN_BORDER_RESISTANCE_AT_HIGH_RADIUS = 0.04;
		
		final int EXTRA_MARGIN_IN_VOXELS = 10;
		
		// Box is radius plus a 10-voxel margin, clipped so every voxel keeps a neighbour on each
		// side; for example center (100,100,50) with radius 8 gives x from 82 to 119 and z from 32
		// to 69 on a large volume.
		float radiusVox = (float) Math.max(6.0, m_affectedRadiusInMM/m_levelSetData.m_xres);
		int startX = Math.max(1, (int)(m_centerPos.x - radiusVox) - EXTRA_MARGIN_IN_VOXELS); 
		int startY = Math.max(1, (int)(m_centerPos.y - radiusVox) - EXTRA_MARGIN_IN_VOXELS);
		int startZ = Math.max(1, (int)(m_centerPos.z - radiusVox) - EXTRA_MARGIN_IN_VOXELS);
		int endX = Math.min(m_levelSetData.m_xs - 1, (int)(m_centerPos.x + radiusVox + (1 + EXTRA_MARGIN_IN_VOXELS)));
		int endY = Math.min(m_levelSetData.m_ys - 1, (int)(m_centerPos.y + radiusVox + (1 + EXTRA_MARGIN_IN_VOXELS)));
		int endZ = Math.min(m_levelSetData.m_zs - 1, (int)(m_centerPos.z + radiusVox + (1 + EXTRA_MARGIN_IN_VOXELS)));
		
		// assume square distribution.
		int increment = Math.max(1, (endZ - startZ) / m_numberOfThreads);
		
		int curZ = startZ;

		Vector3f tmpVect = new Vector3f(m_centerPos);
		tmpVect.sub(new Vector3f(startX, startY, startZ));
		
		// Squared distance from the center to the box's low corner, margin included.
		double distAtStartOfSlowdown = tmpVect.lengthSquared();
		
		// Makes the step factor dt/(1 + scaleStr*d²) fall from dt at the center to dt*0.04/0.10 at
		// that corner: 1 + (0.10-0.04)/0.04 = 2.5, so the step there is 0.1/2.5 = 0.04.
		double scaleStr = (BORDER_RESISTANCE_STRENGTH - MIN_BORDER_RESISTANCE_AT_HIGH_RADIUS) / (MIN_BORDER_RESISTANCE_AT_HIGH_RADIUS * distAtStartOfSlowdown);
		
		for (int k=0; k<m_numberOfThreads; k++){
			
			// Non-last slabs are clipped to zs - 1 so the z+1 neighbour read stays in range.
			int endZ2 = Math.min(m_levelSetData.m_zs - 1, curZ + increment);
			
			if(k == m_numberOfThreads - 1){
				// last. Make sure we cover until the end. 
				endZ2 = endZ-1;
			}
			
			// Every slab shares the same x/y range, center and scale factor; only the z range
			// differs.
			list.get(k).setCenterPointAndCalculationArea(m_centerPos, startX, endX, startY, endY, curZ, endZ2, scaleStr);
			curZ = endZ2;
		}
		
	}

	@Override
	public void run() {
				
		m_runFinished = false;
		
		
		List<PhiEvolutionThread> list = new ArrayList<PhiEvolutionThread>();
		// One pool and one callable per thread are reused for every pass, and only their areas are
		// reset each time.
		ExecutorService threadExecutor = Executors.newFixedThreadPool(m_numberOfThreads);
	   
		for (int k=0; k<m_numberOfThreads; k++){
			list.add(new PhiEvolutionThread(m_levelSetData, m_viscosity));
		}
		
		while(m_isRunning && (m_iterationsLeftBeforeForcedAbort > 0)){
			
			synchronized (m_phiEditLock) {
				
				// Redone each pass because setCenterPos may have moved the center since the last
				// one.
				redistributeWork(list);
				
				try {
					// Blocks until every slab has finished; slabs read only phi and write disjoint
					// z ranges of temp, so they never see each other's output within a pass.
					threadExecutor.invokeAll(list);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}				
				
				// Runs only after all slabs are done, so the next pass reads a field updated as a
				// whole.
				m_levelSetData.swapPhi();
				m_iterationsLeftBeforeForcedAbort--;
			}
			
			
			// Called outside the lock so edits queued by the GUI can take it while the screen
			// redraws.
			m_screenRepaintCallback.repaintScreen();
			
			try {
				// Brief pause before re-taking the lock, giving waiting edit calls a chance to get
				// it.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}//outer while
		
		
		threadExecutor.shutdown();
		try {
			// Waits at most 10 seconds for pool threads, then marks the run finished regardless.
			threadExecutor.awaitTermination(10000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		
		m_runFinished = true;
	}

	public void drawControlSphere(Vector3f centerInRealVolumeCoords, double radiusRealWorldCoords) {

		synchronized (m_phiEditLock) {
		
			
		
		// Voxel radius uses the x resolution for all three axes.
		float radiusVoxels = (float) (radiusRealWorldCoords / m_levelSetData.m_xres);
		
		// Box extends 5 voxels below and 6 above the sphere, clipped to keep one voxel away from
		// each volume face.
		int startX = Math.max(1, (int)(centerInRealVolumeCoords.x - radiusVoxels) - 5); 
		int startY = Math.max(1, (int)(centerInRealVolumeCoords.y - radiusVoxels) - 5);
		int startZ = Math.max(1, (int)(centerInRealVolumeCoords.z - radiusVoxels) - 5);
		int endX = Math.min(m_levelSetData.m_xs - 1, (int)(centerInRealVolumeCoords.x + radiusVoxels + 6));
		int endY = Math.min(m_levelSetData.m_ys - 1, (int)(centerInRealVolumeCoords.y + radiusVoxels + 6));
		int endZ = Math.min(m_levelSetData.m_zs - 1, (int)(centerInRealVolumeCoords.z + radiusVoxels + 6));
		
		final float maxPhiVal = 1.0f;
		
		final float bandCoreDist = Math.min(radiusVoxels, 10);
		final float rampingDist = 3;
		
		
		for(int z=startZ; z<endZ; z++){
			
			float deltaZ = z - centerInRealVolumeCoords.z;
			
			for (int y=startY; y<endY; y++){
				
				float deltaY = y - centerInRealVolumeCoords.y;
							
				for(int x=startX; x<endX; x++){
					
					float deltaX = x - centerInRealVolumeCoords.x;
					
					float distVox = (float) Math.sqrt(deltaX*deltaX + deltaY*deltaY + deltaZ*deltaZ);
					
					// Signed distance to the sphere surface over a 3-voxel ramp, clipped to [-1,
					// 1]; with radius 10, distance 4 gives -2 then -1, distance 11.5 gives 0.5,
					// distance 14 gives 1.
					float newPhi = (distVox - radiusVoxels)/rampingDist;
					
					if(newPhi < - maxPhiVal) newPhi = -maxPhiVal;
					if(newPhi > maxPhiVal) newPhi = maxPhiVal;
					
					final int idx = m_levelSetData.m_xs*y + x;
	
					
					// Anything but air incorporates, currently
					// !TODO could this be removed if already set as incorporate
					if(m_levelSetData.m_image[z][idx] > 1600){
						// Taking the minimum means drawing can only make phi more negative,
						// growing the region and never shrinking it; writing temp too keeps both
						// buffers in step before the next swap.
						m_levelSetData.m_phi[z][idx] = m_levelSetData.m_temp[z][idx] = 
								Math.min(newPhi, m_levelSetData.m_phi[z][idx]);						
	
					}
				}
			}
		}
		}
		
	}
	
	public void eraseControlSphere(Vector3f centerInRealVolumeCoords, double radiusRealWorldCoords) {
		synchronized (m_phiEditLock) {
		
		float radiusVoxels = (float) (radiusRealWorldCoords / m_levelSetData.m_xres);
		
		// Tighter margin than drawing, 1 below and 2 above, since only voxels strictly inside the
		// radius change.
		int startX = Math.max(1, (int)(centerInRealVolumeCoords.x - radiusVoxels) - 1); 
		int startY = Math.max(1, (int)(centerInRealVolumeCoords.y - radiusVoxels) - 1);
		int startZ = Math.max(1, (int)(centerInRealVolumeCoords.z - radiusVoxels) - 1);
		int endX = Math.min(m_levelSetData.m_xs - 1, (int)(centerInRealVolumeCoords.x + radiusVoxels + 2));
		int endY = Math.min(m_levelSetData.m_ys - 1, (int)(centerInRealVolumeCoords.y + radiusVoxels + 2));
		int endZ = Math.min(m_levelSetData.m_zs - 1, (int)(centerInRealVolumeCoords.z + radiusVoxels + 2));
		
		
		float radius2 = radiusVoxels * radiusVoxels;
		
		for(int z=startZ; z<endZ; z++){
			
			float deltaZ = z - centerInRealVolumeCoords.z;
			
			for (int y=startY; y<endY; y++){
				
				float deltaY = y - centerInRealVolumeCoords.y;
							
				for(int x=startX; x<endX; x++){
					
					float deltaX = x - centerInRealVolumeCoords.x;
					
					float distVoxSqr = deltaX*deltaX + deltaY*deltaY + deltaZ*deltaZ;
					
					final int idx = m_levelSetData.m_xs*y + x;
	
					
					// 1.001 is above the [-1, 1] range the evolution clamps to, so
					// PhiEvolutionThread copies these voxels unchanged and they stay outside until
					// a later draw lowers them.
					if(distVoxSqr < radius2){
						m_levelSetData.m_phi[z][idx] = 1.001f;
						m_levelSetData.m_temp[z][idx] = 1.001f;
					}
				}
			}
		}
		
		}
	}

	public boolean isInside(Vector3d positionInMicroMeters) {
		return m_levelSetData.isInside(positionInMicroMeters);
	}

	/**
	 * Set xyz position of current touch point (or mouse pos) 
	 * @param m_centerPos
	 */
	public void setCenterPos(Vector3f m_centerPos) {
		
		// Taken under the lock so the center cannot change in the middle of a pass, and each call
		// refreshes the pass budget; the vector is stored by reference, not copied.
		synchronized (m_phiEditLock) {
			this.m_centerPos = m_centerPos;
			m_iterationsLeftBeforeForcedAbort = MAX_ITERS_TO_RUN_WITHOUT_INTERACTION;
		}
	}
	
	// This call does not block. Stop flag is processed in run()
	public synchronized void stopSegmentation(){
		m_isRunning = false;
	}

	public synchronized void startSegmentation(Vector3f center, double affectedRadiusInMM, LevelSetScreenRepaintCallback callback) {
		
		// A run that was stopped but whose loop has not ended yet still counts as busy here.
		if(m_isRunning || !m_runFinished){
			System.out.println("Asked to start segmentation, but already segmenting!");
			return;
		}
		
		m_affectedRadiusInMM = affectedRadiusInMM;
		m_centerPos = center;
		m_screenRepaintCallback = callback;
		m_isRunning = true;
		m_iterationsLeftBeforeForcedAbort  = MAX_ITERS_TO_RUN_WITHOUT_INTERACTION;
		
		// The background thread runs this object's run().
		m_backgroundSegmentationThread = new Thread(this);
		m_backgroundSegmentationThread.start();
		
	}

	// this is destructive.
	public void clearPhi() {
		
		// Cleared before taking the lock, so run() ends after its current pass instead of
		// continuing on the cleared field.
		m_isRunning = false;
		
		synchronized (m_phiEditLock) {
			m_levelSetData.clearPhi();
		}
		
	}

	// Compute bounding box of phi < 0 values
	// format: xstart, ystart, zstart, xend, yend, zend
	// 0 : xstart
	// 1 : ystart
	// 2 : zstart
	// 3 : xend
	// 4 : yend
	// 5 : zend
	public int[] getBoundingBox() {
		
		// Max entries start at 0 and min entries at the volume size, so any voxel with phi < 0
		// moves both.
		int bbox[] = new int[6];
		bbox[0] = m_levelSetData.m_xs; //xstart
		bbox[1] = m_levelSetData.m_ys; //ystart
		bbox[2] = m_levelSetData.m_zs; //zstart
		
		float [][] phi = m_levelSetData.getPhi();
		
		for(int z=0; z<m_levelSetData.m_zs; z++){			
			
			int idx = 0;
			
			for (int y=0; y<m_levelSetData.m_ys; y++){
				for(int x=0; x<m_levelSetData.m_xs; x++, idx++){
					
					if(phi[z][idx] < 0){
						
						if(x < bbox[0]) bbox[0] = x;
						if(y < bbox[1]) bbox[1] = y;
						if(z < bbox[2]) bbox[2] = z;
						if(x > bbox[3]) bbox[3] = x;
						if(y > bbox[4]) bbox[4] = y;
						if(z > bbox[5]) bbox[5] = z;						
					}
				}
			}
		}
		
		// Add some margin to ensure it encompases the phi<<0 region
		bbox[0] -= 2;
		// Margin 2 below and 3 above; for example phi < 0 at x 10 to 20 gives x range 8 to 23.
		// With no negative voxel, each start ends up 2 below the size and each end at 3, so start
		// exceeds end.
		bbox[1] -= 2;
		bbox[2] -= 2;
		bbox[3] += 3;
		bbox[4] += 3;
		bbox[5] += 3;
		
		if(bbox[0] < 0) bbox[0] = 0;
		if(bbox[1] < 0) bbox[1] = 0;
		if(bbox[2] < 0) bbox[2] = 0;
		// Ends are clipped to the size itself, not size - 1, and serve as exclusive limits in
		// smoothPhi.
		if(bbox[3] > m_levelSetData.m_xs) bbox[3] = m_levelSetData.m_xs;
		if(bbox[4] > m_levelSetData.m_ys) bbox[4] = m_levelSetData.m_ys;
		if(bbox[5] > m_levelSetData.m_zs) bbox[5] = m_levelSetData.m_zs;
			
		return bbox;
	}

	// Use a simple 3x3x3 filter to smooth out discontinuity from marching cube meshing if desired
	public void smoothPhi(int [] bbox){
		
		// Reads phi and writes temp, then calls swapPhi; only voxels inside the bounding box and
		// at least one voxel from each face are written.
		float [][] phi = m_levelSetData.m_phi;
		float [][] temp = m_levelSetData.m_temp;
		
		for(int z=Math.max(1, bbox[2]); z<Math.min(m_levelSetData.m_zs - 1, bbox[5]); z++){
		
			for (int y=Math.max(1, bbox[1]); y<Math.min(m_levelSetData.m_ys - 1, bbox[4]); y++){
				
				for(int x=Math.max(1, bbox[0]); x<Math.min(m_levelSetData.m_xs - 1, bbox[3]); x++){
					
					int idx0 = m_levelSetData.m_xs*y + x;
					temp[z][idx0] = 0;
					
					for(int oz=-1; oz<=1; oz++){
						for(int oy=-1; oy<=1; oy++){
							for(int ox=-1; ox<=1; ox++){
								// Sums all 27 neighbours, centre included, with the row step xs
								// for y and the slice index for z.
								temp[z][idx0] += phi[z + oz][idx0 + m_levelSetData.m_xs*oy + ox];
							}
						}
					}
					
					temp[z][idx0] *= 0.1111111f;
				}
			}
		}
		
		m_levelSetData.swapPhi();
		
	}

	public float[][] getPhi() {
		return m_levelSetData.getPhi();
	}

	// d is clamped to [0, 1] and mapped to a beta in [0.5, 1]
	public void setViscosity(double d) {
		
		if(d < 0) d = 0;
		if(d > 1) d = 1;
		
		// For example d = 0 gives 0.5, d = 0.4 gives 0.7, and d = 1 gives 1.0.
		m_viscosity = (0.5 + 0.5 * d);
		
		System.out.println("Beta: " + m_viscosity);
	}

	/**
	 * One callable per z slab; call() computes a single explicit update step of phi for its box
	 * into the shared temp buffer.
	 */
	private class PhiEvolutionThread implements  Callable<Boolean>  {

		int m_xStart, m_xEnd, m_yStart, m_yEnd, m_zStart, m_zEnd;
		LevelSetSegmentationData m_levelSetData;
		Vector3f m_center;
		double  m_scaler;
				
		
		PhiEvolutionThread(LevelSetSegmentationData data, Vector3f center, int startx, int endx, int starty, int endy, int startz, int endz){
			m_levelSetData = data;
			m_center = center;
			m_xStart = startx;
			m_xEnd = endx;
			m_yStart = starty;
			m_yEnd = endy;
			m_zStart = startz;
			m_zEnd = endz;
			m_scaler = 0;
			m_beta = 0.7; // viscosity
			
		}

		
		// Constructor for relocatable Level set data shell
		public PhiEvolutionThread(LevelSetSegmentationData data, double beta){
			m_levelSetData = data;
			m_center = new Vector3f(0, 0, 0);
			m_xStart = 0;
			m_xEnd = 0;
			m_yStart = 0;
			m_yEnd = 0;
			m_zStart = 0;
			m_zEnd = 0;
			m_scaler = 0;
			m_beta = beta; // viscosity
		}
		
		LevelSetSegmentationData getLevelSetSegmentationData(){
			return m_levelSetData;
		}
		
		/**
		 * Returns x squared
		 */
		private double squared(double x){
			return x*x;
		}
		
		

		public void run() {

			final double maxSpeedCutOff = 0.07853981633974483;
			// XX weights the curvature term, YY the intensity-scaled Laplacian term, and dt is the
			// base step before the distance scale.
			final double XX = 0.6;
			final double YY = 0.25;
			final double dt = 0.1;
			
			int xs = m_levelSetData.m_xs;

			// Copy old value to temp speed matrix. not-touched cells need to persist
			for(int z=m_zStart; z<m_zEnd; z++){
			for (int y=m_yStart; y<m_yEnd; y++){
			for(int x=m_xStart; x<m_xEnd; x++){
				m_levelSetData.m_temp[z][xs*y + x] = m_levelSetData.m_phi[z][xs*y + x];
			}}}
			

			// Generate a list of offsets for the 7x7 in-slice neighbouring area around a voxel
			ArrayList<Integer> offsetList7x7 = new ArrayList<Integer>();
			for(int y=-3; y<=3; y++){
			for (int x=-3; x<=3; x++){
				offsetList7x7.add(xs*y + x);
			}}

			Integer [] offsets7x7 = offsetList7x7.toArray(new Integer[offsetList7x7.size()]) ;
			// phi is only read and temp only written during a pass; bordering slices of
			// neighbouring slabs come from phi, so the result is the same in any thread order.
			float [][] phi = m_levelSetData.m_phi;
			float [][] phiOut = m_levelSetData.m_temp;
			
			
			// Go z slice by slice
			for(int z=m_zStart; z<m_zEnd; z++){
				
				// Mean intensity inside the currently evolving region
				float ok=0;
				float mur=0;
				
				// calculate mean intensities based on a thinner slice
				for (int y=m_yStart + 1; y<m_yEnd-1; y++){			
				for(int x=m_xStart + 1; x<m_xEnd-1; x++){
					
					final int idx0 = xs*y + x;
					
					float phi0 = phi[z][idx0];					
					
					// this should be on the inside of the object
					// Drop outliers from outside by using the phi value as filtering weight
					if(phi0 < 0){						
						phi0 *= (-1.0f);
						mur += phi0;
						ok += m_levelSetData.m_image[z][idx0]*phi0;
					}
				}}
				// Used when the slice has no negative voxel; it matches the intensity threshold
				// drawControlSphere uses.
				float mean = 1600;
				if(mur > 0) mean = ok/mur;

				float invMean = 1.0f/mean;
						
				// from each voxel
				for (int y=m_yStart; y<m_yEnd; y++){
				
					for(int x=m_xStart; x<m_xEnd; x++){
					
						final int idx0 = xs*y + x;
						
						// slow down motion (update) for cells further away from center
						Vector3f dist = new Vector3f(x, y, z);
						dist.sub(m_center);
						
						// At the center this is dt = 0.1, and it shrinks with squared distance as
						// set up by redistributeWork.
						double scaler = dt / (1 + m_scaler*dist.lengthSquared());						
						double phi0 = phi[z][idx0];
					
						// Outside the front: keep the value as it is
						if ( phi0 > 1 ){
							phiOut[z][idx0] = (float) phi0;
							continue;
						}
						
						double u = m_levelSetData.getSpeedTrad(x, y, z, mean);

						// Despite their names, dMinus* are forward differences and dPlus* are
						// backward differences.
						double dMinusX = phi[z][idx0 + 1] - phi0;
						double dPlusX  = phi0 - phi[z][idx0 - 1];
						double dMinusY = phi[z][idx0+xs] - phi0;
						double dPlusY  = phi0 - phi[z][idx0-xs];
						double dMinusZ = phi[z+1][idx0] - phi0;
						double dPlusZ  = phi0 - phi[z-1][idx0];
						
						// calculate curvature slowdown
						double dzx = phi[z][idx0 + 1] - phi[z][idx0 - 1];
						double dzy = phi[z][idx0 + xs] - phi[z][idx0 - xs];
						double dzz = phi[z + 1][idx0] - phi[z - 1][idx0];
						double dzxx = (phi[z][idx0 + 1] + phi[z][idx0 - 1]) - 2*phi0;
						double dzyy = (phi[z][idx0 + xs] + phi[z][idx0 - xs]) - 2*phi0;
						double dzzz = (phi[z + 1][idx0] + phi[z - 1][idx0]) - 2*phi0;
						double dzxy = 0.25 * (phi[z][idx0 - 1 - xs] - phi[z][idx0 - 1 + xs] - phi[z][idx0 + 1 - xs] + phi[z][idx0 + 1 + xs]);
						double dzxz = 0.25 * (phi[z - 1][idx0 - 1] - phi[z + 1][idx0 - 1] - phi[z - 1][idx0 + 1] + phi[z + 1][idx0 + 1]);
						double dzyz = 0.25 * (phi[z - 1][idx0 - xs] - phi[z + 1][idx0 - xs] - phi[z - 1][idx0 + xs] + phi[z + 1][idx0 + xs]);
						
						double magGradZSquared = dzx*dzx + dzy*dzy + dzz*dzz;

						// Upwind squared gradient: backward differences count only when positive
						// and forward differences only when negative.
						double inner = squared(Math.max(dPlusX, 0)) + squared(Math.min(dMinusX, 0))
								+ (squared(Math.max(dPlusY, 0)) + squared(Math.min(dMinusY, 0)))
								+ (squared(Math.max(dPlusZ, 0)) + squared(Math.min(dMinusZ, 0)));
						
						double advection = m_beta * Math.sqrt(inner) * u;
						
						double kappa = 0.0;
						
						// Below 1e-6 the gradient is nearly flat, so curvature is left at 0 to
						// avoid dividing by almost nothing.
						if(magGradZSquared > 1e-6){
							double kappaNum = -dzx*dzy*dzxy 
									+ dzyy*dzx*dzx 
									- dzx*dzz*dzxz 
									+ dzzz*dzx*dzx 
									- dzy*dzx*dzxy 
									+ dzxx*dzy*dzy 
									- dzy*dzz*dzyz 
									+ dzzz*dzy*dzy 
									- dzz*dzx*dzxz 
									+ dzxx*dzz*dzz 
									- dzz*dzy*dzyz 
									+ dzyy*dzz*dzz;
							
							kappa = kappaNum/magGradZSquared;
							kappa *= XX;
						}
						
						
						// Equal to phi + scaler*(kappa - advection + u*YY*laplacian); for example
						// kappa 0, advection 0.35, u 0.5 and laplacian 0.2 give -0.325, and with
						// scaler 0.1 phi drops by 0.0325, moving the voxel toward the inside.
						phiOut[z][idx0] = phi[z][idx0] + (float) (scaler*(kappa - advection - (-u*YY*(dzxx + dzyy + dzzz))));

						// Limit value to [-1, 1]
						if(phiOut[z][idx0] > 1){
							phiOut[z][idx0] = 1;
						}

						if(phiOut[z][idx0] < -1){
							phiOut[z][idx0] = -1;
						}						
						
					} // x, y, z
				} // x, y, z
			} // z

		}

		@Override
		public Boolean call() throws Exception {
			run();
			return true;
		}

		public void setCenterPointAndCalculationArea(Vector3f centerPoint, int xStart, int xEnd, int yStart,
				int yEnd, int zStart, int zEnd, double scaleStr) {
			// Stores the shared center by reference, so a center vector changed in place outside
			// is seen by the next computation.
			m_center = centerPoint;
			m_xStart = xStart;
			m_xEnd = xEnd;
			m_yStart = yStart;
			m_yEnd = yEnd;
			m_zStart = zStart;
			m_zEnd = zEnd;
			m_scaler = scaleStr;
		}

		private double m_beta;

		public void setBeta(double betaScaler) {
			m_beta = betaScaler;			
		}
		
		
	}
}
