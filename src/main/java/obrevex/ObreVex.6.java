package obrevex;

import drabero.CalibrationToolkit;

import elterel.Debug3D;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Map;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import tallelio.MAT;

public class ObreVex {
	
	private int LASER_IMAGE_WIDTH = 752;

	private int FINAL_MESH_WIDTH = 100;

	private int FINAL_MESH_HEIGHT = 100;

	private int NUMBER_OF_CALIBRATION_IMAGES = 400;


	private int NUMBER_OF_FACE_IMAGES = 400;

	/** Folder to store results. */
	private String m_ResultDir;

	public Debug3D Debug3D_2 = null;

	private boolean m_finished = false; 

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
			// Each per-camera mesh is 752 by 200, since the face images are split evenly between
			// the two cameras.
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
		// Appends 1 to make xyz homogeneous before applying the 4x4 pose.
		MAT xyz1 = pose.times(MAT.MAT(xyz,MAT.$,1));
		// Divides by the homogeneous w coordinate so the result is a plain 3-vector again.
		return xyz1.get(MAT.range(1,3)).times(1.0/xyz1.gets(4));
	}

	/**
	 * Builds the world transform from the "Pcor" and "Ncor" entries of the first two calibration
	 * maps.
	 */
	public MAT toWorldMAT(Map <String , MAT>[] matlabcalibmaps)
	{
		MAT Protc0 = matlabcalibmaps[0].get("Pcor");
		MAT Nrotaxis0 = matlabcalibmaps[0].get("Ncor");
		MAT Protc1 = matlabcalibmaps[1].get("Pcor");
		MAT Nrotaxis1 = matlabcalibmaps[1].get("Ncor");

		return toWorldMAT(Protc0, Nrotaxis0, Protc1, Nrotaxis1);

	}

	private MAT toWorldMAT(MAT Protc0, MAT Nrotaxis0, MAT Protc1, MAT Nrotaxis1)
	{

		// World frame is the mean of both cameras' rotation centres and axes, so neither camera's
		// calibration is preferred.
		MAT Pavg = Protc0.plus(Protc1).times(0.5);

		MAT Navg = Nrotaxis0.plus(Nrotaxis1).times(0.5);

		MAT Zw = MAT.MAT(0,0,1).transp();

		// Axis-angle vector cross(Z, Navg)*acos(Z·Navg) turned into a rotation matrix; the angle
		// is only right when Navg is unit length, and parallel Z and Navg give a zero cross
		// product.
		MAT Rw = CalibrationToolkit.rodrigues(MAT.cross(Zw, Navg).times(MAT.acos(MAT.scalar(MAT.dot(Zw, Navg)))));

		MAT Mtrans = MAT.eye(4);
		Mtrans.set(MAT.range(1,3), 4, Pavg.times(-1));

		MAT Mrot = MAT.eye(4);
		Mrot.set(MAT.range(1,3), MAT.range(1,3), Rw);

		// Translation is applied first, so the mean rotation centre becomes the world origin
		// before the rotation is applied.
		return Mrot.times(Mtrans);
	}

	/**
	 * Draws both cameras' calibration in world space and returns the summed x gap between their
	 * laser planes over an 11 by 11 sample grid.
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

			MAT Protc = (MAT) matlabcalibmap.get("Pcor");
			MAT Nrotaxis = (MAT) matlabcalibmap.get("Ncor");

			// Rotation centre as a sphere, with the rotation axis drawn as an arrow twice its
			// length.
			dbg.addSphere(col, transform(Mw,Protc), 0.1);

			dbg.addArrow(col, transform(Mw,Protc), transform(Mw,Protc.plus(Nrotaxis.times(Integer.valueOf(2)))));

			int n_ima = MAT.iscalar(matlabcalibmap.get("n_ima"));

			// Calibration images are numbered from 1; "Rc_0"/"Tc_0" is the reference pose, drawn
			// separately in blue.
			for(int j=1;j<=n_ima;j+=1)
			{
				MAT Rc = (MAT) matlabcalibmap.get("Rc_"+j);
				MAT Tc = (MAT) matlabcalibmap.get("Tc_"+j);

				MAT A, B;

				A = CalibrationToolkit.toCalib(MAT.MAT(0,0,0).transp(), Rc, Tc);
				B = CalibrationToolkit.toCalib(MAT.MAT(0,0,2).transp(), Rc, Tc);
				dbg.addArrow(col, transform(Mw,A), transform(Mw,B));
			}

			MAT Rc0 = (MAT) matlabcalibmap.get("Rc_0");
			MAT Tc0 = (MAT) matlabcalibmap.get("Tc_0");

			MAT Po;
			MAT Pz;

			Po = CalibrationToolkit.toCalib(MAT.MAT(0,0,0).transp(), Rc0, Tc0);
			Pz = CalibrationToolkit.toCalib(MAT.MAT(0,0,2).transp(), Rc0, Tc0);
			dbg.addArrow(Color.blue, transform(Mw,Po), transform(Mw,Pz));


			int middle = NUMBER_OF_CALIBRATION_IMAGES/2;
			double inomid = ((MAT)matlabcalibmap.get("Ino")).gets(1);

			double dtheta = MAT.scalar(matlabcalibmap.get("dtheta"));
			// Rotation angle from the reference image Ino to image 200 (half of 400), e.g. dtheta
			// 0.9 and Ino 180 give 0.9*20 = 18.
			double delta = dtheta*(middle-inomid);
			
			MAT R0 = (MAT) matlabcalibmap.get("Rc_0");
			MAT T0 = (MAT) matlabcalibmap.get("Tc_0");

			MAT [] RT1 = rotateCamera(R0, T0, Protc, Nrotaxis,delta);

			MAT R = RT1[0];
			MAT T = RT1[1];

			MAT lplanetovision = (MAT) matlabcalibmap.get("lplane");

			MAT nplane = lplanetovision.get(MAT.range(1,3));
			double dplane = lplanetovision.gets(4);

			// A = -d*n is the foot of the plane n·X + d = 0 nearest the origin when n is unit
			// length; B = A + n marks the normal's tip, so both map to world space and the normal
			// is their difference.
			MAT A = nplane.times(-dplane);
			MAT B = A.plus(nplane);

			MAT Av = CalibrationToolkit.toCalib(A, R, T);
			MAT Bv = CalibrationToolkit.toCalib(B, R, T);

			MAT Ao = transform(Mw,Av);
			MAT No = transform(Mw,Bv).minus(Ao);
			dbg.addDisk(col, Ao, No, 5.0);

			// Plane offset b satisfies No·P + b = 0 for points P on the plane, with Ao as the
			// point on it.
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

			// Three hits on lines parallel to x span a 10 by 10 grid patch lying in the laser
			// plane, one unit apart along y and z.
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
			
			// One sphere per "Lno" image, at camera-frame point (0,0,-1) after rotating the camera
			// to that image's angle.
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

		// Samples x from 0 to 10 and z from -5 to 5, 121 lines in all; this is the same error
		// calculateCalibrationError computes, without drawing.
		for(int x=0;x<=10;x++)
		{
			for(int z = -5;z<=5;z++)
			{
				MAT P00 = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,x,z).t(), MAT.MAT(1,x,z).t(),
						n0, b0);

				MAT r = CalibrationToolkit.linePlaneIntersection(MAT.MAT(-1,x,z).t(), MAT.MAT(1,x,z).t(),
						n1, b1);
				
				// Only the x component of the gap is summed: the two sample lines run along x, so
				// both hits share y and z and differ only in x.
				double err0 = Math.abs(r.minus(P00).gets(Integer.valueOf(1),Integer.valueOf(1)));

				err += err0;
			}
		}
		
		dbg.add(Debug3D.createGrid(Color.gray, 20, 20, new Point3d(-10,-10,0), new Vector3d(1,0,0), new Vector3d(0,1,0)));

		
		return err;

	}
	
	/**
	 * Returns Euclidean distances between the two calibrations' rotation centres (index 0) and
	 * rotation axes (index 1).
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
	 * Same plane construction and 121-sample x-gap sum as displayCalibResults, with no display.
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

			MAT Protc = (MAT) matlabcalibmap.get("Pcor");
			MAT Nrotaxis = (MAT) matlabcalibmap.get("Ncor");

			int middle = NUMBER_OF_CALIBRATION_IMAGES/2;
			double inomid = ((MAT)matlabcalibmap.get("Ino")).gets(1);

			double dtheta = MAT.scalar(matlabcalibmap.get("dtheta"));
			double delta = dtheta*(middle-inomid);
			
			MAT R0 = (MAT) matlabcalibmap.get("Rc_0");
			MAT T0 = (MAT) matlabcalibmap.get("Tc_0");

			MAT [] RT1 = rotateCamera(R0, T0, Protc, Nrotaxis,delta);

			MAT R = RT1[0];
			MAT T = RT1[1];

			MAT lplanetovision = (MAT) matlabcalibmap.get("lplane");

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
	
	public ObreVex() {

		m_finished = false; 

	}

	public boolean isFinished()
	{
		return m_finished;
	}


}
