/*
 * Keeps a surface model (a scan or a segmented tooth) placed in a voxel volume by two control
 * points, an occlusal and an apical point, and mirrors every placement change into the wrapped
 * CImplant record. Moves, flips, alignment, rotation and scaling rewrite m_CtrlPoints,
 * m_AxisScales or m_AxisRotation and then call emptyAllCache, so the 2D projections for plane,
 * panoramic and cross-section views are rebuilt on their next request; colour, lock and visibility
 * changes only patch the cached projections through update2DCache. Rendering transforms are
 * derived from the control points together with the bounds of the 3D shape, and are stored as a
 * semicolon-joined string attribute. For segmented teeth the voxel data is built lazily from the
 * shape when it is first needed. Import adjustments are read back from string attributes, and
 * export coordinates are written into the record.
 */
package torrotor.implant;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.panoramic.tools.Shape3DCalculationCache;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import sellemex.tools.IVoxelSource;
import sellemex.tools.TriangleModelVoxelizer;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.IImplantModel;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;

public class SurfaceOverlayModel extends OverlayModel implements IImplantModel {
	/**
	 * Display diameter in voxels, that is the millimetre diameter divided by m_PixelSize; scaled
	 * copies of it are used as the cylinder diameter for cut lines.
	 */
	protected double m_DisplayDiam;

	/// Note! This is the length of the implant saved in implant library, the real length of the 
	/// implant depends of the scaling of the implant. getRealLenght() this takes the scaling 
	/// of the implant in account
	private double m_Length;
	/**
	 * Control points handed in through setInitCtrlPoints; they only replace the live points when
	 * the current two points coincide.
	 */
	protected Point3d m_InitUpperCtrlPnt;
	protected Point3d m_InitLowerCtrlPnt;
	/**
	 * Set only by the constructors that take a saved CImplant, built from that record before any
	 * change is made; it stays null for models created from a colour or a library entry.
	 */
	private CImplant m_OldImplant;
	/**
	 * The record that every placement, scale, rotation and rendering-matrix change is written back
	 * into.
	 */
	private CImplant m_Implant;

	//Options
	private boolean m_ShowExtension = false;
	private boolean m_ShowSafetyArea = false;
	
	/**
	 * Starts as an empty cache; flushSTLRendCache sets it to null, and updateExportCoordinates
	 * then exports nothing for scan models.
	 */
	private Shape3DCalculationCache m_Shape3DCalcCache = new Shape3DCalculationCache();
	/**
	 * Formats with exactly six decimals and a '.' separator so serialized matrices read the same
	 * in every locale, for example 1.000000.
	 */
	private DecimalFormat	m_SixDigitFormat;

	/**
	 * Length and displayDiam are given in voxels and are stored in the record in millimetres; with
	 * length 40 and pixel size 0.25 the record gets 10 mm. Control points are set before the
	 * caches are emptied, so the first projections see the final placement.
	 */
	public SurfaceOverlayModel(int planAtId, Color color, Point3d occlusal, Point3d apical, 
							double length, double displayDiam, double pixelSize, CubeOrientation orientation) 
	{
		m_Color = color;
		m_PixelSize = pixelSize;
		m_Length = length;
		m_DisplayDiam = displayDiam;
		Implant imp = new Implant();
		imp.setImageID(planAtId);
		imp.setName("");
		
		imp.setColor(color.getRGB());
		imp.setImplantLength(m_Length * m_PixelSize);
		imp.setOcclusalDiam(m_DisplayDiam * m_PixelSize);
		imp.setApicalDiam(m_DisplayDiam * m_PixelSize);
		imp.setDisplayDiam(m_DisplayDiam * m_PixelSize);
		m_Implant = new CImplant(imp);
		
		m_Implant.setVisible(true);
		
		//create localizer independent double format
		DecimalFormatSymbols dotOnly = new DecimalFormatSymbols();
		dotOnly.setDecimalSeparator('.');
		m_SixDigitFormat = new DecimalFormat("0.000000", dotOnly); 
		
		setCtrlPnts(occlusal, apical, orientation);
		
		if(m_Implant.isSegmentedTooth()){
			m_CanScale = true;
		}
		
		emptyAllCache();
		
		initVoxelSource();
	}
	/**
	 * Library sizes are in millimetres and are divided by the pixel size; a 10 mm length at 0.25
	 * mm pixels gives m_Length 40. A display diameter of 0 falls back to the occlusal diameter.
	 */
	public SurfaceOverlayModel(int planAtId, CImplantLib implantLib, Point3d occlusal, Point3d apical, 
			double pixelSize, CubeOrientation orientation) 
	{
		m_Color = implantLib.getColor();
		m_PixelSize = pixelSize;
		m_Length = implantLib.getLength() / m_PixelSize;
		m_DisplayDiam = implantLib.getDisplayDiameter() / m_PixelSize;
		if(m_DisplayDiam == 0){
			m_DisplayDiam = implantLib.getOcclusalDiameter() / m_PixelSize;
		}
		
		m_Implant = new CImplant(implantLib);
		m_Implant.getImplant().setImageID(planAtId);
		m_Implant.getImplant().setName("");
		
		if(m_Implant.isSegmentedTooth()){
			m_CanScale = true;
		}
		
		//create localizer independent double format
		DecimalFormatSymbols dotOnly = new DecimalFormatSymbols();
		dotOnly.setDecimalSeparator('.');
		m_SixDigitFormat = new DecimalFormat("0.000000", dotOnly); 
		
		// The length-based overload puts the apical point at the library length from the occlusal
		// point, so the apical argument only contributes a direction.
		setCtrlPnts(occlusal, apical, m_Length, orientation);
		
		emptyAllCache();
		
		initVoxelSource();
	}
	public SurfaceOverlayModel(CImplant implantData, double pixelSize, CubeOrientation orientation) {
		this(implantData, pixelSize, orientation, false);
	}
		
	// NOTE! Inits position from saved CImplant, have control points in occlusa/apical
	public SurfaceOverlayModel(CImplant implantData, double pixelSize, CubeOrientation orientation, boolean init) {
		m_OldImplant = new CImplant(implantData);
		m_Implant = implantData;
		
		Implant curImp = m_Implant.getImplant(); 
		Point3d occlusal = new Point3d(curImp.getOcclusalX(), curImp.getOcclusalY(), curImp.getOcclusalZ());
		Point3d apical = new Point3d(curImp.getApicalX(), curImp.getApicalY(), curImp.getApicalZ());
		
		// The stored RGB integer, together with the millimetre sizes divided by pixel size,
		// restores the same colour and voxel dimensions the record was saved with.
		m_Color = new Color(curImp.getColor());
		m_PixelSize = pixelSize;
		m_Length = curImp.getImplantLength() / m_PixelSize;
		m_DisplayDiam = curImp.getDisplayDiam() / m_PixelSize;
		if (m_DisplayDiam == 0.0) {
			m_DisplayDiam = curImp.getOcclusalDiam() / m_PixelSize;
		}
		
		curImp.getImplantLibID();
		
		if (m_Implant.isSegmentedTooth()) {
			m_CanScale = true;
			double scaleX = curImp.getScaleX();
			if(scaleX == 0.0)
				scaleX = 1.0;
			double scaleY = curImp.getScaleY();
			if(scaleY == 0.0)
				scaleY = 1.0;
			double scaleZ = curImp.getScaleZ();
			if(scaleZ == 0.0)
				scaleZ = 1.0;
			
			m_AxisScales = new double[3];
			m_AxisScales[0] = scaleX;
			m_AxisScales[1] = scaleY;
			m_AxisScales[2] = scaleZ;
		}
		m_AxisRotation = curImp.getRotation();
		
		//create localizer independent double format
		DecimalFormatSymbols dotOnly = new DecimalFormatSymbols();
		dotOnly.setDecimalSeparator('.');
		m_SixDigitFormat = new DecimalFormat("0.000000", dotOnly); 
		
		// The stored occlusal and apical coordinates are taken as they are, without recomputing
		// the length.
		setCtrlPnts(occlusal, apical, orientation);
		
		emptyAllCache();
		
		initVoxelSource();
	}
	public void set3DShape(Shape3D aShape){
		m_Shape3D = aShape;
	}
	@Override
	public Shape3D get3DShape(){
		if(m_Shape3D == null && isRealistic()){
			m_Shape3D = m_PlanController.getSurfaceOverlayShape(this);
		}
		return m_Shape3D;
	}
	
	@Override
	protected void initVoxelSource(){}

	@Override
	public boolean canHaveExtension(){
		return false;
	}

	@Override
	public boolean canHaveSafetyArea(){
		return false;
	}
	@Override
	public void lock(boolean isLocked){
		m_IsLocked = isLocked;
		update2DCache();
	}
	
	@Override
	public boolean isLocked(){
		return m_IsLocked;
	}
	@Override
	public boolean isIOScan(){
		// The implant type codes are compared directly: 4 selects the scan behaviour used by move,
		// update, scale and export.
		return m_Implant.getImplantType() == 4;
	}
	@Override
	public boolean isSegmentedTooth(){
		return m_Implant.getImplantType() == 5;
	}
	@Override
	protected boolean isVoxelized(){
		// Voxel-based cut lines are used only for type 5; other types take the STL path in the
		// plane and cross-section projections.
		return m_Implant.getImplantType() == 5;
	}
	/**
	 * Used when a model is built from a library entry, so the distance between the points equals
	 * the library length times the Z scale. Example: occlusal (100,100,50), length 40, Z scale 1
	 * gives apical (100,100,90) when the given apical point shares x and y with the occlusal
	 * point.
	 */
	private void setCtrlPnts(Point3d occlusal, Point3d apical, double length, CubeOrientation rot) {
		Point3d occlusalPnt = new Point3d(occlusal);
		// Starts from the occlusal point on purpose; the given apical point is used only as a
		// direction target for rotateImplantPoint.
		Point3d apicalPnt = new Point3d(occlusal);
		//Method with length to be used when implant library is implant is created
		//use the library value to keep in line so no need to take length into account after
		apicalPnt.z += length * m_AxisScales[2];
		
		// Aligned support, no need to do if same
		if(occlusal.x != apical.x || occlusal.y != apical.y){
			// A non-null result is taken as an offset from the occlusal point; on null the
			// straight +z placement is kept.
			Point3d tmpPnt = rot.getRotationMatrix().rotateImplantPoint(occlusalPnt, apicalPnt, apical, false);
			if(tmpPnt != null)
				apicalPnt = new Point3d(tmpPnt.x + occlusalPnt.x, tmpPnt.y + occlusalPnt.y, tmpPnt.z + occlusalPnt.z);
		}
		
		// m_Difference holds apical minus occlusal; the centre move (part 0) reuses it to carry
		// the whole axis along unchanged.
		m_Difference = new Point3d();
		m_Difference.sub(apicalPnt, occlusalPnt);
		m_CtrlPoints = new LinkedList<Point3d>();
		m_CtrlPoints.add(occlusalPnt);
		m_CtrlPoints.add(apicalPnt);
		
		Implant imp = m_Implant.getImplant();
		imp.setOcclusalX(occlusalPnt.x);
		imp.setOcclusalY(occlusalPnt.y);
		imp.setOcclusalZ(occlusalPnt.z);
		imp.setApicalX(apicalPnt.x);
		imp.setApicalY(apicalPnt.y);
		imp.setApicalZ(apicalPnt.z);
	}
	/** Normally this is setup by implant, other classes can override */
	public void setCtrlPnts(Point3d occlusal, Point3d apical, CubeOrientation rot) 
	{
		// Copies the inputs so that later in-place edits of m_CtrlPoints, as done in scale, never
		// touch the caller's points. The list always holds two entries: index 0 is occlusal and
		// index 1 is apical.
		Point3d occlusalPnt = new Point3d(occlusal);
		Point3d apicalPnt = new Point3d(apical);
		
		m_Difference = new Point3d();
		m_Difference.sub(apicalPnt, occlusalPnt);
		
		m_CtrlPoints = new LinkedList<Point3d>();
		m_CtrlPoints.add(occlusalPnt);
		m_CtrlPoints.add(apicalPnt);
		
		Implant imp = m_Implant.getImplant();
		imp.setOcclusalX(occlusalPnt.x);
		imp.setOcclusalY(occlusalPnt.y);
		imp.setOcclusalZ(occlusalPnt.z);
		imp.setApicalX(apicalPnt.x);
		imp.setApicalY(apicalPnt.y);
		imp.setApicalZ(apicalPnt.z);
		
		emptyAllCache();
	}
	@Override
	public LinkedList<Point3d> getCtrlPoints(){
		return m_CtrlPoints;
	}
	@Override
	public LinkedList<Point3d> getRotatedCtrlPoints(CubeOrientation curRot){
		LinkedList<Point3d> retList = null;
		// With no rotation set, a deep copy is returned, so callers can edit the result without
		// moving the model.
		if(curRot.rotationSet())
			retList = curRot.getRotationMatrix().unrotatePoints(m_CtrlPoints);
		else 
			retList = copy(m_CtrlPoints);
	
		return retList;
	}
	/** Calculates new positions for implant according to old difference to new point
	 * @param pnt 3D pnt to move to
	 * @param part 0=center, 1=end point 0, 2=end point 1 
	 * @param orientation 
	 */
	public void move(Point3d pnt, int part, CubeOrientation orientation){
		Point3d ctrlPnt1 = new Point3d();
		Point3d ctrlPnt2 = new Point3d();
		Point3d ctrlPnt3 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrlPnt4 = new Point3d(m_CtrlPoints.get(1));

		System.out.println("Movement: " + part + " Old ctrl pnts\n1: " + ctrlPnt3 + "\n2: " + ctrlPnt4);
	
		// Part 2 keeps the occlusal point fixed and aims the apical point at pnt. It starts from a
		// point straight down +z at the full scaled length and rotates it, so dragging changes
		// direction but not length.
		if(part == 2){
			ctrlPnt1 = new Point3d(ctrlPnt3);
			ctrlPnt1.z += m_Length * m_AxisScales[2];
			
			Point3d tmpPnt = orientation.getRotationMatrix().rotateImplantPoint(ctrlPnt3, ctrlPnt1, pnt, false);
			System.out.println("tmpPnt " + ctrlPnt1 + " newPnt " + pnt + " pnt " + tmpPnt);
			Point3d newPnt = ctrlPnt1;
			if(tmpPnt != null){
				newPnt = new Point3d(tmpPnt.x + ctrlPnt3.x, tmpPnt.y + ctrlPnt3.y, tmpPnt.z + ctrlPnt3.z);
			}
			
			ctrlPnt2 = newPnt;
			m_CtrlPoints.set(1, newPnt);
			m_Difference.sub(newPnt, ctrlPnt3);
		} else if(part == 1) {
			// Part 1 mirrors part 2: the apical point stays fixed and the occlusal point starts
			// the scaled length above it along -z before being rotated toward pnt, with the flag
			// passed as true.
			ctrlPnt1 = new Point3d(ctrlPnt4);
			ctrlPnt1.z -= m_Length * m_AxisScales[2];

			Point3d tmpPnt = orientation.getRotationMatrix().rotateImplantPoint(ctrlPnt4, ctrlPnt1, pnt, true);
			Point3d newPnt = ctrlPnt1;
			if(tmpPnt != null){
				newPnt = new Point3d(tmpPnt.x + ctrlPnt4.x, tmpPnt.y + ctrlPnt4.y, tmpPnt.z + ctrlPnt4.z);
			}
			
			ctrlPnt1 = newPnt;
			ctrlPnt2 = ctrlPnt4;
			m_CtrlPoints.set(0, newPnt);
			m_Difference.sub(ctrlPnt2, newPnt);
		}else{
			// Any other part value translates both points so the occlusal point lands on pnt and
			// the stored m_Difference keeps the axis length and direction.
			ctrlPnt1 = new Point3d(pnt);
			ctrlPnt2 = new Point3d(pnt);
			ctrlPnt2.add(m_Difference);
			m_CtrlPoints.set(0, ctrlPnt1);
			m_CtrlPoints.set(1, ctrlPnt2);
		}
		
		Point3d ctrlPnt5 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrlPnt6 = new Point3d(m_CtrlPoints.get(1));
		
		// ctrlPnt3 and ctrlPnt4 become old-minus-new offsets; they are only printed.
		ctrlPnt3.sub(ctrlPnt3, ctrlPnt5);
		ctrlPnt4.sub(ctrlPnt4, ctrlPnt6);
		
		System.out.println("Movement: " + part + " New ctrl pnts\n1: " + ctrlPnt5 + "\n2: " + ctrlPnt6 + 
				" diff 1 " + ctrlPnt3.toString() + " diff 2 " + ctrlPnt4.toString());
		
		Implant imp = m_Implant.getImplant();
		imp.setOcclusalX(ctrlPnt5.x);
		imp.setOcclusalY(ctrlPnt5.y);
		imp.setOcclusalZ(ctrlPnt5.z);
		imp.setApicalX(ctrlPnt6.x);
		imp.setApicalY(ctrlPnt6.y);
		imp.setApicalZ(ctrlPnt6.z);
		
		// Caches are emptied before updateMatrix, which needs the 3D shape and rewrites the
		// rendering matrix through setRenderingMatrix.
		emptyAllCache();
		updateMatrix();
	}
	public void move(Point3d mod, CubeOrientation rot){
		
		// Scan models drop their cached shape calculation, so the rendered surface is recomputed
		// at the new place.
		if(isIOScan()){
			//Flush cached 3D shape when implant is move according to manipulation	
			flushSTLRendCache();
		}
		
		// mod is a delta added to both points, so length and direction are kept; for example mod
		// (5,0,0) moves both points 5 voxels along x.
		Point3d ctrlPnt1 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrlPnt2 = new Point3d(m_CtrlPoints.get(1));
		
		ctrlPnt1.add(mod);
		ctrlPnt2.add(mod);
		
		m_CtrlPoints.set(0, ctrlPnt1);
		m_CtrlPoints.set(1, ctrlPnt2);
		
		Implant imp = m_Implant.getImplant();
		imp.setOcclusalX(ctrlPnt1.x);
		imp.setOcclusalY(ctrlPnt1.y);
		imp.setOcclusalZ(ctrlPnt1.z);
		imp.setApicalX(ctrlPnt2.x);
		imp.setApicalY(ctrlPnt2.y);
		imp.setApicalZ(ctrlPnt2.z);
		
		emptyAllCache();
		updateMatrix();
	}
	public void flip(CubeOrientation curRot){
		Point3d oldTip = new Point3d(m_CtrlPoints.get(1));
		Point3d oldBase = new Point3d(m_CtrlPoints.get(0));
		// Swapping occlusal and apical turns the model end for end; setCtrlPnts recomputes
		// m_Difference and empties the caches.
		setCtrlPnts(oldTip, oldBase, curRot);
	}
	public Vector3d getAlignment(){
		Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
		
		Vector3d retVec = new Vector3d();
		// Points from occlusal toward apical and is normalized to unit length.
		retVec.sub(ctrl2, ctrl1);
		retVec.normalize();
		
		return retVec;
	}
	public void setAlignment(Vector3d in, CubeOrientation curRot){
		// The current length is kept and the occlusal point stays put: with length 40 and in
		// (0,0,1) the new apical point is occlusal + (0,0,40). A non-unit in would stretch the
		// axis by its length.
		double len = m_CtrlPoints.get(0).distance(m_CtrlPoints.get(1));
		Point3d endPoint = new Point3d(in);
		endPoint.scale(len);
		endPoint.add(m_CtrlPoints.get(0), endPoint);
		setCtrlPnts(m_CtrlPoints.get(0), endPoint, curRot);
	}
	public void setAxisRotation(double rotationInRad, boolean relative){
		// In relative mode the angle accumulates; leaving the range 0..2π resets it to 0 rather
		// than wrapping, so 6.0 + 0.5 = 6.5 becomes 0, and 0.1 - 0.2 becomes 0 as well.
		if(relative){
			m_AxisRotation += rotationInRad;
			if(m_AxisRotation > Math.PI * 2.0 || m_AxisRotation < 0.0){
				//Check for rotations bigger than full 360 and zero out
				m_AxisRotation = 0.0;
			}
		}else{
			m_AxisRotation = rotationInRad;
		}
		Implant impData = m_Implant.getImplant();
		impData.setRotation(m_AxisRotation);
		
		emptyAllCache();
	}
	@Override
	public void setRenderingMatrix(Matrix4d mtx){
		// The matrix object is kept by reference, not copied.
		m_RendMatrix = mtx;
		
		//Update implant rendering matrix also to the implant
		ImplantAttrib attrib = new ImplantAttrib();
		// Any previous attribute of this type is handled by CImplant.setImplantAttrib.
		attrib.setAttribType(7);

		// Sixteen values in row order m00..m33, joined by ';'; the identity matrix gives
		// 1.000000;0.000000;0.000000;0.000000;0.000000;1.000000; and so on.
		String matStr = m_SixDigitFormat.format(m_RendMatrix.m00) + ";" +
						m_SixDigitFormat.format(m_RendMatrix.m01) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m02) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m03) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m10) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m11) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m12) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m13) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m20) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m21) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m22) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m23) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m30) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m31) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m32) + ";" + 
						m_SixDigitFormat.format(m_RendMatrix.m33);
		
		attrib.setStringValue(matStr);
		
		m_Implant.setImplantAttrib(attrib);
		
		emptyAllCache();
	}
	/** Note! This takes the scaling of implant in account (real live implants can be any size) */
	public double getRealLength(){
		double ret = 0.0;
		// With voxel data available, the length is the voxel source's Z count times a voxel size
		// derived from m_VoxelizingScale, so scaling is reflected; otherwise the unscaled m_Length
		// in voxels is returned.
		if((isRealistic() || isGenerated()) && m_VoxelData != null){
			double voxSize = 0.975 / m_VoxelizingScale;
			
			ret = m_VoxelSource.getSizeZ() * voxSize;
		}else{
			ret = m_Length;
		}
		return ret;
	}
	@Override
	public double getRealLength_mm() {
		return getRealLength() * m_PixelSize;
	}
	@Override
	public double getCentricViewWidth(){
		double ret;
		if(isIOScan()){
			// Window width in voxels: a 4 mm diameter at 0.25 mm pixels is 16 voxels, so scans get
			// 32 and other models get 64.
			ret = 2.0 * (getDisplayDiameter_mm() / m_PixelSize);
		}else{
			ret = 4.0 * (getDisplayDiameter_mm() / m_PixelSize);
		}
		return ret;
	}
	@Override
	public double getCentricViewHeight(){
		// Height is three times the real length in voxels, the scaled length where voxel data
		// exists.
		return 3.0 * getRealLength();
	}
	@Override
	protected double distPow2(javax.vecmath.Point3d pnt1, javax.vecmath.Point3d pnt2) {
		// Squared distance with no square root, for comparisons; (0,0,0) to (3,4,0) gives 25.
		double dX = pnt1.x - pnt2.x;
		double dY = pnt1.y - pnt2.y;
		double dZ = pnt1.z - pnt2.z;
		return dX * dX + dY * dY + dZ * dZ;
	}
	@Override
	protected double distPow2(double x1, double y1, double z1, double x2, double y2, double z2){
		double dX = x1 - x2;
		double dY = y1 - y2;
		double dZ = z1 - z2;
		return dX * dX + dY * dY + dZ * dZ;
	}

	/**
	 * Projections are cached per origin under the Z size as key. The cache is read and written
	 * only when hasAUpdatedData is true, so other calls always recompute and never store.
	 */
	public Implant2D get2DPlaneProjection(boolean hasAUpdatedData, String origin, CubeOrientation orientation, int zSize, Vec3[] coords){
		
		String key = String.valueOf(zSize);
		Implant2D retImp = null;
		
		if(hasAUpdatedData)
			retImp = getProjection(origin, key);

		// If data is missing, force calculate
		boolean calculated = false;
		if(retImp == null){
			// Init and calculate
			if(isVoxelized()){
				// Voxelized models get cylinder cut lines between the two unrotated control
				// points, using the display diameter times the larger of the X and Y scales.
				retImp = new Implant2D(m_Color, getId(), true, m_CanScale, 15);
				retImp.setDataDimensions(m_XSize, m_YSize, -1); 
				
				retImp.lockMovement(m_IsLocked);
				
				//Add the region as a patch panel
				for(Vector<Point2d>poly : get2DPlaneCylinderCutLines(orientation, origin, zSize, 
							orientation.getRotationMatrix(origin).unrotatePnt(m_CtrlPoints.get(0)), 
							orientation.getRotationMatrix(origin).unrotatePnt(m_CtrlPoints.get(1)), 
							m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]))){
					retImp.addPoints(poly);
				}
			}else{
				// Other models take their outline from the plan controller's STL path through the
				// plane corners, passed in the order 1, 2, 3, 0.
				retImp = new STLImplant2D(m_Color, getId(), true, false, 13);
				retImp.setDataDimensions(m_XSize, m_YSize, -1); 
				
				retImp.lockMovement(m_IsLocked);
				
				//Add the region as a patch panel
				retImp.addPoints(m_PlanController.generatePlaneSTLPath(this, coords[1], coords[2], coords[3], coords[0], m_XSize, m_YSize, m_ZSize));
			}
			calculated = true;
		}

		// if realistic rendering needs to be updated, get it
		if(isRealistic() && !retImp.hasRealisticShape()){
			retImp = get2DPlaneRealisticProjection(orientation, origin, zSize, retImp, 15);
			calculated = true;
		}

		// If data is missing, need to wait for cuts to be calculated
		if(hasAUpdatedData && retImp.hasCutLine() && calculated){
			addProjection(origin, key, retImp);
		}
		
		return retImp;	
	}
	@Override
	public String makeKey(int start, int end){
		// Builds keys such as "3-20" from the panorama image id and the thickness.
		return String.format("%d-%d", start, end);
	}
	public Implant2D get2DPanoramicProjection(String planeUuid, int panoImgId, ArrayList<Vec3[]> arc, int yVoxelLength, int thickness, CubeOrientation rotation){
		
		String key = makeKey(panoImgId, thickness);
		// The panoramic cache is always consulted; there is no bypass flag as in the plane
		// projection.
		Implant2D retImp = getProjection(planeUuid, key);
		
		// The diameter and unrotated points are computed on every call even though only a cache
		// miss uses them.
		double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
		LinkedList<Point3d> unrotCntr = rotation.rotationSet() ? 
				rotation.getRotationMatrix().unrotatePoints(m_CtrlPoints) : copy(m_CtrlPoints);
				
		Point3d tmpPt1 = unrotCntr.get(0);
		Point3d tmpPt2 = unrotCntr.get(1);
		
		// If data is missing, force calculate
		boolean calculated = false;
		
		// Init and calculate
		if(retImp == null){
			retImp = new Implant2D(m_Color, getId(), true, m_CanScale, 15);
			// Width is the number of arc samples and height is the volume Z size.
			retImp.setDataDimensions(arc.size(), m_ZSize, -1);

			for(Vector<Point2d> poly : get2DSplineCylinderCutLines(arc, thickness, tmpPt1, tmpPt2, diam, rotation)){
				retImp.addPoints(poly);
			}
			calculated = true;
		}

		// if realistic rendering needs to be updated, get it
		if(isRealistic() && !retImp.hasRealisticShape()){
			System.currentTimeMillis();
			retImp = get2DPanoramicRealisticProjection(arc, yVoxelLength, retImp, rotation, 15);
			retImp.setPanoramaThickness(thickness);
			calculated = true;
		}

		// If data is missing, need to wait for cuts to be calculated
		if(retImp.hasCutLine() && calculated){
			addProjection(planeUuid, key, retImp);
		}
		
		return retImp;
	}
	public Implant2D get2DCrossSecProjection(String planeId, int planeAtId, Vec3[] cuttingArrow, Vec3[] inPlaneCoords, int yVoxelLength, int thickness, CubeOrientation rotation){
		// A planeAtId of -1 still computes the projection but never stores it in the cache.
		boolean hasAUpdatedData = true;
		if(planeAtId == -1)
			hasAUpdatedData = false;
		
		// The key joins the string forms of both cutting-arrow vectors, so any change in arrow
		// position or direction gives a new entry.
		String key = cuttingArrow[0].toString() + cuttingArrow[1].toString();
		
		Implant2D retImp = getProjection(planeId, key);
		
		// If data is missing, force calculate
		boolean calculated = false;
		
		if(retImp == null){
			// Init and calculate
			if(isVoxelized()){
				retImp = new Implant2D(m_Color, getId(), true, m_CanScale, 15);
				retImp.setDataDimensions(thickness, m_ZSize, -1);
				retImp.lockMovement(m_IsLocked);
				
				// Add the region as a patch panel
				double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
				LinkedList<Point3d> unrotCntr = rotation.rotationSet() ? 
						rotation.getRotationMatrix().unrotatePoints(m_CtrlPoints) : copy(m_CtrlPoints);
				
				// Cylinder cut lines across the cutting arrow between the unrotated control
				// points; the last argument is passed as true here.
				for(Vector<Point2d> poly : get2DCrossSecCylinderCutLines(cuttingArrow[0], cuttingArrow[1], thickness, unrotCntr.get(0), unrotCntr.get(1), diam, true)){
					retImp.addPoints(poly);
				}
			}else{
				retImp = new STLImplant2D(m_Color, getId(), true, false, 13);
				retImp.setDataDimensions(thickness, m_ZSize, -1); 
				
				retImp.lockMovement(m_IsLocked);
				
				//Add the region as a patch panel
				retImp.addPoints(m_PlanController.generatePlaneSTLPath(this, inPlaneCoords[1], inPlaneCoords[2], inPlaneCoords[3], inPlaneCoords[0], m_XSize, m_YSize, m_ZSize));
			}
			calculated = true;
		}
		
		// if 3D rendering needs to be updated, get it
		if(isVoxelized() && !retImp.hasRealisticShape()){
			retImp = get2DCrossSecRealisticProjection(inPlaneCoords[0], inPlaneCoords[1], inPlaneCoords[2], yVoxelLength, thickness, retImp, rotation, 15);
			calculated = true;
		}
		
		// If data is missing, need to wait for cuts to be calculated
		if(hasAUpdatedData && retImp.hasCutLine() && calculated){
			addProjection(planeId, key, retImp);
		}
		
		return retImp;	
	}
	private void get3DShapeCutLines(){
	}
	protected void updateMatrix(){
		// Recomputes the rendering matrix so the model's own long axis lines up with the
		// control-point axis and its base sits on the apical point.
		Point3d ctrlPnt1 = new Point3d(m_CtrlPoints.get(0));
		Point3d ctrlPnt2 = new Point3d(m_CtrlPoints.get(1));
		
		//NOTE uct values +-1.0, the impl model alignment is z from top to bottom
		Point3d nCtrlPnt1 = new Point3d(ctrlPnt1.x, ctrlPnt1.y, m_ZSize - ctrlPnt1.z - 1);
		Point3d nCtrlPnt2 = new Point3d(ctrlPnt2.x, ctrlPnt2.y, m_ZSize - ctrlPnt2.z - 1.0);
		
		// Scaled to millimetres, because the shape's bounding box is in model units rather than
		// voxels.
		Point3d scaCtrl2 = new Point3d(nCtrlPnt2);
		scaCtrl2.scale(m_PixelSize);
		Point3d scaCtrl1 = new Point3d(nCtrlPnt1);
		scaCtrl1.scale(m_PixelSize);
		
		// Requires a non-null shape; for non-realistic models this means set3DShape must have been
		// called first.
		Shape3D model = get3DShape();
		BoundingBox box = new BoundingBox(model.getBounds());
		Point3d bbLower = new Point3d();
		Point3d bbUpper = new Point3d();
		box.getLower(bbLower);
		box.getUpper(bbUpper);
		
		double dX = bbUpper.x - bbLower.x;
		double dY = bbUpper.y - bbLower.y;
		double dZ = bbUpper.z - bbLower.z;
		
		//Axis in vector from bottom to top as from impl head to tip
		Point3d bPnt = new Point3d(bbLower.x + dX * 0.5, bbLower.y + dY * 0.5, bbLower.z);
		Point3d tPnt = new Point3d(bbLower.x + dX * 0.5, bbLower.y + dY * 0.5, bbUpper.z);
		
		Matrix4d rndMatrix = getRenderingMatrix();
		if(rndMatrix == null){
			rndMatrix = new Matrix4d();
			rndMatrix.setIdentity();
		}
		
		Transform3D tfx = new Transform3D();
		tfx.set(rndMatrix);
		
		tfx.transform(bPnt);
		tfx.transform(tPnt);
		
		Vector3d axisDir = new Vector3d();
		axisDir.sub(tPnt, bPnt);
		axisDir.normalize();
		
		// Direction from flipped occlusal toward flipped apical; the rotation angle between it and
		// the model axis becomes an axis-angle rotation about their cross product.
		Vector3d ctrlDir = new Vector3d();
		ctrlDir.sub(nCtrlPnt1, nCtrlPnt2);
		ctrlDir.normalize();
		
		double angRad = ctrlDir.angle(axisDir);
		
		Vector3d axCrossVec = new Vector3d();
		axCrossVec.cross(axisDir, ctrlDir);
		
		AxisAngle4f axAngle = new AxisAngle4f((float)axCrossVec.x, (float)axCrossVec.y, (float)axCrossVec.z, (float)angRad);
		Transform3D rotTfx = new Transform3D();
		rotTfx.setRotation(axAngle);
		Matrix4d rotMtx = new Matrix4d();
		rotTfx.get(rotMtx);
		
		// Moves the model's base point to the origin so that the rotation pivots about it.
		Transform3D t1 = new Transform3D();
		t1.setTranslation(new Vector3d(-bPnt.x, -bPnt.y, -bPnt.z));
		Matrix4d m1 = new Matrix4d();
		t1.get(m1);
		
		// Then moves the pivot onto the scaled apical point.
		Transform3D t2 = new Transform3D();
		t2.setTranslation(new Vector3d(scaCtrl2.x, scaCtrl2.y, scaCtrl2.z));
		Matrix4d m2 = new Matrix4d();
		t2.get(m2);

		// Combined as m2 × rot × m1, so translate-to-origin runs first, then the rotation, then
		// the move to the apical point.
		Matrix4d matTmpTrans = new Matrix4d(m1);
		matTmpTrans.mul(rotMtx, matTmpTrans);
		matTmpTrans.mul(m2, matTmpTrans);
		
		// The correction is applied on top of the current matrix, and setRenderingMatrix then
		// writes it to the record and empties the caches.
		m_RendMatrix.mul(matTmpTrans, rndMatrix);
		setRenderingMatrix(m_RendMatrix);
		
	}
	@Override
	protected Matrix4d getOverlayInWorldTransformMatrix(int pnameZsize, boolean getRotation, CubeOrientation rotation) {
		LinkedList<Point3d> list;
		Point3d ctrlPnt1;
		Point3d ctrlPnt2;
		
		// With getRotation set, the control points are first taken out of the cube rotation, and
		// the alignment rotation is added further down.
		if (getRotation) 
		{	
			list = null;
			if(rotation.rotationSet())
				list = rotation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
			else 
				list = copy(m_CtrlPoints);
		
			ctrlPnt1 = list.get(0);
			ctrlPnt2 = list.get(1);
			
			// Z is flipped against the caller's Z size, pnameZsize - z - 1, so a volume of 300
			// maps z 0 to 299.
			ctrlPnt2.z = pnameZsize - ctrlPnt2.z - 1.0;
			ctrlPnt1.z = pnameZsize - ctrlPnt1.z - 1.0;
		} else {
			// Without rotation, copies are flipped so the stored points are never changed.
			Point3d oldCtrlPnt1 = new Point3d(m_CtrlPoints.get(0));
			Point3d oldCtrlPnt2 = new Point3d(m_CtrlPoints.get(1));
			ctrlPnt1 = new Point3d(oldCtrlPnt1.x, oldCtrlPnt1.y, pnameZsize - oldCtrlPnt1.z - 1.0);
			ctrlPnt2 = new Point3d(oldCtrlPnt2.x, oldCtrlPnt2.y, pnameZsize - oldCtrlPnt2.z - 1.0);
		}
		

		// Same bounding-box axis as updateMatrix; a null shape cannot be handled here.
		Shape3D model = get3DShape();
		BoundingBox box = new BoundingBox(model.getBounds());
		
		Point3d bbLower = new Point3d();
		Point3d bbUpper = new Point3d();
		box.getLower(bbLower);
		box.getUpper(bbUpper);
		
		double dX = bbUpper.x - bbLower.x;
		double dY = bbUpper.y - bbLower.y;
		double dZ = bbUpper.z - bbLower.z;
		
		//Axis in vector from bottom to top as from impl head to tip
		Point3d bPnt = new Point3d(bbLower.x + dX * 0.5, bbLower.y + dY * 0.5, bbLower.z);
		Point3d tPnt = new Point3d(bbLower.x + dX * 0.5, bbLower.y + dY * 0.5, bbUpper.z);

		Matrix4d rndMatrix = getRenderingMatrix();
		
		// The matrix is copied, so the later multiplication never changes the stored rendering
		// matrix.
		if(rndMatrix == null){
			rndMatrix = new Matrix4d();
			rndMatrix.setIdentity();
		}else{
			// Make a copy
			Matrix4d tmp = new Matrix4d(rndMatrix);
			rndMatrix = tmp;
		}
		
		Transform3D tfx = new Transform3D();
		tfx.set(rndMatrix);
		
		tfx.transform(bPnt);
		tfx.transform(tPnt);
		
		Point3d scaCtrl2 = new Point3d(ctrlPnt2);
		scaCtrl2.scale(m_PixelSize);

		Vector3d axisDir = new Vector3d();
		axisDir.sub(tPnt, bPnt);
		axisDir.normalize();
		
		// Tranlate to rotation center using impl bottom, so implant rotates to rotation point then is 
		// moved to position
		Transform3D t1 = new Transform3D();
		t1.setTranslation(new Vector3d(-bPnt.x, -bPnt.y, -bPnt.z));
		Matrix4d m1 = new Matrix4d();
		t1.get(m1);
		
		Transform3D t2 = new Transform3D();
		t2.setTranslation(new Vector3d(scaCtrl2.x, scaCtrl2.y, scaCtrl2.z));
		Matrix4d m2 = new Matrix4d();
		t2.get(m2);
		
		// Spin about the model's own axis by m_AxisRotation.
		AxisAngle4f axAngle = new AxisAngle4f((float)axisDir.x, (float)axisDir.y, (float)axisDir.z, (float)m_AxisRotation);
		Transform3D rotTfx2 = new Transform3D();
		rotTfx2.setRotation(axAngle);
		Matrix4d rotMtx2 = new Matrix4d();
		rotTfx2.get(rotMtx2);
		
		//Add rotation between implant axis and cntrls
		Matrix4d rotMtx3 = new Matrix4d();
		// Stays the identity unless getRotation is set.
		rotMtx3.setIdentity();
		if (getRotation) 
		{	
			Transform3D tfx4 = new Transform3D();
			// Aligns the model axis with the occlusal-minus-apical direction of the flipped
			// points.
			Vector3d implantAlignment = new Vector3d(ctrlPnt1.x - ctrlPnt2.x, ctrlPnt1.y - ctrlPnt2.y, ctrlPnt1.z - ctrlPnt2.z);
			double angRad4 = implantAlignment.angle(axisDir);
			
			Vector3d cross = new Vector3d();
			cross.cross(axisDir, implantAlignment);
			// Parallel or opposite vectors have a zero cross product, so -x is used as a fallback
			// rotation axis.
			if(cross.length() == 0.0)
				cross.x = -1.0;
			
			tfx4.setRotation(new AxisAngle4f((float)cross.x, (float)cross.y, (float)cross.z, (float)angRad4));
			rotMtx3 = new Matrix4d();
			tfx4.get(rotMtx3);
		}
		
		// Order applied to a point: rendering matrix, base to origin, axial spin, alignment, then
		// move to the apical point.
		Matrix4d matTmpTrans = new Matrix4d(m1);
		matTmpTrans.mul(rotMtx2, matTmpTrans);
		matTmpTrans.mul(rotMtx3, matTmpTrans);
		matTmpTrans.mul(m2, matTmpTrans);
		
		matTmpTrans.mul(matTmpTrans, rndMatrix);
		
		// The translation goes back from millimetres to voxels; 10 mm at 0.25 mm pixels becomes
		// 40.
		double scaMod = 1.0 / m_PixelSize;
		matTmpTrans.m03 *= scaMod;
		matTmpTrans.m13 *= scaMod;
		matTmpTrans.m23 *= scaMod;
		
		return matTmpTrans;
	}
	
	@Override
	public boolean dataIsMissing(){
		//If by chance the data is missing, updateVoxelFile will check that and create the data
		updateVoxelFile();
		if (m_VoxelData == null){
			return true;
		}
		return false;
	}
	@Override
	public void updateVoxelFile(){
		//If by chance the data is missing, updateVoxelFile will check that and create the data
		if(isSegmentedTooth()){
			// Voxelization runs at most once, while m_VoxelData is still null.
			if(m_VoxelData == null){
				Shape3D model = get3DShape();
				if(model != null){
					m_VoxelSource = new TriangleModelVoxelizer(model);
					m_VoxelData = m_VoxelSource.getVoxelData();
					
					// Voxels per source unit in volume terms: pixel size divided by the voxeling
					// scale times the resolution; 0.25 / 2 × 1 gives 0.125.
					m_VoxelizingScale = (float)(m_PixelSize * (1.0 / m_VoxelSource.getVoxelingScale()) * m_VoxelSource.getVoxelizingRes());
				}
			}
		}
	}
	@Override
	public Color getColor(){
		return m_Color;
	}
	@Override
	public void setColor(Color implantColor){
		// An unchanged colour returns early and skips the projection update.
		if(m_Color.equals(implantColor)){
			return;
		}else{
			m_Color = implantColor;
			m_Implant.getImplant().setColor(m_Color.getRGB());
		}
		update2DCache();
	}
	
	public void setDataPosition(int pos){
		m_Implant.setDataPosition(pos);
	}
	public int getDataPosition(){
		return m_Implant.getImplant().getDataPosition();
	}
	public void setVisibility(boolean isVisible){
		// Visibility is stored as 2 for shown and 1 for hidden; isVisible treats every value
		// except 1 as shown.
		m_Implant.getImplant().setVisibility(isVisible ? 2 : 1);
		update2DCache();
	} 
	@Override
	public boolean isVisible(){
		return m_Implant.getImplant().getVisibility() != 1;
	} 
	
	public void showExtension(boolean show){
		m_ShowExtension = show;
		update2DCache();
	}
	
	@Override
	public boolean extensionVisible(){
		return m_ShowExtension;
	}
	
	public void showSafetyArea(boolean show){
		m_ShowSafetyArea = show;
		update2DCache();
	}
	
	@Override
	public boolean safetyAreaVisible() {
		return m_ShowSafetyArea;
	}
	public void setId(int id){
		m_Implant.getImplant().setImplantID(id);
	}
	public boolean setName(String name){
		// Calls equals on the stored name, so that name must not be null; returns true only when
		// the name actually changed.
		if (!m_Implant.getImplant().getName().equals(name)) {
			m_Implant.getImplant().setName(name);
			return true;
		}
		return false;
	}
	@Override
	public String getName(){
		return m_Implant.getImplant().getName();
	}
	@Override
	public int getId(){
		return m_Implant.getImplant().getImplantID();
	}
	@Override
	public int getLibraryId(){
		return m_Implant.getImplant().getImplantLibID();
	}
	@Override
	public String getSourceFile(){
		return m_Implant.getImplant().getSourceFile();
	}
	/**
	 * Copies descriptive and size fields from imp but not its position, rotation or scales, then
	 * rederives the voxel length and diameter and reapplies the current control points.
	 */
	public void update(Implant imp, CubeOrientation rot){
		Implant existingImp = m_Implant.getImplant();
		existingImp.setManufacturer(imp.getManufacturer());
		existingImp.setProductLine(imp.getProductLine());
		existingImp.setModel(imp.getModel());
		existingImp.setName(imp.getName());
		existingImp.setImplantLength(imp.getImplantLength());
		existingImp.setCollarLength(imp.getCollarLength());
		existingImp.setOcclusalDiam(imp.getOcclusalDiam());
		existingImp.setApicalDiam(imp.getApicalDiam());
		existingImp.setDisplayDiam(imp.getDisplayDiam());
		existingImp.setColor(imp.getColor());
		existingImp.setSourceFile(imp.getSourceFile());
		existingImp.setImplantLibID(imp.getImplantLibID());
	
		m_Length = imp.getImplantLength() / m_PixelSize;
		m_DisplayDiam = imp.getDisplayDiam() / m_PixelSize;
		m_Color = new Color(imp.getColor());
		
		if(isIOScan()){
			flushSTLRendCache();
		}
		// Passing the list's own points is fine because setCtrlPnts copies them before building a
		// new list.
		setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), rot);
		
		emptyAllCache();
	}
	@Override
	public boolean isRealistic(){
		// Any non-null source file counts, including an empty string.
		if(m_Implant.getImplant().getSourceFile() != null){
			return true;
		}
		return false;
	}
	public boolean isGenerated(){
		return m_IsGenerated && m_VoxelSource != null;
	}
	@Override
	public boolean isCrown(){
		return false;
	}
	@Override
	public boolean isImplant() {
		return false;
	}
	@Override
	public double getCylinderDiameter(){
		// Uses the larger of the X and Y scales; 16 voxels at scales 1.5 and 1.2 gives 24.
		return m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
	}
	public String getModel(){
		return m_Implant.getImplant().getModel();
	}
	@Override
	public String getProductLine(){
		return m_Implant.getImplant().getProductLine();
	}
	@Override
	public String getManufacturer(){
		return m_Implant.getImplant().getManufacturer();
	}
	@Override
	public double getDisplayDiameter_mm(){
		// Millimetres straight from the record; a display diameter of 0 falls back to the occlusal
		// diameter.
		double dispDiam = m_Implant.getImplant().getDisplayDiam();
		if(dispDiam == 0)
			dispDiam = m_Implant.getImplant().getOcclusalDiam();
		return dispDiam;
	}
	@Override
	public double getlength_mm(){
		return m_Implant.getImplant().getImplantLength();
	}
	/** Makes a deep copy of points */
	@Override
	public LinkedList<Point3d> copy(LinkedList<Point3d> list){
		// Each point is rebuilt from its coordinates, so editing the copy leaves the original list
		// untouched.
		LinkedList<Point3d> ret = new LinkedList<Point3d>();
		for(Point3d pnt : list){
			ret.add(new Point3d(pnt.x, pnt.y, pnt.z));
		}
		return ret;
	}
	@Override
	public CImplant getImplant(){
		return m_Implant;
	}
	public CImplant getOldImplant(){
		return m_OldImplant;
	}
	@Override
	public double[] getAxisScales(){
		// Returns the live array; writing into it changes this model's scaling without emptying
		// any cache.
		return m_AxisScales;
	}
	/**	Takes scaling in consideration, camera up and right vector determined by 
	 * @param dx Screen x axis
	 * @param dy Screen y axis
	 * @param increase Change descrese
	 * @param unitW Camera X image axis
	 * @param unitH Camera Y image axis
	 */
	public void scale(int dx, int dy, boolean increase, Vec3 unitW, Vec3 unitH, CubeOrientation rot) 
	{
		// A drag of zero in both screen directions changes nothing.
		if(dx != 0 || dy != 0){
			int zSize = rot.getSize(CubeOrientation.DIR_Z);
			
			flushSTLRendCache();
			// Unrotated copies are used here, so flipping their z below leaves m_CtrlPoints
			// untouched.
			LinkedList<Point3d> list = rot.rotationSet() ? 
					rot.getRotationMatrix().unrotatePoints(m_CtrlPoints) : copy(m_CtrlPoints);
					
			Point3d ctrlPnt1 = list.get(0); 
			Point3d ctrlPnt2 = list.get(1);
		
			System.out.println("top.z " + ctrlPnt2.z + " bottom.z " + ctrlPnt1.z);
			ctrlPnt2.z = zSize - ctrlPnt2.z - 1;
			ctrlPnt1.z = zSize - ctrlPnt1.z - 1;
			
			// Builds the implant-to-world transform at unit scale, inverts it, combines it with
			// the world rotation and inverts again; only the 3×3 part is used, to turn the screen
			// drag into the implant's own axes.
			Matrix4d mtx4x4 = rot.getImplantInWorldTfx2(ctrlPnt2, ctrlPnt1, m_AxisRotation, new double[]{1.0,1.0,1.0});
			mtx4x4.invert();
			mtx4x4.mul(mtx4x4, rot.getRotationInWorldTfx4x4());
			System.out.println("\nMATRIX\n" + mtx4x4.toString());
			mtx4x4.invert();
			Vec3 dxVec = unitW.scale(dx);
			Vec3 dyVec = unitH.scale(dy);
			Vec3 scaleVec = dxVec.add(dyVec);
			System.out.println("scaleVec before rot: " + scaleVec.toString());
			
			dxVec.scale(1.0 / dxVec.len());
			dyVec.scale(1.0 / dyVec.len());
			
			Vec3 rotScaVec = new Vec3();
		    rotScaVec.x = mtx4x4.m00 * scaleVec.x + mtx4x4.m01 * scaleVec.y + mtx4x4.m02 * scaleVec.z;
		    rotScaVec.y = mtx4x4.m10 * scaleVec.x + mtx4x4.m11 * scaleVec.y + mtx4x4.m12 * scaleVec.z;
		    rotScaVec.z = mtx4x4.m20 * scaleVec.x + mtx4x4.m21 * scaleVec.y + mtx4x4.m22 * scaleVec.z;
			System.out.println("scaleVec rot: " + rotScaVec.toString());
			
			// Sensitivity is relative to the model size: a 10-voxel diameter gives 0.2 per unit
			// drag, so a drag component of 3 adds 0.6 to the scale.
			double mod = 2.0 / m_DisplayDiam;
			double zMod = 2.0 / m_Length;
			
			// Only the magnitude of each rotated component counts; increase chooses whether it is
			// added or subtracted.
			double nX = increase ? 
					m_AxisScales[0] + mod * Math.abs(rotScaVec.x) : 
						m_AxisScales[0] - mod * Math.abs(rotScaVec.x);
			
			double nY = increase ? 
					m_AxisScales[1] + mod * Math.abs(rotScaVec.y) : 
						m_AxisScales[1] - mod * Math.abs(rotScaVec.y);
			
			double nZ = increase ? 
					m_AxisScales[2] + zMod * Math.abs(rotScaVec.z) : 
						m_AxisScales[2] - zMod * Math.abs(rotScaVec.z);
			
			System.out.println("dx " + dx  + " dy " + dy + " rotScaVec " + rotScaVec.toString() + 
					"\nunitW " + unitW.toString() + " unitH " + unitH.toString() + "\n nx " + nX + 
					" ny " + nY + " nz " + nZ + " m_AxisRotation " + this.m_AxisRotation * (180.0 / Math.PI));
			
			//Clamp scales
			if(nX < 0.4){
				nX = 0.4;
			}else if(nX > 5){
				nX = 5.0;
			}
			if(nY < 0.4){
				nY = 0.4;
			}else if(nY > 5){
				nY = 5.0;
			}
			if(nZ < 0.4){
				nZ = 0.4;
			}else if(nZ > 5){
				nZ = 5.0;
			}

			// Each scale has been clamped to the range 0.4 to 5 before it is stored, so a computed
			// 0.1 becomes 0.4 and a computed 7 becomes 5.
			m_AxisScales[0] = nX;
			m_AxisScales[1] = nY;
			// Only a Z change moves the control points; an X or Y change just empties the caches.
			if(m_AxisScales[2] != nZ){
				// Half the new scaled length; with m_Length 40 and nZ 1.5, each point is placed 30
				// voxels from the centre, 60 in total.
				float curLen = (float)(0.5 * m_Length * nZ);
				//Move apical pnt to correct position
				Point3d centerPnt = new Point3d();
				Point3d apPnt = m_CtrlPoints.get(0);
				Point3d topPnt = m_CtrlPoints.get(1);
				
				Vector3f toTopVec = new Vector3f(
						(float)(topPnt.x - apPnt.x), 
						(float)(topPnt.y - apPnt.y), 
						(float)(topPnt.z - apPnt.z));
				
				// The points are resized around their midpoint, keeping the centre and direction.
				centerPnt.interpolate(apPnt, topPnt, 0.5);
				
				toTopVec.normalize();
				toTopVec.scale(curLen);
				topPnt.x = centerPnt.x + toTopVec.x;
				topPnt.y = centerPnt.y + toTopVec.y;
				topPnt.z = centerPnt.z + toTopVec.z;
				
				toTopVec.normalize();
				toTopVec.negate();
				toTopVec.scale(curLen);
				apPnt.x = centerPnt.x + toTopVec.x;
				apPnt.y = centerPnt.y + toTopVec.y;
				apPnt.z = centerPnt.z + toTopVec.z;
				
				m_AxisScales[2] = nZ;
				// m_AxisScales[2] is updated first, and setCtrlPnts then stores copies of the
				// edited points and empties the caches.
				setCtrlPnts(apPnt, topPnt, rot);
			}else{
				emptyAllCache();	
			}
			
			// All three scales go to the record so that reloading through the CImplant constructor
			// restores them.
			m_Implant.getImplant().setScaleX(m_AxisScales[0]);
			m_Implant.getImplant().setScaleY(m_AxisScales[1]);
			m_Implant.getImplant().setScaleZ(m_AxisScales[2]);
		}
	}
	@Override
	protected void getImplantLimitsForSplinePosition(Vec3[] cuttingVectors, Matrix4d rotationMatrix, double pixelSize, int implantZSize, double[] start, double[] end){
		// q and s are unit vectors from the first cutting vector toward the second and third, with
		// z negated to match the flipped volume; t completes the frame as q × s.
		Vec3 q = cuttingVectors[1].sub(cuttingVectors[0]);
		q = q.scale(1.0 / q.len());
		q.z = -q.z;
		Vec3 s = cuttingVectors[2].sub(cuttingVectors[0]);
		s = s.scale(1.0 / s.len());
		s.z = -s.z;
		Vec3 t = Vec3.crossProduct(q, s);
		
		Matrix4d transformatMatrix = new Matrix4d();
		transformatMatrix.setIdentity();
		transformatMatrix.m00 = q.x;
		transformatMatrix.m10 = q.y;
		transformatMatrix.m20 = q.z;
		transformatMatrix.m01 = s.x;
		transformatMatrix.m11 = s.y;
		transformatMatrix.m21 = s.z; 
		transformatMatrix.m02 = t.x;
		transformatMatrix.m12 = t.y;
		transformatMatrix.m22 = t.z;
		transformatMatrix.m03 = cuttingVectors[0].x;
		transformatMatrix.m13 = cuttingVectors[0].y;
		// The frame origin is the first cutting vector with z flipped as implantZSize - z - 1.
		transformatMatrix.m23 = implantZSize - cuttingVectors[0].z - 1;
		
		// Inverting gives the world-to-plane transform, which is applied after rotationMatrix.
		transformatMatrix.invert();
		transformatMatrix.mul(transformatMatrix, rotationMatrix);
		
		calculatePanoramicBoundingBox(pixelSize, transformatMatrix, start, end);
	}
	@Override
	protected void calculatePanoramicBoundingBox(double pixelSize, Matrix4d mat4x4, double[] start, double[] end){
		Transform3D tfx = new Transform3D();
		tfx.set(mat4x4); 
		
		// Uses the voxel source, so voxel data must exist before this is called.
		int x = m_VoxelSource.getSizeX();
		int y = m_VoxelSource.getSizeY();
		int z = m_VoxelSource.getSizeZ();
		
		//The voxel data coordinate system is x right, y back, z down
		Point3d startPnt = new Point3d(0, 0, 0);
		// The eight corners of the voxel block, scaled by pixelSize.
		Point3d endPnt = new Point3d(0, 0, z * pixelSize);
		Point3d endPnt2 = new Point3d(0, y * pixelSize, 0);
		Point3d endPnt3 = new Point3d(0, y * pixelSize, z * pixelSize);
		Point3d endPnt4 = new Point3d(x * pixelSize, 0, 0);
		Point3d endPnt5 = new Point3d(x * pixelSize, 0, z * pixelSize);
		Point3d endPnt6 = new Point3d(x * pixelSize, y * pixelSize, 0);
		Point3d endPnt7 = new Point3d(x * pixelSize, y * pixelSize, z * pixelSize);
		
		Point3d[] p3 = {startPnt, endPnt, endPnt2, endPnt3, endPnt4, endPnt5, endPnt6, endPnt7};
		
		for(int i=0; i<p3.length; i++){
			tfx.transform(p3[i]);
		}
		
		// Min starts at 9999999 and max at 0, so a maximum can never be reported below 0 on any
		// axis.
		for (int i = 0; i < 3; i++) {
			start[i] = 9999999.0;
			end[i] = 0.0;
		}
		for (int i = 0; i < p3.length; i++) {
			if (p3[i].x < start[0])
				start[0] = p3[i].x;
			if (p3[i].y < start[1])
				start[1] = p3[i].y;
			if (p3[i].z < start[2])
				start[2] = p3[i].z;
			if (p3[i].x > end[0])
				end[0] = p3[i].x;
			if (p3[i].y > end[1])
				end[1] = p3[i].y;
			if (p3[i].z > end[2])
				end[2] = p3[i].z;
		}
	}
	
	@Override
	protected void calculateBoundingBox(double spacing, Matrix4d renderMatrix, double[] start, double[] end) {

		Matrix4d mat4x4 = new Matrix4d(renderMatrix);
		// The inverse of the rendering matrix is used, taking the block's corners from render
		// space back into volume space before the min/max search.
		mat4x4.invert();
		
		Transform3D tfx = new Transform3D();
		tfx.set(mat4x4); 
		
		int x = m_VoxelSource.getSizeX();
		int y = m_VoxelSource.getSizeY();
		int z = m_VoxelSource.getSizeZ();
		
		//The voxel data coordinate system is x right, y back, z down
		Point3d startPnt = new Point3d(0, 0, 0);
		Point3d endPnt = new Point3d(0, 0, z * spacing);
		Point3d endPnt2 = new Point3d(0, y * spacing, 0);
		Point3d endPnt3 = new Point3d(0, y * spacing, z * spacing);
		Point3d endPnt4 = new Point3d(x * spacing, 0, 0);
		Point3d endPnt5 = new Point3d(x * spacing, 0, z * spacing);
		Point3d endPnt6 = new Point3d(x * spacing, y * spacing, 0);
		Point3d endPnt7 = new Point3d(x * spacing, y * spacing, z * spacing);
		
		Point3d[] p3 = {startPnt, endPnt, endPnt2, endPnt3, endPnt4, endPnt5, endPnt6, endPnt7};
		
		for(int i=0; i<p3.length; i++){
			tfx.transform(p3[i]);
		}
		
		for (int i = 0; i < 3; i++) {
			start[i] = 9999999.0;
			end[i] = 0.0;
		}
		for (int i = 0; i < p3.length; i++) {
			if (p3[i].x < start[0])
				start[0] = p3[i].x;
			if (p3[i].y < start[1])
				start[1] = p3[i].y;
			if (p3[i].z < start[2])
				start[2] = p3[i].z;
			if (p3[i].x > end[0])
				end[0] = p3[i].x;
			if (p3[i].y > end[1])
				end[1] = p3[i].y;
			if (p3[i].z > end[2])
				end[2] = p3[i].z;
		}
	}
	public void setIOImportDimensions(double[] dim){
		// dim is x, y, z in millimetres; the diameter is the larger of x and y. With (8,10,12) at
		// 0.25 mm, the diameter becomes 40 voxels and the length 48.
		double length = dim[2];
		double diam = Math.max(dim[0], dim[1]);
		
		m_Implant.getImplant().setApicalDiam(diam);
		m_Implant.getImplant().setOcclusalDiam(diam);
		m_Implant.getImplant().setDisplayDiam(diam);
		m_Implant.getImplant().setImplantLength(length);
		
		m_Length = length/m_PixelSize;
		m_DisplayDiam = diam/m_PixelSize;
	}
	public void setInitCtrlPoints(Point3d upperCtrlPnt,	Point3d lowerCtrlPnt, CubeOrientation orientation) {
		// Null inputs are ignored and nothing is stored.
		if(upperCtrlPnt == null || lowerCtrlPnt == null)
			return;
		m_InitUpperCtrlPnt = upperCtrlPnt;
		m_InitLowerCtrlPnt = lowerCtrlPnt;
		// Points are replaced only while the two current control points coincide, so a model that
		// already has an axis keeps it.
		if(m_CtrlPoints.get(0).equals(m_CtrlPoints.get(1))){
			setCtrlPnts(upperCtrlPnt, lowerCtrlPnt, orientation);
		}
	}
	/**
	 * Scan models export cached coordinates scaled to millimetres with z flipped. Other models
	 * export their triangle vertices through the rendering matrix, in millimetres, along with
	 * their min and max range back in voxels with z flipped. Non-triangle geometry exports nothing.
	 */
	public void updateExportCoordinates(){
		//Export coordinates must be in scale and upside down 
		if(isIOScan()){
			if(m_Shape3DCalcCache != null){

				Point3f[] coords = m_Shape3DCalcCache.getCoords();
				float spacing = (float)m_PixelSize;
				float yOffset = (float)m_ZSize * spacing;
				Point3f[] updatedCoords = new Point3f[coords.length];
				for(int i=0; i<coords.length; i++){
					// z is flipped as m_ZSize × spacing - z × spacing; with m_ZSize 400, spacing
					// 0.25 and z 10 this gives 97.5.
					updatedCoords[i] = new Point3f(coords[i].x * spacing, coords[i].y * spacing,  yOffset - coords[i].z * spacing);
				}
				
				m_Implant.setExportCoords(updatedCoords);
				m_Implant.setExportCtrlPnts(m_Shape3DCalcCache.getBoundingRanges(), m_PixelSize);
			}
		}else{
			if(m_Shape3D != null){
				
				GeometryArray ga = (GeometryArray)m_Shape3D.getGeometry();
				// Only TriangleArray geometry is exported; the cast above assumes the shape holds
				// a GeometryArray.
				if(ga instanceof TriangleArray){
					int vert = ga.getVertexCount();
					Point3f[] coordsOut = new Point3f[vert];
					
					for(int i=0; i<coordsOut.length; i++){ 
						coordsOut[i] = new Point3f();	
					}
					
					ga.getCoordinates(0, coordsOut);
					
					Matrix4d matWC;
					Matrix4d rMtx = getRenderingMatrix();
					if(rMtx == null){
						matWC = new Matrix4d();
						matWC.setIdentity();
					}else{
						matWC = new Matrix4d(rMtx);
					}
					
					float min_z = (float)9999999.0;
					float max_z = (float)-9999999.0;

					float min_y = (float)9999999.0;
					float max_y = (float)-9999999.0;

					float min_x = (float)9999999.0;
					float max_x = (float)-9999999.0;
					
					int arcLen = m_ZSize - 1;
					Transform3D tfx = new Transform3D();
					tfx.set(matWC);
					
					for (Point3f ringPnt : coordsOut) {
						// Transforms in place, so the exported coordinates are the world-space
						// points rather than the raw model vertices.
						tfx.transform(ringPnt);
						
						// Ranges are converted back to voxels, with z flipped against m_ZSize - 1.
						float z = ringPnt.z / (float)m_PixelSize;
						float y = ringPnt.y / (float)m_PixelSize;
						float x = ringPnt.x / (float)m_PixelSize;
							
						//Invert order 
						z = arcLen - z;
							
						if(z < min_z)
							min_z = z;
						if(z > max_z)
							max_z = z;
						if(y < min_y)
							min_y = y;
						if(y > max_y)
							max_y = y;
						if(x < min_x)
							min_x = x;
						if(x > max_x)
							max_x = x;
					}
					
					// The order is min x, max x, min y, max y, min z, max z.
					float[] imgCtrls = {min_x, max_x, min_y, max_y, min_z, max_z};
					
					m_Implant.setExportCtrlPnts(imgCtrls, m_PixelSize);
					m_Implant.setExportCoords(coordsOut);
				}
			}
		}
	}
	public boolean hasIOImportAdjustements(){
		// Only the import rotation is compared with the identity, using exact equality; a
		// translation alone does not count.
		Matrix3d rot = getIOImportRotation();
		Matrix3d iden = new Matrix3d();
		iden.setIdentity();
		if(!rot.equals(iden)){
			return true;
		}
		return false;
	}
	public Vector3d getIOImportTranslation(){
		// Three ';'-separated doubles; a missing attribute gives the zero vector, and fewer values
		// or bad numbers throw.
		String str = m_Implant.getStringAttrib(2);
		
		Vector3d ret = new Vector3d();
		if(str != null){
			String[] val = str.split(";");
			ret.x = Double.parseDouble(val[0]);
			ret.y = Double.parseDouble(val[1]);
			ret.z = Double.parseDouble(val[2]);
		}
		
		return ret;
	}
	public Matrix3d getIOImportRotation(){
		Matrix3d ret = new Matrix3d();
		ret.setIdentity();
		
		// Nine ';'-separated values in row order; a missing attribute leaves the identity.
		String str = m_Implant.getStringAttrib(3);
		if(str != null){
			String[] val = str.split(";");
			
			ret.m00 = Double.parseDouble(val[0]);
			ret.m01 = Double.parseDouble(val[1]);
			ret.m02 = Double.parseDouble(val[2]);
			
			ret.m10 = Double.parseDouble(val[3]);
			ret.m11 = Double.parseDouble(val[4]);
			ret.m12 = Double.parseDouble(val[5]);
			
			ret.m20 = Double.parseDouble(val[6]);
			ret.m21 = Double.parseDouble(val[7]);
			ret.m22 = Double.parseDouble(val[8]);
		}
		
		return ret;
	}
	public double[] getIOImportAutoTranslation(){
		double[] ret = new double[3];
		
		// Three ';'-separated doubles; a missing attribute leaves zeros.
		String str = m_Implant.getStringAttrib(4);
		
		if(str != null){
			String[] val = str.split(";");
			ret[0] = Double.parseDouble(val[0]);
			ret[1] = Double.parseDouble(val[1]);
			ret[2] = Double.parseDouble(val[2]);
		}
		
		return ret;
	}
	public double[] getIOImportAutoRotation(){
		double[] ret = new double[3];
		
		// Three ';'-separated doubles; a missing attribute leaves zeros.
		String str = m_Implant.getStringAttrib(5);
		
		if(str != null){
			String[] val = str.split(";");
			ret[0] = Double.parseDouble(val[0]);
			ret[1] = Double.parseDouble(val[1]);
			ret[2] = Double.parseDouble(val[2]);
		}
		
		return ret;
	}
	public double[] getIOImportAutoRotationCenter(){
		double[] ret = new double[3];
		
		// Three ';'-separated doubles; a missing attribute leaves zeros.
		String str = m_Implant.getStringAttrib(6);
		
		if(str != null){
			String[] val = str.split(";");
			ret[0] = Double.parseDouble(val[0]);
			ret[1] = Double.parseDouble(val[1]);
			ret[2] = Double.parseDouble(val[2]);
		}
		
		return ret;
	}
	public boolean isAddedLaterComparedTo(SurfaceOverlayModel comp){
		Implant imp1 = m_Implant.getImplant();
		Implant imp2 = comp.getImplant().getImplant();
		
		int initialDate1 = imp1.getUpdatedDate();
		int initialDate2 = imp2.getUpdatedDate();
		
		int initialID1 = this.getId();
		int initialID2 = comp.getId();
		
		// With equal dates, the higher id counts as later, whether or not the dates are 0.
		if(initialDate1 == initialDate2){
			if(initialDate1 == 0){
				if(initialID1 > initialID2){
					return true;
				}
			}else{
				if(initialID1 > initialID2){
					return true;
				}
			}
		}else{
			// With different dates, a 0 date on this model counts as later and a 0 date on the
			// other as earlier; otherwise the ids decide, not the dates.
			if(initialDate1 == 0){
				return true;
			}else if(initialDate2 == 0){
				return false;
			}else{
				if(initialID1 > initialID2){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void setShape3DCalcCache(Shape3DCalculationCache cache) 
	{
		m_Shape3DCalcCache = cache;
	}
	
	@Override
	public Shape3DCalculationCache getShape3DCalcCache() {
		return m_Shape3DCalcCache;
	}
	
	@Override
	public void flushSTLRendCache(){
		// After this the cache getter returns null until setShape3DCalcCache supplies a new cache.
		m_Shape3DCalcCache = null;
	}
	public Shape3D getAbutmentShape(){
		return null;
	}
	@Override
	public IVoxelSource getVoxelSource() {
		return m_VoxelSource;
	}
	@Override
	protected Point3d calculateExtentedPoint(Point3d hotPt, Point3d direction, double distance) {
		// hotPt plus direction times distance; (0,0,0), (0,0,1) and 5 give (0,0,5).
		Point3d ret = new Point3d(direction);
		ret.scaleAdd(distance, hotPt);
		return ret;
	}
	@Override
	protected Point3d calculateDirectionVec(Point3d start, Point3d end){
		// Unit vector from start to end, obtained by dividing by their distance.
		double length = end.distance(start);
		
		Point3d dir = new Point3d();
		dir.sub(end, start);
		dir.scale(1.0 / length);

		return dir;
	}
	public String getDimensionsString(){
		// Display diameter and length in millimetres, formatted with m_ValueFormat as "diameter x
		// length".
		return 	m_ValueFormat.format(getDisplayDiameter_mm()) + " x " + 
				m_ValueFormat.format(getlength_mm());
	}
	public void setGenerated(boolean isGenerated) {
	}
	
	@Override
	protected void update2DCache() {
		// Pushes colour, lock and visibility into every cached projection of every view without
		// recomputing any geometry.
		for(Map<String, Implant2D> impMap : m_2DCaches.values()){
			for(Implant2D imp : impMap.values()){
				imp.setColor(m_Color);
				imp.lockMovement(m_IsLocked);
				imp.setVisible(isVisible());
			}
		}
	}
}
