/*
 * Holds the shared state and geometry for a model that is drawn as 2D outlines over slice,
 * cross-sectional and panoramic images. Realistic projections first call updateVoxelFile, which
 * loads voxel bytes through the PlanController. They then compose a transform from the plane, the
 * inverted model-in-world matrix and the inverted voxelizing offset, bound the voxel grid with it,
 * and pass both to Implant2D.setRealisticParameters. When no voxel data can be loaded, the
 * cylinder methods find the outline by sampling points on the plane and testing each against a
 * cylinder between two control points. Results are kept in a two-level cache keyed by view name
 * and plane index, which the empty* methods clear by groups of keys.
 */
package torrotor.implant;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import torrotor.module.Constant3D;
import torrotor.panoramic.tools.Shape3DCalculationCache;
import torrotor.renderer.STLObjectJ3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;
import sellemex.tools.VoxelFileReader;

/**
 * Base class for model data displayed on images.
 * Includes the common 2D projection methods, the voxel data handling
 * and a cache of the computed 2D projections.
 */
public abstract class OverlayModel {
	protected double m_AxisRotation = 0;
	protected Color m_Color;
	/**
	 * Used in three places: voxelizing offsets are divided by it when building voxel transforms,
	 * and it is a factor of m_VoxelizingScale and of the fallback cylinder diameter.
	 */
	protected double m_PixelSize = 1;
	/**
	 * Only the entries at index 0 and 1 are read here, as the two ends of the model axis; they are
	 * unrotated or copied before use, so the stored points stay unchanged.
	 */
	protected LinkedList<Point3d> m_CtrlPoints;
	/**
	 * The outer key is a view name such as "X" or "PA", the inner key a plane index as a string;
	 * addProjection fills it and getProjection reads it.
	 */
	protected HashMap<String,HashMap<String,Implant2D>> m_2DCaches = new HashMap<String,HashMap<String,Implant2D>>();
	protected Matrix4d m_RendMatrix;
	/**
	 * Sizes handed to each new Implant2D; m_ZSize is also the index argument for the model
	 * transform in the plane projection.
	 */
	protected int m_XSize = 0,m_YSize = 0,m_ZSize = 0;
	
	/**
	 * Single-bit masks: entry i equals 1 << i for i from 0 to 7.
	 */
	static final int[] m_MASK = {0x01,0x02,0x04,0x08,0x10,0x20,0x40,0x80};

	/**
	 * Projection type given to setRealisticParameters by the panoramic projection; SECTIONAL and
	 * PLANE below play the same role for the other views.
	 */
	public static final int PANORAMIC = 1;
	
	/**
	 * Stays null until initVoxelSource runs; while it is null, updateVoxelFile neither loads data
	 * nor sets m_VoxelizingScale.
	 */
	protected IVoxelSource m_VoxelSource;
	/**
	 * Null means no voxel data: every realistic projection then returns early, and updateVoxelFile
	 * tries to reload on each call.
	 */
	protected byte[] m_VoxelData;
	/** The last overlay-library id, which created the current voxel data. */
	protected int m_CurrentLibId = 0;
	/**
	 * Source of the raw voxel bytes, looked up by file name; without it updateVoxelFile cannot
	 * load data.
	 */
	protected PlanController m_PlanController = null;
	/** Set by lock(); marks the model as not to be modified. */
	protected boolean m_IsLocked = false;
	
	private boolean m_IsCrown = false;
	public STLObjectJ3D m_STLObject;
	public final static int ALL = 0;
	public final static int SECTIONAL = 2;
	public final static int SECTIONAL_TMJ = 3;
	public final static int AXIAL = 4;
	/**
	 * PLANE holds the same value as AXIAL and is the type passed by get2DPlaneRealisticProjection.
	 */
	public final static int PLANE = 4;
	/**
	 * Scale per x, y and z axis; the fallback cylinder in get2DHURealisticProjection is widened by
	 * the larger of the x and y entries.
	 */
	protected double[] m_AxisScales = {1.0,1.0,1.0};
	/**
	 * Passed to every Implant2D created here.
	 */
	protected boolean m_CanScale = false;
	/**
	 * Recomputed by updateVoxelFile whenever a reload is attempted with a voxel source present.
	 * Its inverse is the voxel edge length in millimetres used for bounding boxes, and the
	 * panoramic transform is multiplied by it.
	 */
	protected float m_VoxelizingScale;
	private Point3f[] m_CoordSTLRend;
	private float[] m_ZRangesSTLRend;
	private int[] m_ZRangesiSTLRend;
	private int[][] m_XRangesiSTLRend;
	private float[][] m_XRangesSTLRend;
	private float[] m_BoundingRanges;
	/**
	 * Starts as an empty cache; flushSTLRendCache sets it to null, so getShape3DCalcCache can
	 * return null until setShape3DCalcCache is called.
	 */
	private Shape3DCalculationCache m_Shape3DCalcCache = new Shape3DCalculationCache();
	private DecimalFormat m_SixDigitFormat;
	public abstract int getId();
	public abstract int getLibraryId();
	public abstract String getSourceFile();
	public abstract Shape3D get3DShape();
	public abstract void setColor(Color color);
	public abstract boolean isRealistic();
	public abstract boolean isLocked();
	public abstract boolean canHaveExtension();
	public abstract boolean canHaveSafetyArea();
	public abstract double getCylinderDiameter();
	public abstract double getRealLength_mm();
	public abstract double getDisplayDiameter_mm();
	public abstract double getlength_mm();
	public abstract boolean isIOScan();
	public abstract boolean isSegmentedTooth();
	public abstract boolean extensionVisible();
	public abstract boolean isVisible();
	public abstract boolean safetyAreaVisible();
	public abstract LinkedList<Point3d> getCtrlPoints();
	public abstract double getCentricViewWidth();
	public abstract double getCentricViewHeight();
	public abstract boolean isImplant();
	protected abstract boolean isVoxelized();
	protected abstract Matrix4d getOverlayInWorldTransformMatrix(int index, boolean isPanorPlane,
				CubeOrientation cubeOrt);
	
	/**
	 * Formats values with one decimal place, e.g. 3.14 becomes "3.1".
	 */
	protected DecimalFormat m_ValueFormat;
	protected Shape3D m_Shape3D;
	protected boolean m_IsGenerated = false;
	public Point3d m_Difference;
	
	public OverlayModel() {
		m_ValueFormat = new DecimalFormat("0.0");
	}
	
	/**
	 * Needed before updateVoxelFile can fetch any voxel bytes.
	 */
	public void setPlanController(PlanController planController) {
		m_PlanController = planController;
	}
	
	/**
	 * @param orientation The current user orientation of the data in the scene.
	 * @return A copy of the current control points after applying the given
	 * user orientation.
	 */
	public LinkedList<Point3d> getRotatedCtrlPoints(CubeOrientation orientation) {
		LinkedList<Point3d> ctrlPoints = null;
		// With a rotation set, the points are mapped back through the orientation's rotation
		// matrix. Otherwise copy() makes new Point3d objects, so the caller can change the result
		// without touching m_CtrlPoints.
		if (orientation.rotationSet()) {
			// Transform the control points
			ctrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
		}
		else {
        	ctrlPoints = this.copy(m_CtrlPoints);
		}
		return ctrlPoints;
	}
	
	/**
	 * Only stores the sizes; projections already in the cache keep the sizes they were created
	 * with.
	 */
	public void setDataDimensions(int newXSize,int newYSize,int newZSize) {
		m_XSize = newXSize;
		m_YSize = newYSize;
		m_ZSize = newZSize;
	}
	
	protected void initVoxelSource() {
		// Replaces any existing source with a fresh reader; the printed flag shows whether one
		// existed before. Voxel data that was already loaded stays in m_VoxelData until the
		// library id changes.
		System.out.println("ImplantModel.initVoxelSource(): exists? " + (m_VoxelSource != null));
		m_VoxelSource = new VoxelFileReader();
	}
	
	public void lock(boolean value) {
		// Stores the flag only; isLocked is abstract, so whether it reads this field is up to the
		// subclass.
		m_IsLocked = value;
	}
	
	public double getAxisRotation() {
		return m_AxisRotation;
	}
	
	/** Caches the rendering matrix. */
	public void setRenderingMatrix(Matrix4d rendMatrix) {
		// Stores the matrix reference as given, so later changes to the caller's matrix show
		// through getRenderingMatrix.
		m_RendMatrix = rendMatrix;
	}
	
	public Matrix4d getRenderingMatrix() {
		return m_RendMatrix;
	}
	
	/**
	 * Squared distance, e.g. (0,0,0) and (1,2,2) give 9. Callers compare it with squared limits
	 * such as maxDistPow and take the square root only for points that pass.
	 */
	protected double distPow2(double x1,double y1,double z1,double x2,double y2,double z2){
	    double dx = x1-x2;
	    double dy = y1-y2;
	    double dz = z1-z2;
	    return dx*dx+dy*dy+dz*dz;
	}
	
	protected double distPow2(Point3d p1,Point3d p2){
	    double dx = p1.x-p2.x;
	    double dy = p1.y-p2.y;
	    double dz = p1.z-p2.z;
	    return dx*dx+dy*dy+dz*dz;
	}
	
	public String makeKey(int first, int second) {
		// Joins two integers with a hyphen, e.g. makeKey(3, 12) returns "3-12".
		return String.format("%d-%d", first, second);
	}
	
	protected Vector<Point2d> optimize(Vector<Point2d> upper,Vector<Point2d> lower){
	    // Builds one closed outline: upper points in order, then lower points in reverse, skipping
	    // nulls. For example, upper [u0, u1] and lower [l0, l1] give [u0, u1, l1, l0], which runs
	    // along the top edge and back along the bottom.
	    Vector<Point2d> result = new Vector<Point2d>();
	    for(int i=0;i<upper.size();i++){
	    	if (upper.get(i) != null) {
		        result.add(upper.get(i));
	    	}
	    }
	    for(int i=lower.size()-1;i>=0;i--){
	    	if (lower.get(i) != null) {
		    	result.add(lower.get(i));    		
	    	}
	    }
	    return result;
	}

	/**
	 * Compute 2D projection of realistic data shape, as well as the "selection handle", add these
	 * to the given <code>implant2d</code> object.
	 * @param planeName one of "X, "Y", "Z"
	 * @param planeIndex index to the current plane
	 * @param implant2d container object where to store the projection
	 */
	public Implant2D get2DPlaneRealisticProjection(CubeOrientation cubeOrt,String planeName,int planeIndex,
					Implant2D implant2d,int viewTemplate) {
		try{
			// A caller-supplied implant2d is reused and updated in place; a new one gets the
			// model's x/y size and -1 for z.
			if(implant2d == null) {
				implant2d = new Implant2D(m_Color,getId(), true, m_CanScale, viewTemplate);
				implant2d.setDataDimensions(m_XSize,m_YSize,-1);
			}
			/* Set the endpoints, which will be displayed as dots on the implant. */
			Point3d pnt0 = cubeOrt.getRotationMatrix(planeName).unrotatePnt(m_CtrlPoints.get(0));
			Point3d pnt1 = cubeOrt.getRotationMatrix(planeName).unrotatePnt(m_CtrlPoints.get(1));
	        // The two axis ends, mapped back through the named plane's rotation, are stored as
	        // visible circle markers even when no voxel data exists.
	        Vector<PointProjection> ctrlPoints = new Vector<PointProjection>();
	        PointProjection proj0 = new PointProjection(1,8,PointProjection.CIRCLE,10);
	        proj0.set(pnt0.x,pnt0.y,pnt0.z);
	        PointProjection proj1 = new PointProjection(1,8,PointProjection.CIRCLE,10);
	        proj1.set(pnt1.x,pnt1.y,pnt1.z);
	        proj0.setVisible(true);
	        ctrlPoints.add(proj0);
	        proj1.setVisible(true);
	        ctrlPoints.add(proj1);
	        implant2d.setCtrlPoints(ctrlPoints);
	        // Control points are set before this load, so without voxel data the caller still gets
	        // the markers but no realistic shape.
	        updateVoxelFile();
	        if (m_VoxelData == null) {
	        	return implant2d;
	        }

	        Matrix4d planeWorldTm = cubeOrt.getPlaneInWorldTfx(planeName,planeIndex);
	        // The voxelizing offset reported by the source becomes a translation divided by
	        // m_PixelSize; with m_PixelSize 0.2, an offset of 1.0 becomes 5.0. The inverse then
	        // removes that offset.
	        Matrix4d voxelTransform = new Matrix4d();
	        voxelTransform.setIdentity();
	        /* Add the original offset, as told from the voxel data reader. */
			voxelTransform.m03 = m_VoxelSource.getVoxelizingOffsetX()/m_PixelSize;
			voxelTransform.m13 = m_VoxelSource.getVoxelizingOffsetY()/m_PixelSize;
			voxelTransform.m23 = m_VoxelSource.getVoxelizingOffsetZ()/m_PixelSize;
	        Matrix4d destVoxelTransform = new Matrix4d(voxelTransform);
	        destVoxelTransform.invert();
	        /* The model-in-world transformation data for this model */
			Matrix4d modelWorldTm  = getOverlayInWorldTransformMatrix(m_ZSize, false,cubeOrt);
			// m_ZSize is passed as the index argument here, whereas the cross-sectional variant
			// passes planeIndex.
			Matrix4d invertedModelTransform = new Matrix4d(modelWorldTm);
			invertedModelTransform.invert();
			/* destVoxelTransform * invertedModelTransform = newVoxelTransform */
			Matrix4d newVoxelTransorm = new Matrix4d();
			// Matrix4d.mul(a, b) sets this matrix to a times b. After the next step the product is
			// offset-inverse × model-inverse × plane. On a column vector the plane matrix acts
			// first, then the inverted model transform, then removal of the offset.
			newVoxelTransorm.mul(destVoxelTransform,invertedModelTransform);
			/* newVoxelTransform * planeWorldTransform = modifiedNewVoxelTransform */
			newVoxelTransorm.mul(newVoxelTransorm, planeWorldTm);
	        // Voxel edge length as the inverse of the scale, e.g. a scale of 5 gives 0.2.
	        double voxelSizeMm = 1.0/m_VoxelizingScale;
	        double[] min = new double[3];
	        double[] max = new double[3];
	        // calculateBoundingBox inverts newVoxelTransorm itself, so min and max are the
	        // voxel-grid corners expressed in the plane's frame.
	        calculateBoundingBox(voxelSizeMm, newVoxelTransorm, min, max);
	        implant2d.setRealisticParameters(m_VoxelSource,min,max,null,null,null,newVoxelTransorm,m_VoxelizingScale,OverlayModel.PLANE);
		}
		catch(Exception ex){ex.printStackTrace(System.out);}
		return implant2d;
	}
	
	public Implant2D get2DPlaneCylinderProjection(String planeName,CubeOrientation orientation,int planeIndex, int viewTemplate) {
		// Always returns a new Implant2D without reading voxel data or the cache; each cut line
		// from the cylinder test becomes one point set.
		Point3d pnt0 = orientation.getRotationMatrix(planeName).unrotatePnt(m_CtrlPoints.get(0));
		Point3d pnt1 = orientation.getRotationMatrix(planeName).unrotatePnt(m_CtrlPoints.get(1));
		double diameter = getCylinderDiameter();

		Implant2D implant2d = new Implant2D(m_Color,getId(), true, m_CanScale, viewTemplate);
		implant2d.setDataDimensions(m_XSize,m_YSize,-1);

		Vector<Vector<Point2d>> cutLines = get2DPlaneCylinderCutLines(orientation,planeName,planeIndex,pnt0,pnt1,diameter);

		for(Vector<Point2d> cutLine : cutLines) {
			implant2d.addPoints(cutLine);
		}
		return implant2d;
	}
	
	/**
	 * Compute the intersection of this implant object and the plane given by <code>planeOrigin</code>,
	 * <code>planeU</code> and <code>planeV</code>. The computed 2Ddata will be used as a cross-sectional
	 * of the image data.
	 * @param planeOrigin in world coordinates
	 * @param planeU arbitrary values are ok, only direction counts
	 * @param planeV arbitrary values are ok, only direction counts
	 * @param planeIndex the current plane index in view coordinates
	 * @param implant2d where to store the computed 2D object data. A null argument will create a new Implant2D object.
	 * @param orientation the current implant control point transform
	 * @return implant2d, either newly created or supplied by the caller; null if the model is not voxelized
	 */
	public Implant2D get2DCrossSecRealisticProjection(Vec3 planeOrigin, Vec3 planeU, Vec3 planeV,
							int planeIndex, int wid, Implant2D implant2d, CubeOrientation orientation, int viewTemplate) {
		// Unlike the other realistic projections, this returns null before creating or touching
		// implant2d when the model is not voxelized.
		if (isVoxelized() == false) {
			return null;
		}
		try{
			if(implant2d == null) {
				implant2d = new Implant2D(m_Color,getId(), true, m_CanScale, viewTemplate);
				// Width is the caller's wid and height is m_ZSize, matching a cross-section of wid
				// samples.
				implant2d.setDataDimensions(wid,m_ZSize,-1);
			}
	        updateVoxelFile();
	        if (m_VoxelData == null) {
	        	return implant2d;
	        }
	        // The plane frame is built from the origin and the two direction vectors at
	        // planeIndex.
	        Matrix4d planeWorldTm = orientation.getPlaneInWorldTfx(planeOrigin,planeU,planeV,planeIndex);
	        Matrix4d voxelTransform = new Matrix4d();
	        voxelTransform.setIdentity();
	        /* Add the original offset, as told from the voxel data reader. */
			voxelTransform.m03 = m_VoxelSource.getVoxelizingOffsetX()/m_PixelSize;
			voxelTransform.m13 = m_VoxelSource.getVoxelizingOffsetY()/m_PixelSize;
			voxelTransform.m23 = m_VoxelSource.getVoxelizingOffsetZ()/m_PixelSize;
	        Matrix4d destVoxelTransform = new Matrix4d(voxelTransform);
	        destVoxelTransform.invert();
	        /* The model-in-world transformation data for this model */
			Matrix4d modelWorldTm  = getOverlayInWorldTransformMatrix(planeIndex, false,orientation);
			// Same transform chain as the plane projection, but the model transform is requested
			// for planeIndex.
			Matrix4d invertedModelTransform = new Matrix4d(modelWorldTm);
			invertedModelTransform.invert();
			/* destVoxelTransform * invertedModelTransform = newVoxelTransform */
			Matrix4d newVoxelTransorm = new Matrix4d();
			newVoxelTransorm.mul(destVoxelTransform,invertedModelTransform);
			/* newVoxelTransform * planeWorldTransform = modifiedNewVoxelTransform */
			newVoxelTransorm.mul(newVoxelTransorm, planeWorldTm);
	        double voxelSizeMm = 1.0/m_VoxelizingScale;
	        double[] min = new double[3];
	        double[] max = new double[3];
	        calculateBoundingBox(voxelSizeMm, newVoxelTransorm, min, max);
	        implant2d.setRealisticParameters(m_VoxelSource,min,max,null,null,null,newVoxelTransorm,m_VoxelizingScale,OverlayModel.SECTIONAL);
		}
		catch(Exception ex){ex.printStackTrace(System.out);}
		return implant2d;
	}
	
	/**
	 * Compute the 2D projection of the realistic data shape for the panoramic view.
	 * @param splineData the surface point data of the panoramic spline
	 * @param index the current plane index
	 * @param implant2d where to store the projection; a null argument creates a new object
	 * @param cubeOrt the current user orientation
	 * @return implant2d, either newly created or supplied by the caller
	 */
	@SuppressWarnings("unused")
	protected Implant2D get2DPanoramicRealisticProjection(ArrayList<Vec3[]> splineData, int index,
			Implant2D implant2d, CubeOrientation cubeOrt, int viewTemplate) {
		try{
			if(implant2d == null) {
				implant2d = new Implant2D(m_Color,getId(), true, m_CanScale, viewTemplate);
				// Same reuse rule as above; the width is the number of spline entries.
				implant2d.setDataDimensions(splineData.size(),m_ZSize,-1);
			}
	        updateVoxelFile();
	        if (m_VoxelData == null) {
	        	return implant2d;
	        }
	        
	        Matrix4d voxelTransform = new Matrix4d();
	        /* Make this an identity matrix. */
	        voxelTransform.setIdentity();
	        /* Add the original offset, as told from the voxel data reader. */
			voxelTransform.m03 = m_VoxelSource.getVoxelizingOffsetX()/m_PixelSize;
			voxelTransform.m13 = m_VoxelSource.getVoxelizingOffsetY()/m_PixelSize;
			voxelTransform.m23 = m_VoxelSource.getVoxelizingOffsetZ()/m_PixelSize;
	        Matrix4d destVoxelTransform = new Matrix4d(voxelTransform);
	        destVoxelTransform.invert();

	        /* The model-in-world transformation data for this model */
			Matrix4d modelWorldTm  = getOverlayInWorldTransformMatrix(index, true,cubeOrt);
			// The model transform is requested with the panoramic flag set to true.
			Matrix4d invertedModelTransform = new Matrix4d(modelWorldTm);
			invertedModelTransform.invert();

			/* destVoxelTransform * invertedModelTransform = newVoxelTransform */
			Matrix4d newVoxelTransorm = new Matrix4d();
			newVoxelTransorm.mul(destVoxelTransform,invertedModelTransform);

			// The inverse maps voxel space back out. calculatePanoramicBoundingBox does not invert
			// its matrix, so it must receive this already-inverted form.
			Matrix4d invertedVoxelTransform = new Matrix4d(newVoxelTransorm);
			invertedVoxelTransform.invert();

			Transform3D transSlice = new Transform3D();
			transSlice.set(invertedVoxelTransform);
			
			double voxelSizeMm = 1.0/m_VoxelizingScale;
	        double[] min = new double[3];
	        double[] max = new double[3];
	        // min and max bound the voxel grid after it is mapped by the inverted transform.
	        calculatePanoramicBoundingBox(voxelSizeMm, invertedVoxelTransform, min, max);
	        
			double[] splinePlaneLimits = new double[3];
			double[] splinePlaneLimits2 = new double[3];
			// Needs at least two spline entries, since entry 1 is read. The limits use the
			// unscaled transform; only afterwards does Matrix4d.mul(double) multiply every element
			// of newVoxelTransorm, translation column and bottom row included, by
			// m_VoxelizingScale.
			getImplantLimitsForSplinePosition(splineData.get(1), invertedVoxelTransform, voxelSizeMm, index, splinePlaneLimits, splinePlaneLimits2);
			// Scale the whole transform by the voxelizing scale.
			newVoxelTransorm.mul(m_VoxelizingScale);

			implant2d.setRealisticParameters(m_VoxelSource,min,max,splinePlaneLimits,splinePlaneLimits2,splineData,newVoxelTransorm,m_VoxelizingScale,OverlayModel.PANORAMIC);
		}
		catch(Exception ex){ex.printStackTrace(System.out);}
		return implant2d;
	}
	
	public boolean dataIsMissing(){
		// Triggers a load attempt as a side effect. It returns true when m_VoxelData is still null
		// afterwards, e.g. with no voxel source, no file name, no PlanController or no bytes for
		// the file.
		updateVoxelFile();
        if (m_VoxelData == null) {
        	return true;
        }
		return false;
	}

	public Implant2D get2DHURealisticProjection(Vec3 planeOrigin, Vec3 planeU, Vec3 planeV,
			int planeIndex, int wid, Implant2D implant2d, CubeOrientation orientation) {
		try{
			if(implant2d == null) {
				// This variant always uses view template 1.
				implant2d = new Implant2D(m_Color,getId(), true, m_CanScale, 1);
				implant2d.setDataDimensions(wid,m_ZSize,-1);
			}
	        updateVoxelFile();
	        if (m_VoxelData == null) {
	        	// Without voxel data a cylinder outline is drawn instead. Its diameter is the
	        	// display diameter times the pixel size times the larger x/y axis scale, e.g. 4.0
	        	// × 1 × max(1.2, 1.0) = 4.8.
	        	double diameter = getDisplayDiameter_mm()*m_PixelSize*Math.max(m_AxisScales[0],m_AxisScales[1]);
	            /* Without voxel data the implant is drawn as a cylinder between the endpoints. */
		        Object[] arr = null;
		        LinkedList<Point3d> cpoints = null;
		        if(orientation.rotationSet()) {
		        	/* Transform the control points */
					cpoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
				}
		        else cpoints = copy(m_CtrlPoints);

				// With interpolate set to true, samples are taken every quarter of planeU along
				// the width.
				Vector<Vector<Point2d>> cutLines = get2DCrossSecCylinderCutLines(planeOrigin, planeU, wid, cpoints.get(0), cpoints.get(1), diameter, true);
				for(Vector<Point2d> cutLine : cutLines) {
					implant2d.addPoints(cutLine);
				}

				return implant2d;
	        }

	        // The model transform here uses the panoramic flag true; the rest of the chain matches
	        // the cross-sectional projection.
	        Matrix4d modelWorldTm = getOverlayInWorldTransformMatrix(planeIndex, true,orientation);
	        Matrix4d planeWorldTm = orientation.getPlaneInWorldTfx(planeOrigin,planeU,planeV,planeIndex);

	        Matrix4d voxelTransform = new Matrix4d();
	        voxelTransform.setIdentity();
	        /* Add the original offset, as told from the voxel data reader. */
			voxelTransform.m03 = m_VoxelSource.getVoxelizingOffsetX()/m_PixelSize;
			voxelTransform.m13 = m_VoxelSource.getVoxelizingOffsetY()/m_PixelSize;
			voxelTransform.m23 = m_VoxelSource.getVoxelizingOffsetZ()/m_PixelSize;
	        Matrix4d destVoxelTransform = new Matrix4d(voxelTransform);
	        destVoxelTransform.invert();
	        Matrix4d invertedModelTransform = new Matrix4d(modelWorldTm);
	        invertedModelTransform.invert();

	        Matrix4d newVoxelTransorm = new Matrix4d();
	        newVoxelTransorm.mul(destVoxelTransform,invertedModelTransform);
	        newVoxelTransorm.mul(newVoxelTransorm, planeWorldTm);

	        double voxelSizeMm = 1.0/m_VoxelizingScale;
	        double[] min = new double[3];
	        double[] max = new double[3];
	        calculateBoundingBox(voxelSizeMm, newVoxelTransorm, min, max);
	        implant2d.setRealisticParameters(m_VoxelSource,min,max,null,null,null,newVoxelTransorm,m_VoxelizingScale,OverlayModel.SECTIONAL);
		}
		catch(Exception ex){ex.printStackTrace(System.out);}
		return implant2d;
	}
	
	/** Reloads the voxel data when it is missing or the library id has changed. */
	public void updateVoxelFile() {
		// A reload happens when nothing is loaded yet or when getLibraryId differs from the id
		// recorded at the last load.
		int libId = getLibraryId();

		if (m_VoxelData == null || m_CurrentLibId != libId) {
			String voxelFileName = getSourceFile();
			// Without a source or a file name nothing changes, including the scale.
			if (m_VoxelSource != null && voxelFileName != null) {
				// Without a controller, the data and m_CurrentLibId stay as they were, so the next
				// call tries again.
				if (m_PlanController != null) {
					byte[] bytes = m_PlanController.getVoxBytes(voxelFileName);
					if (bytes != null) {
						m_VoxelData = m_VoxelSource.load3DData(bytes);
					}
					else {
						// Missing bytes clear the data but still record the id; the null data
						// makes the next call try again anyway.
						m_VoxelData = null;
					}
					m_CurrentLibId = libId;
				}
				// For example, pixel size 0.2, voxeling scale 2 and resolution 10 give 0.2 × 0.5 ×
				// 10 = 1.0.
				m_VoxelizingScale = (float)(m_PixelSize *(1.0/m_VoxelSource.getVoxelingScale()) *
					m_VoxelSource.getVoxelizingRes());
			}
		}
	}
	
	public Color getColor() {
		return m_Color;
	}
	
	public boolean isCrown() {
		return m_IsCrown;
	}
	
	public LinkedList<Point3d> copy(LinkedList<Point3d> list) {
		// Deep copy: each point is a new Point3d, so edits to the copy never reach the source
		// list. A null list throws NullPointerException.
		LinkedList<Point3d> copyList = new LinkedList<Point3d>();
		for(Point3d pnt:list){
			Point3d newPnt = new Point3d(pnt.x,pnt.y,pnt.z);
			copyList.add(newPnt);
		}
		return copyList;
	}
	
	public double[] getAxisScales() {
		// Returns the internal array, so writes by a caller change this model's scales.
		return m_AxisScales;
	}
	
	public boolean isAbutment() {
		// Base answer; subclasses may override it.
		return false;
	}
	
	/**
	 *
	 * @param splineData a single surfacepoint data for a panoramic plane
	 * @param modelWorldTm inverted model transformation matrix
	 * @param voxelSizeMm the model voxel size in millimeters
	 * @param planeIndex the plane index in view coordinates
	 * @param splineMinUpper result, the upper min-point
	 * @param splineMaxLower result, the lower max-point
	 */
	protected void getImplantLimitsForSplinePosition(Vec3[] splineData, Matrix4d modelWorldTm,
				double voxelSizeMm, int planeIndex, double[] splineMinUpper, double[] splineMaxLower) {
        // Builds a frame at spline point 0. Axis 1 points toward point 1 and axis 2 toward point
        // 2, both normalized with z negated; axis 3 is their cross product. If two spline points
        // coincide, len() is zero and the frame gets infinite or NaN entries.
        Vec3 direction1 = splineData[1].sub(splineData[0]);
        direction1 = direction1.scale(1.0/direction1.len());
        direction1.z = -direction1.z;
        Vec3 direction2 = splineData[2].sub(splineData[0]);
        direction2 = direction2.scale(1.0/direction2.len());
        direction2.z = -direction2.z;
        Vec3 normal = Vec3.crossProduct(direction1,direction2);
        Matrix4d mat = new Matrix4d();
        mat.setIdentity();
        mat.m00 = direction1.x; mat.m10 = direction1.y; mat.m20 = direction1.z;
        mat.m01 = direction2.x; mat.m11 = direction2.y; mat.m21 = direction2.z;
        mat.m02 = normal.x;     mat.m12 = normal.y;     mat.m22 = normal.z;
        mat.m03 = splineData[0].x;
        mat.m13 = splineData[0].y;
        // The z translation is measured from the plane index: planeIndex 100 and point z 20 give
        // 100 − 20 − 1 = 79.
        mat.m23 = planeIndex - splineData[0].z - 1;
        // Inverting the frame and multiplying by the given voxel-to-world matrix gives a map from
        // voxel space into this spline frame; its bounding box fills the two result arrays.
        mat.invert();
        mat.mul(mat,modelWorldTm);
    	calculatePanoramicBoundingBox(voxelSizeMm, mat, splineMinUpper, splineMaxLower);
	}
	
	/**
	 * Calculate bounding box coordinates, i.e. the lower left front
	 * and upper right rear corners of the data bounding box.
	 * @param voxelSizeMm the length of one voxel side
	 * @param modelWorldTm transformation matrix to map a single voxel
	 * 			onto world coordinate space; note that in this case, the
	 * 			matrix should already be <b>inverted before invoking this</b>
	 * 			method.
	 * @param min "out" value
	 * @param max "out" value
	 */
	protected void calculatePanoramicBoundingBox(double voxelSizeMm, Matrix4d modelWorldTm,
						double[] min, double[] max) {
        // Uses the matrix exactly as given, unlike calculateBoundingBox, which inverts first.
        Transform3D mat = new Transform3D();
        mat.set(modelWorldTm);
        // The grid sizes from the voxel source times voxelSizeMm give the box edges; e.g. 40
        // voxels at 0.2 mm span 8.0.
        int xSize = m_VoxelSource.getSizeX();
        int ySize = m_VoxelSource.getSizeY();
        int zSize = m_VoxelSource.getSizeZ();
        // Define the corner points of the implant-transform box.
        Point3d p1 = new Point3d(0,0,0);
        Point3d p2 = new Point3d(0,0,zSize*voxelSizeMm);
        Point3d p3 = new Point3d(0,ySize*voxelSizeMm,0);
        Point3d p4 = new Point3d(0,ySize*voxelSizeMm,zSize*voxelSizeMm);
        Point3d p5 = new Point3d(xSize*voxelSizeMm,0,0);
        Point3d p6 = new Point3d(xSize*voxelSizeMm,0,zSize*voxelSizeMm);
        Point3d p7 = new Point3d(xSize*voxelSizeMm,ySize*voxelSizeMm,0);
        Point3d p8 = new Point3d(xSize*voxelSizeMm,ySize*voxelSizeMm,zSize*voxelSizeMm);
        Point3d[] pnts = new Point3d[] { p1,p2,p3,p4,p5,p6,p7,p8 };
        // Translate the corner points from implant space to world space.
        for (int i=0; i<pnts.length; i++) {
        	mat.transform(pnts[i]);
        }
        // Find the minimal and maximal values in all coordinates.
        min[0] = 9999999.0;
        // The starting values set the reporting range. A minimum above 9999999 is never reported,
        // and because maxima start at 0, an axis whose eight corners are all negative reports a
        // maximum of 0.
        min[1] = 9999999.0;
        min[2] = 9999999.0;
        max[0] = 0;
        max[1] = 0;
        max[2] = 0;
        for (int i=0; i<pnts.length; i++) {
        	if (pnts[i].x < min[0]) {
        		min[0] = pnts[i].x;
        	}
        	if (pnts[i].y < min[1]) {
        		min[1] = pnts[i].y;
        	}
        	if (pnts[i].z < min[2]) {
        		min[2] = pnts[i].z;
        	}
        	if (pnts[i].x > max[0]) {
        		max[0] = pnts[i].x;
        	}
        	if (pnts[i].y > max[1]) {
        		max[1] = pnts[i].y;
        	}
        	if (pnts[i].z > max[2]) {
        		max[2] = pnts[i].z;
        	}
        }
	}
	
	protected void calculateBoundingBox(double voxelSizeMm, Matrix4d modelWorldTm,
						double[] backLowerLeft, double[] frontUpperRight) {
        // Inverts the given matrix before mapping the corners, so callers pass the plane-to-voxel
        // transform and get the corners in the plane frame.
        Matrix4d inverse = new Matrix4d(modelWorldTm);
        inverse.invert();
        Transform3D mat = new Transform3D();
        mat.set(inverse);
        int xSize = m_VoxelSource.getSizeX();
        int ySize = m_VoxelSource.getSizeY();
        int zSize = m_VoxelSource.getSizeZ();
        /* Define the corner points of the implant-transform box. */
        Point3d p1 = new Point3d(0,0,0);
        Point3d p2 = new Point3d(0,0,zSize*voxelSizeMm);
        Point3d p3 = new Point3d(0,ySize*voxelSizeMm,0);
        Point3d p4 = new Point3d(0,ySize*voxelSizeMm,zSize*voxelSizeMm);
        Point3d p5 = new Point3d(xSize*voxelSizeMm,0,0);
        Point3d p6 = new Point3d(xSize*voxelSizeMm,0,zSize*voxelSizeMm);
        Point3d p7 = new Point3d(xSize*voxelSizeMm,ySize*voxelSizeMm,0);
        Point3d p8 = new Point3d(xSize*voxelSizeMm,ySize*voxelSizeMm,zSize*voxelSizeMm);
        Point3d[] pnts = new Point3d[] { p1,p2,p3,p4,p5,p6,p7,p8 };
        /* Translate the corner points from implant space to world space. */
        for (int i=0; i<pnts.length; i++) {
        	mat.transform(pnts[i]);
        }
        /* Find the minimal and maximal values in all coordinates. */
        for (int i=0; i<3; i++) {
        	// Same starting values as the panoramic version, with the same 0 floor on the maxima.
        	backLowerLeft[i] = 9999999.0;
        	frontUpperRight[i] = 0.0;
        }
        for (int i=0; i<pnts.length; i++) {
        	if (pnts[i].x < backLowerLeft[0]) {
        		backLowerLeft[0] = pnts[i].x;
        	}
        	if (pnts[i].y < backLowerLeft[1]) {
        		backLowerLeft[1] = pnts[i].y;
        	}
        	if (pnts[i].z < backLowerLeft[2]) {
        		backLowerLeft[2] = pnts[i].z;
        	}
        	if (pnts[i].x > frontUpperRight[0]) {
        		frontUpperRight[0] = pnts[i].x;
        	}
        	if (pnts[i].y > frontUpperRight[1]) {
        		frontUpperRight[1] = pnts[i].y;
        	}
        	if (pnts[i].z > frontUpperRight[2]) {
        		frontUpperRight[2] = pnts[i].z;
        	}
        }
	}
	
	public void setShape3DCalcCache(Shape3DCalculationCache calcCache) {
		m_Shape3DCalcCache = calcCache;
	}
	
	public Shape3DCalculationCache getShape3DCalcCache() {
	   return m_Shape3DCalcCache;
	}
	
	/** Drops the cached 3D rendering values. */
	public void flushSTLRendCache() {
		// Afterwards getShape3DCalcCache returns null until setShape3DCalcCache supplies a new
		// cache.
		m_Shape3DCalcCache = null;
	}

	public IVoxelSource getVoxelSource() {
	   return m_VoxelSource;
	}

	public Vector<Vector<Point2d>> get2DPlaneCylinderCutLines(CubeOrientation orientation, String planeName, int planeIndex,
			Point3d pnt0, Point3d pnt1, double diameter) {
		Vec3 p0 = new Vec3(pnt0.x, pnt0.y, pnt0.z);
		Vec3 p1 = new Vec3(pnt1.x, pnt1.y, pnt1.z);
		// Unit axis directions in both senses, plus offsets d01 and d10, define the end-cap planes
		// through pnt0 and pnt1; normal · p + d is then the signed distance of p from a cap. If
		// pnt0 equals pnt1, the normals are NaN.
		Vec3 normal01 = new Vec3(p0).sub(p1);
		normal01 = normal01.scale(1.0 / normal01.len());
		Vec3 normal10 = new Vec3(p1).sub(p0);
		normal10 = normal10.scale(1.0 / normal10.len());
		double d01 = -normal01.x * p0.x - normal01.y * p0.y - normal01.z * p0.z;
		double d10 = -normal10.x * p1.x - normal10.y * p1.y - normal10.z * p1.z;

		// Heron's formula gives the area of the triangle (pnt0, pnt1, p); the distance of p from
		// the axis line is 2 × area / d_1. a is the area at distance radius. c = a − area lies in
		// (0, b] exactly when the distance is in [(diameter − 0.999)/2, radius), a shell about
		// half a unit thick.
		double d_1 = pnt0.distance(pnt1);
		double a = 1.0/4.0*diameter*d_1;
		// Worked example: diameter 4 and axis length 10 give a = 10 and b = 2.4975. A point 1.8
		// from the axis has area 9 and c = 1, so it is accepted; one 1.0 away has area 5 and c =
		// 5, so it is rejected.
		double b = a - 1.0/4.0*(diameter-0.999)*d_1;
		
		double radius = diameter / 2.0;

		double power;
		double a0;
		double b1;
		double c;
		double C;
		double s;
		
		// Square of the distance from one end to the far rim; a point farther than this from
		// either end cannot lie on the finite cylinder and skips the area test.
		double maxDistPow = d_1*d_1 + radius*radius;
		double distPow;

		/* For translating the end coordinate. */
		Point3d endPoint;
		Point3d startPoint;
		Vector<Point2d> vec0 = new Vector<Point2d>();
		Vector<Point2d> vec1 = new Vector<Point2d>();
		Vector<Vector<Point2d>> result = new Vector<Vector<Point2d>>();
		boolean inserted = false;
		boolean valuesExist = false;
		int countInserts = 0;

		Point3d pnt = new Point3d();

		final int SAG = 2;
		final int COR = 3;
		final int AX = 4;
		
		// SAG holds x at planeIndex and scans (y, z); COR holds y and scans (x, z); AX holds z and
		// scans (x, y).
		int module = SAG;
		// Setup the module dependand locals.
		if (Constant3D.sagittalOfThisModule(planeName, planeName) == true) {
			module = SAG;
		}
		else if (Constant3D.axialOfThisModule(planeName, planeName) == true) {
			module = AX;
		}
		else {
			module = COR;
		}
		
		// min-max bounding box on the plane
		int minX=0,minY=0,maxX=0,maxY=0;
		// The scan box is the endpoints' truncated coordinates widened by the truncated diameter;
		// y values 10.7 and 20.2 with diameter 4.5 give 6 to 24.
		switch(module) {
		case SAG:
			minX = Math.min((int)pnt0.y, (int)pnt1.y) - (int)diameter;
			maxX = Math.max((int)pnt0.y, (int)pnt1.y) + (int)diameter;
            minY = Math.min((int)pnt0.z, (int)pnt1.z) - (int)diameter;
            maxY = Math.max((int)pnt0.z, (int)pnt1.z) + (int)diameter;
            break;
		case COR:
			minX = Math.min((int)pnt0.x, (int)pnt1.x) - (int)diameter;
			maxX = Math.max((int)pnt0.x, (int)pnt1.x) + (int)diameter;
            minY = Math.min((int)pnt0.z, (int)pnt1.z) - (int)diameter;
            maxY = Math.max((int)pnt0.z, (int)pnt1.z) + (int)diameter;
            break;
		case AX:
			minX = Math.min((int)pnt0.x, (int)pnt1.x) - (int)diameter;
            maxX = Math.max((int)pnt0.x, (int)pnt1.x) + (int)diameter;
            minY = Math.min((int)pnt0.y, (int)pnt1.y) - (int)diameter;
            maxY = Math.max((int)pnt0.y, (int)pnt1.y) + (int)diameter;
            break;
		default:
			return null;
		}
		float d, e;
		// The float counters accumulate 0.2 with rounding, so sample positions drift slightly from
		// exact multiples.
		for (d = minX; d < maxX; d += 0.2) {
			countInserts = 0;
			for (e = minY; e < maxY; e += 0.2) {
				inserted = false;
				switch(module) {
				case SAG:
					pnt.x = planeIndex;  
					pnt.y = d; 
					pnt.z = e;
					break;
				case COR:
					pnt.x = d;  
					pnt.y = planeIndex; 
					pnt.z = e;
					break;
				case AX:
					pnt.x = d;  
					pnt.y = e; 
					pnt.z = planeIndex;
					break;
				}
				// startPoint and endPoint are aliases of the reused pnt, not copies.
				startPoint = pnt;
				{
					distPow = distPow2(pnt0,startPoint);
					if(distPow <= maxDistPow){
						a0 = Math.sqrt(distPow);
						distPow = distPow2(pnt1,startPoint);
						if(distPow <= maxDistPow){
							b1 = Math.sqrt(distPow);
							s = 0.5*(d_1+a0+b1);
							C = s*(s-d_1)*(s-a0)*(s-b1);
							// Rounding can make C slightly negative; Math.sqrt then returns NaN, c
							// is NaN, and the shell test fails for that sample, leaving only the
							// end tests.
							c = a - Math.sqrt(C);
							if(c > 0 && c <= b)
								inserted = true;
							else if(a0 == 0 || b1 == 0)
								inserted = true;
							else {
								// A point within radius of an end and within half a unit of that
								// end's cap plane is accepted, which fills the flat ends. A zero
								// a0 or b1 means the sample is an endpoint, where the area is
								// zero.
								if(b1 < radius) {
									power = normal10.x * startPoint.x + normal10.y * startPoint.y + normal10.z * startPoint.z + d10;
									if(power > -0.5 && power < 0.5)
										inserted = true;
								}
								if(inserted == false && a0 < radius) {
									power = normal01.x * startPoint.x + normal01.y * startPoint.y + normal01.z * startPoint.z + d01;
									if(power > -0.5 && power < 0.5) 
										inserted = true;
								}
							}
						}
					}
				}		
				// The first hit ends the upward scan; the stored point (d, e) uses plane
				// coordinates, not world ones.
				if(inserted == true){
					if(valuesExist == false)
						valuesExist = true;
					vec0.add(new Point2d(d,e));
					countInserts++;
					inserted = false;
					break;
				}
			}
			// Scans down from maxY to find the upper edge of the same column.
			for (e = maxY; e >= minY; e -= 0.2) {
				inserted = false;
				
				switch(module) {
				case SAG:
					pnt.x = planeIndex;  
					pnt.y = d; 
					pnt.z = e;
					break;
				case COR:
					pnt.x = d;  
					pnt.y = planeIndex; 
					pnt.z = e;
					break;
				case AX:
					pnt.x = d;  
					pnt.y = e; 
					pnt.z = planeIndex;
					break;
				}
	
				{
					endPoint = pnt;
					
					distPow = distPow2(pnt0,endPoint);
					if(distPow <= maxDistPow){
						a0 = Math.sqrt(distPow);
						distPow = distPow2(pnt1,endPoint);
						if(distPow <= maxDistPow){
							b1 = Math.sqrt(distPow);
							s = 0.5*(d_1+a0+b1);
							C = s*(s-d_1)*(s-a0)*(s-b1);
							c = a - Math.sqrt(C);
							if(c > 0 && c <= b)
								inserted = true;
							else if(a0 == 0 || b1 == 0)
								inserted = true;
							else {
								if(b1 < radius) {
									power = normal10.x * endPoint.x + normal10.y * endPoint.y + normal10.z * endPoint.z + d10;
									if(power > -0.5 && power < 0.5) 
										inserted = true;
								}
								if(inserted == false && a0 < radius) {
									power = normal01.x * endPoint.x + normal01.y * endPoint.y + normal01.z * endPoint.z + d01;
									if(power > -0.5 && power < 0.5) 
										inserted = true;
								}
							}
						}
					}
				}
				if(inserted == true){
					if(valuesExist == false)
						valuesExist = true;
					vec1.add(new Point2d(d,e));
					countInserts++;
					inserted = false;
					break;
				}
			}
			// A column without both a lower and an upper hit ends the current outline, so a cut
			// that breaks apart along d yields several outlines; optimize closes each one.
			if(countInserts != 2 && valuesExist == true){
				Vector<Point2d> optimizedResult = optimize(vec0,vec1);
				result.add(optimizedResult);
				valuesExist = false;
				vec0 = new Vector<Point2d>();
				vec1 = new Vector<Point2d>();
			}
			countInserts = 0;
		}
		// The last open outline is added after the sweep; an empty result means the cylinder never
		// meets the plane.
		if (valuesExist == true) {
			Vector<Point2d> optimizedResult = optimize(vec0,vec1);
			result.add(optimizedResult);
		}
		return result;
	}
	
	public Vector<Vector<Point2d>> get2DCrossSecCylinderCutLines(Vec3 planeOrigin, Vec3 planeU,
							int wid,
							Point3d pnt0, Point3d pnt1, double diameter, boolean interpolate) {

		// Samples a cylinder outline on a plane that contains the z direction. Starting at
		// planeOrigin's x and y, it steps by planeU's x and y for wid units and scans z at each
		// stop. Output points are (d, z), where d counts position along the width.
		Vec3 p0 = new Vec3(pnt0.x, pnt0.y, pnt0.z);
		Vec3 p1 = new Vec3(pnt1.x, pnt1.y, pnt1.z);
		Vec3 normal01 = new Vec3(p0).sub(p1);
		normal01 = normal01.scale(1.0 / normal01.len());
		Vec3 normal10 = new Vec3(p1).sub(p0);
		normal10 = normal10.scale(1.0 / normal10.len());
		double d01 = -normal01.x * p0.x - normal01.y * p0.y - normal01.z * p0.z;
		double d10 = -normal10.x * p1.x - normal10.y * p1.y - normal10.z * p1.z;
		/* Approx max. x,y,z on this ca. orthogonal plane */
		int minX = Math.min((int)pnt0.x, (int)pnt1.x) - (int)diameter;
		int maxX = Math.max((int)pnt0.x, (int)pnt1.x) + (int)diameter;
		
		int minY = Math.min((int)pnt0.y, (int)pnt1.y) - (int)diameter;
		int maxY = Math.max((int)pnt0.y, (int)pnt1.y) + (int)diameter;
		
		int minZ = Math.min((int)pnt0.z, (int)pnt1.z) - (int)diameter;
		int maxZ = Math.max((int)pnt0.z, (int)pnt1.z) + (int)diameter;
		double d_1 = pnt0.distance(pnt1);
		double a = 1.0/4.0*diameter*d_1;
		double b = a - 1.0/4.0*(diameter-0.999)*d_1;
		
		double radius = diameter / 2.0;

		double power;
		double a0;
		double b1;
		double c;
		double C;
		double s;

		/* For translating the end coordinate. */
		Point3d startPoint;

		double x = planeOrigin.x;
		double y = planeOrigin.y;

		Point3d pnt = new Point3d();
		double maxDistPow = d_1*d_1 + radius*radius;
		double distPow;
       	
        boolean inserted = false;
		boolean valuesExist = false;
		int countInserts = 0;

		// Step along the plane direction; a quarter step when interpolating.
		Vec3 stepU = new Vec3(planeU);
		// Only planeU.x and planeU.y move the sample, so planeU's length sets the world spacing:
		// with interpolate, a planeU of length 1 and wid 100 give 400 samples 0.25 apart.
		double stepSizePnt = 1;
		if (interpolate) {
			stepU = stepU.scale(0.25);
			stepSizePnt = 0.25;
		}
		// Vertical scan resolution, fixed at a quarter unit.
		double stepSize = 0.25;

		Vector<Point2d> vec0 = new Vector<Point2d>();
		Vector<Point2d> vec1 = new Vector<Point2d>();
		Vector<Vector<Point2d>> result = new Vector<Vector<Point2d>>();
		Point2d store0 = null;
		Point2d store1 = null;
		for(float d = 0; d < wid; d += stepSizePnt){
			if(minX <= x && maxX >= x && minY <= y && maxY >= y) {
				pnt.x = x;  
				pnt.y = y; 
				inserted = false;
				for(float e = minZ; e < maxZ; e += stepSize) {
					pnt.z = e;
					startPoint = pnt;
					
					distPow = distPow2(pnt0,startPoint);
					if(distPow <= maxDistPow){
						a0 = Math.sqrt(distPow);
						distPow = distPow2(pnt1,startPoint);
						if(distPow <= maxDistPow){
							b1 = Math.sqrt(distPow);
							s = 0.5*(d_1+a0+b1);
							C = s*(s-d_1)*(s-a0)*(s-b1);
							c = a-Math.sqrt(C);
							// The shell, endpoint and cap tests are not chained here, but each
							// only sets inserted to true, so the outcome equals the chained form
							// in the other methods.
							if(c > 0 && c <= b) {
								inserted = true;
							}
							if(a0 == 0 || b1 == 0) {
								inserted = true;
							}
							else {
								if(b1 < radius) {
									power = normal10.x * startPoint.x + normal10.y * startPoint.y + normal10.z * startPoint.z + d10;
									if(power > -0.5 && power < 0.5) {
										inserted = true;
									}
								}
								if(a0 < radius) {
									power = normal01.x * startPoint.x + normal01.y * startPoint.y + normal01.z * startPoint.z + d01;
									if(power > -0.5 && power < 0.5) {
										inserted = true;
									}
								}
							}
						}
					}	
				
					if(inserted == true){
						if(valuesExist == false) {
							valuesExist = true;
						}
						// Held in store0 until both edges of the column are known.
						store0 = new Point2d(d,e);
						countInserts++;
						inserted = false;
						break;
					}
				}
				for(float e=maxZ;e>=minZ;e-=stepSize){
					pnt.z = e;

					startPoint = pnt;
					distPow = distPow2(pnt0,startPoint);
					if(distPow <= maxDistPow) {
						a0 = Math.sqrt(distPow);
						distPow = distPow2(pnt1,startPoint);
						if(distPow <= maxDistPow) {
							b1 = Math.sqrt(distPow);
							s = 0.5*(d_1+a0+b1);
							C = s*(s-d_1)*(s-a0)*(s-b1);
							c = a-Math.sqrt(C);
							if(c > 0 && c <= b) {
								inserted = true;
							}
							if(a0 == 0 || b1 == 0) {
								inserted = true;
							}
							else {
								if(b1 < radius) {
									power = normal10.x * startPoint.x + normal10.y * startPoint.y + normal10.z * startPoint.z + d10;
									if(power > -0.5 && power < 0.5) {
										inserted = true;
									}
								}
								if(a0 < radius) {
									power = normal01.x * startPoint.x + normal01.y * startPoint.y + normal01.z * startPoint.z + d01;
									if(power > -0.5 && power < 0.5) {
										inserted = true;
									}
								}
							}
						}
					}

					if(inserted == true){
						if(valuesExist == false) {
							valuesExist = true;
						}
						store1 = new Point2d(d,e);
						countInserts++;
						inserted = false;
						break;
					}
				}
			}
			// The position advances even for stops outside the box, so d and the world position
			// stay in step.
			x += stepU.x;
			y += stepU.y;
			
			// A column counts only when both edges were found and differ; a single touching point
			// is not added, though it still keeps the outline open.
			if(countInserts == 2 && !store0.equals(store1)) {
				vec0.add(store0);
				vec1.add(store1);
			}
			// Same closing rule as the axis-aligned version.
			if(countInserts != 2 && valuesExist == true){
				Vector<Point2d> optimizedResult = optimize(vec0,vec1);
				result.add(optimizedResult);
				valuesExist = false;
				vec0 = new Vector<Point2d>();
				vec1 = new Vector<Point2d>();				
			}
			countInserts = 0;
		}
		if (valuesExist == true) {
			Vector<Point2d> optimizedResult = optimize(vec0,vec1);
			result.add(optimizedResult);
		}
		return result;
	}
	
	/**
	 * Selects the thin or the thick cut line computation depending on the plane index.
	 * @param splineData
	 * @param planeIndex
	 * @param orientation 
	 */
	protected Vector<Vector<Point2d>> get2DSplineCylinderCutLines(ArrayList<Vec3[]> splineData,int planeIndex,
            Point3d pnt0,Point3d pnt1, double diameter, CubeOrientation orientation) {
		// Plane indices below 10 use the per-point thin version; larger ones build a full
		// cross-section at each spline entry.
		if(planeIndex < 10) {
			return get2DThinSplineCylinderCutLines(splineData,pnt0,pnt1,diameter);
		}
		else {
			return get2DThickSplineCylinderCutLines(splineData,planeIndex,pnt0,pnt1,diameter, orientation);
		}
	}

	/**
	 * For each spline entry in range, builds the cross-section plane there, computes its cylinder
	 * cut lines without interpolation, and keeps only their lowest and highest y.
	 */
	protected Vector<Vector<Point2d>> get2DThickSplineCylinderCutLines(ArrayList<Vec3[]> splineData,int planeIndex,
            Point3d pnt0,Point3d pnt1, double diameter, CubeOrientation orientation)
	{
		//Nearest cylinder ending point
		Point2d pnt = new Point2d(pnt0.x,pnt0.y);
		// Only the x and y of the ends are compared with the first and last spline points.
		Point2d otherPnt = new Point2d(pnt1.x,pnt1.y);
		Point2d firstPoint = new Point2d(splineData.get(0)[0].x,splineData.get(0)[0].y);
		Point2d lastPoint = new Point2d(splineData.get(splineData.size()-1)[0].x,splineData.get(splineData.size()-1)[0].y);

		// The planar distance minus the diameter, truncated, is used directly as a count of spline
		// entries to skip; distances 30.6 and 41.0 with diameter 4.2 give 30 − 4 = 26.
		int firstIdx = Math.min((int)pnt.distance(firstPoint),(int)otherPnt.distance(firstPoint)) - (int)diameter;
		int lastIdx = Math.min((int)pnt.distance(lastPoint),(int)otherPnt.distance(lastPoint)) - (int)diameter;

		float startIdx = 0, endIdx = splineData.size();

		// A negative count means an end lies near that end of the spline, so the full range on
		// that side is kept.
		if(firstIdx >= 0){
			startIdx = firstIdx-1;
			startIdx = firstIdx;
		}

		if(lastIdx >= 0){
			endIdx = (splineData.size()-lastIdx);
		}
		Vector<Point2d> vec0 = new Vector<Point2d>();
		Vector<Vector<Point2d>> result = new Vector<Vector<Point2d>>();
		for(float i = startIdx; i < endIdx; i++){
			// plane[0] and plane[1] serve as the origin and step direction of the cross-section,
			// and planeIndex is passed as its width argument.
			Vec3[] plane = orientation.getPlane(splineData.get((int)i),0,planeIndex, false, false);
			Vector<Vector<Point2d>> lineVec = get2DCrossSecCylinderCutLines(plane[0], plane[1], planeIndex, pnt0, pnt1, diameter,false);
			double minY = 0;
			double maxY = 0;
			boolean first = true;
			for(Vector<Point2d> point2dVec:lineVec) {
				for(Point2d point2D:point2dVec) {
                    double y = point2D.y;
                    if(first) {
                    	first = false;
                        maxY = minY = y;
                    }
                    else {
                        if(minY > y) 
                            minY = y;
                        else if(maxY < y) 
                            maxY = y;
                    }
				}
			}

			// An entry with no cut points ends the current outline.
			if(first == true) {
				if(vec0.size() > 0) {
					result.add(vec0);
					vec0 = new Vector<Point2d>();
				}
			}
			else {
				// Minima are inserted at the front and maxima appended, so the list stays a closed
				// loop; after entries 5 and 6 it is [(6,min6), (5,min5), (5,max5), (6,max6)].
				vec0.add(0,new Point2d(i,minY));
				vec0.add(new Point2d(i,maxY));
			}
		}
		if(vec0.size() > 0) {
			result.add(vec0);
		}
		return result;
	}		

	protected Vector<Vector<Point2d>> get2DThinSplineCylinderCutLines(ArrayList<Vec3[]> splineData,
												Point3d pnt0,Point3d pnt1, double diameter) 
	{
		// Treats each spline entry as one column: at spline point i the z range is scanned in
		// quarter steps, and the output points are (i, z).
		int minX = Math.min((int)pnt0.x, (int)pnt1.x) - (int)diameter;
		int maxX = Math.max((int)pnt0.x, (int)pnt1.x) + (int)diameter;
		
		int minY = Math.min((int)pnt0.y, (int)pnt1.y) - (int)diameter;
		int maxY = Math.max((int)pnt0.y, (int)pnt1.y) + (int)diameter;
		
		int minZ = Math.min((int)pnt0.z, (int)pnt1.z) - (int)diameter;
		int maxZ = Math.max((int)pnt0.z, (int)pnt1.z) + (int)diameter;
		
		double d_1 = pnt0.distance(pnt1);
		double a = 1.0/4.0*diameter*d_1;
		double b = a - 1.0/4.0*(diameter-0.999)*d_1;
		double a0,b1,c,C,s;
		double radius = diameter/2.0;
		
		//Nearest cylinder ending point
		Point2d pnt = new Point2d(pnt0.x,pnt0.y);
		Point2d otherPnt = new Point2d(pnt1.x,pnt1.y);

		Vec3 p0 = new Vec3(pnt0.x, pnt0.y, pnt0.z);
		Vec3 p1 = new Vec3(pnt1.x, pnt1.y, pnt1.z);
		Vec3 diff01 = p0.sub(p1);
		Vec3 normal01 = new Vec3(diff01);
		normal01 = normal01.scale(1.0 / normal01.len());
		Vec3 normal10 = new Vec3(p1).sub(p0);
		normal10 = normal10.scale(1.0 / normal10.len());
		double d01 = -normal01.x * p0.x - normal01.y * p0.y - normal01.z * p0.z;
		double d10 = -normal10.x * p1.x - normal10.y * p1.y - normal10.z * p1.z;

		Point2d firstPoint = new Point2d(splineData.get(0)[0].x,splineData.get(0)[0].y);
		Point2d lastPoint = new Point2d(splineData.get(splineData.size()-1)[0].x,splineData.get(splineData.size()-1)[0].y);
		
		// Same skip rule as the thick version; e.g. a distance of 30.6 with diameter 4.2 skips 26
		// entries.
		int firstIdx = Math.min((int)pnt.distance(firstPoint),(int)otherPnt.distance(firstPoint)) - (int)diameter;
		int lastIdx = Math.min((int)pnt.distance(lastPoint),(int)otherPnt.distance(lastPoint)) - (int)diameter;
		
		int startIdx = 0, endIdx = splineData.size();
		
		if(firstIdx >= 0){
			startIdx = firstIdx;
		}
		
		if(lastIdx >= 0){
			endIdx = splineData.size()-lastIdx;
		}
		
		Point3d point = new Point3d();
		double maxDistPow = d_1*d_1 + radius*radius;
		double distPow;
		double power;
		boolean inserted = false;
		boolean valuesExist = false;
		int countInserts = 0;
		Vector<Point2d> vec0 = new Vector<Point2d>();
		Vector<Point2d> vec1 = new Vector<Point2d>();
		Vector<Vector<Point2d>> result = new Vector<Vector<Point2d>>();
		
		// Stops one short of endIdx because entry i + 1 is read.
		for(float i = startIdx; i < endIdx-1; i += 1.0f){
			Vec3 splinePnt = splineData.get((int)i)[0];
			Vec3 direction = splineData.get((int)(i+1.0f))[0].sub(splinePnt);
			direction.scale(1.0/direction.len());
			double x = splinePnt.x;
			double y = splinePnt.y;
			// Entries whose point lies outside the x/y box add nothing and do not close the
			// current outline.
			if(minX <= x && maxX >= x && minY <= y && maxY >= y) {
				for(float e = minZ; e < maxZ; e += 0.25) {
					point.x = x;
					point.y = y;
					point.z = e;
					distPow = distPow2(pnt0,point);
					if(distPow <= maxDistPow){
						a0 = Math.sqrt(distPow);
						distPow = distPow2(pnt1,point);
						if(distPow <= maxDistPow){
							b1 = Math.sqrt(distPow);
							s = 0.5*(d_1+a0+b1);
							C = s*(s-d_1)*(s-a0)*(s-b1);
							c = a-Math.sqrt(C);
							if(c > 0 && c <= b)
								inserted = true;
							else if(a0 == 0 || b1 == 0)
								inserted = true;
							else {
								if(b1 < radius) {
									power = normal10.x * point.x + normal10.y * point.y + normal10.z * point.z + d10;
									if(power > -0.5 && power < 0.5)
										inserted = true;
								}
								if(a0 < radius) {
									power = normal01.x * point.x + normal01.y * point.y + normal01.z * point.z + d01;
									if(power > -0.5 && power < 0.5)
										inserted = true;
								}
							}
						}
					}
					if(inserted == true){
						if(valuesExist == false)
							valuesExist = true;
						vec0.add(new Point2d(i,e));
						countInserts++;
						inserted = false;
						break;
					}
				}
				for(float e = maxZ; e >= minZ; e -= 0.25) {
					point.x = x;
					point.y = y;
					point.z = e;
					distPow = distPow2(pnt0,point);
					if(distPow <= maxDistPow){
						a0 = Math.sqrt(distPow);
						distPow = distPow2(pnt1,point);
						if(distPow <= maxDistPow){
							b1 = Math.sqrt(distPow);
							s = 0.5*(d_1+a0+b1);
							C = s*(s-d_1)*(s-a0)*(s-b1);
							c = a-Math.sqrt(C);
							if(c > 0 && c <= b)
								inserted = true;
							else if(a0 == 0 || b1 == 0)
								inserted = true;
							else {
								if(b1 <= radius) {
									power = normal10.x * point.x + normal10.y * point.y + normal10.z * point.z + d10;
									if(power > -0.5 && power < 0.5)
										inserted = true;
								}
								if(a0 <= radius) {
									power = normal01.x * point.x + normal01.y * point.y + normal01.z * point.z + d01;
									if(power > -0.5 && power < 0.5)
										inserted = true;
								}
							}
						}
					}
					if(inserted == true){
						if(valuesExist == false)
							valuesExist = true;
						vec1.add(new Point2d(i,e));
						countInserts++;
						inserted = false;
						break;
					}
				}
				// Same closing rule as the other cut-line methods.
				if(countInserts != 2 && valuesExist == true){
					Vector<Point2d> optimizedResult = optimize(vec0,vec1);
					result.add(optimizedResult);
					valuesExist = false;
					vec0 = new Vector<Point2d>();
					vec1 = new Vector<Point2d>();
				}
				countInserts = 0;
			}
		}
		if(valuesExist == true) {
			Vector<Point2d> optimizedResult = optimize(vec0,vec1);
			result.add(optimizedResult);
		}
		return result;
	}

	/**
	 * Create a new endpoint, based on the given implant <code>direction</code>.
	 * @param startPnt - the initial control point
	 * @param direction - the direction vector from <code>startPnt</code> to the other endpoint.
	 * @param factor a floating point value to change the length of the resulting vector.
	 * @return a new point, where <code>factor</code> denotes the distance on the linearly
	 * interpolated line constructed from start and end implant point.
	 */
	protected Point3d calculateExtentedPoint(Point3d startPnt, Point3d direction, double factor) {
		// Returns startPnt + factor × direction; start (1,2,3), direction (0,0,1) and factor 5
		// give (1,2,8).
		Point3d endPnt = new Point3d(direction);
		endPnt.scaleAdd(factor, startPnt);
		return endPnt;
	}
	
	/**
	 * @param startPnt
	 * @param endPnt
	 * @return the unit direction vector from <code>startPnt</code> to <code>endPnt</code>
	 */
	protected Point3d calculateDirectionVec(Point3d startPnt, Point3d endPnt) {
		// Divides the difference by its length: (0,0,0) to (3,4,0) gives (0.6, 0.8, 0). Equal
		// points divide by zero and give NaN components.
		Point3d direction = new Point3d();
		direction.sub(endPnt, startPnt);
		direction.scale(1.0/endPnt.distance(startPnt));
		return direction;
	}

	/**
	 * Stores a projection in the cache of the given view key.
	 * @param key
	 * @param planeIndex
	 * @param result
	 */
	protected void addProjection(String key, String planeIndex, Implant2D result) {
		// The inner map is created on first use of a key; a second result for the same plane index
		// replaces the first.
		if(!m_2DCaches.containsKey(key)) {
			HashMap<String,Implant2D> newMap = new HashMap<String,Implant2D>();
			newMap.put(planeIndex, result);
			m_2DCaches.put(key,newMap);
		}
		else {
			m_2DCaches.get(key).put(planeIndex,result);
		}
	}
	
	protected Implant2D getProjection(String key,String planeIndex) {
		// Returns null for an unknown key or plane index.
		if(m_2DCaches.containsKey(key)) {
			return m_2DCaches.get(key).get(planeIndex);
		}
		return null;
	}

	public void emptyAllCache() {
		// Also drops the Shape3D calculation cache.
		m_2DCaches.clear();
		flushSTLRendCache();
	}
	
	public void emptyCache(String key) {
		// Removes every plane index stored under that key.
		m_2DCaches.remove(key);
	}
	
	public void emptyExplorerCache() {
		// These keys match the plane names "X", "Y" and "Z" used by the plane projections.
		m_2DCaches.remove("X");
		m_2DCaches.remove("Y");
		m_2DCaches.remove("Z");
	}
	
	public void emptyButExplorerCache() {
		// Removes eleven fixed keys; entries under "X", "Y", "Z" and any other key stay.
		m_2DCaches.remove("PA");
		m_2DCaches.remove("PS");
		m_2DCaches.remove("PP");
		m_2DCaches.remove("CA");
		m_2DCaches.remove("CP");
		m_2DCaches.remove("CC");
		m_2DCaches.remove("TA");
		m_2DCaches.remove("PAR");
		m_2DCaches.remove("CR");
		m_2DCaches.remove("PAL");
		m_2DCaches.remove("CL");
	}
	
	/**
	 * Empty the TMJ cross-sectional caches.
	 */
	public void emptyTMJCrossSecCache() {
		// A subset of the keys removed by emptyButExplorerCache.
		m_2DCaches.remove("PAR");
		m_2DCaches.remove("CR");
		m_2DCaches.remove("PAL");
		m_2DCaches.remove("CL");
	}
	
	protected void emptyRealisticShapeCache() {
		// Each cached object loses its realistic shape and control points, while the objects
		// themselves stay in the cache.
		Iterator<HashMap<String,Implant2D>> iter = m_2DCaches.values().iterator();
		while(iter.hasNext()) {
			Collection<Implant2D> implants = iter.next().values();
			Iterator<Implant2D> iter2 = implants.iterator();
			while(iter2.hasNext()) {
				Implant2D implant = iter2.next();
				implant.removeRealisticShape();
				implant.setCtrlPoints(null);
			}
		}
	}

	/**
	 * Update the currently cached 2D implant representations with the current implant color.
	 */
	protected void update2DCache() {
		// Cached objects keep the color they were created with, so this recolors them in place
		// after a color change.
		Iterator<HashMap<String,Implant2D>> iter = m_2DCaches.values().iterator();
		while(iter.hasNext()) {
			Collection<Implant2D> implants = iter.next().values();
			Iterator<Implant2D> iter2 = implants.iterator();
			while(iter2.hasNext()) {
				Implant2D implant = iter2.next();
				implant.setColor(m_Color);
			}
		}
	}
}
