/*
 * Models one dental implant or crown as a two-point axis in the pixel space of a volume, and
 * mirrors every change of those points into the persisted Implant record as occlusal (index 0) and
 * apical (index 1) coordinates. Each of the three constructors fills the record, places the axis,
 * clears caches, creates a voxel reader and computes the safety-area sizes, in that order. The
 * plane, panoramic and cross-section projection methods build Implant2D outlines in stages: body,
 * extension, implant and nerve safety areas, realistic voxel view, then an optional abutment. They
 * cache the result per module and key, and later calls only add the stages a cached entry lacks.
 * An optional AbutmentModel is re-placed along the axis whenever the implant's points are set, and
 * is moved and rotated with it. Collision checks against other implants and nerves record the
 * partner ids and push colour and flag changes into the cached projections.
 */
package torrotor.implant;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.panoramic.SplineModel;
import torrotor.panoramic.tools.RxMathTools3D;
import torrotor.panoramic.tools.Shape3DCalculationCache;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import sellemex.tools.IVoxelSource;
import sellemex.tools.VoxelFileReader;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.IImplantModel;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;

public class ImplantModel extends OverlayModel implements IImplantModel {
    /**
     * Display diameter in pixels: the library and saved-record constructors divide millimetres by
     * m_PixelSize, and the dimension constructor takes it in pixels directly.
     */
    protected double m_DisplayDiam;
    /**
     * Nominal axis length in pixels, before the z axis scale is applied; setCtrlPnts(top, bottom,
     * length, orientation) multiplies it by m_AxisScales[2].
     */
    private double m_Length;
    private double m_RealLength;
    
    /**
     * Extension cylinder drawn outward from the post, in millimetres; projections divide these by
     * m_PixelSize, so 30 mm at 0.1 mm per pixel becomes a 300 pixel segment.
     */
    private double m_ExtensionLength_mm = 30d;
    private double m_ExtensionDiam_mm = 1d;
    /**
     * Margins added around the implant for the two safety areas, in millimetres;
     * setImplantSafetyDistance_mm stores half of what it is given, while setNerveSafetyDistance_mm
     * stores the value unchanged.
     */
    private double m_ImplantSafetyDistance_mm = 3d;
    private double m_NerveSafetyDistance_mm = 6d;
    /**
     * Results of calculateSafetyDimensions in millimetres; they stay 0 for crowns because
     * canHaveSafetyArea is false for them.
     */
    private double m_ImplantSafetyAreaDiameter_mm = 0d;
    private double m_NerveSafetyAreaDiameter_mm = 0d;
    private double m_ImplantSafetyAreaLength_mm = 0d;
    private double m_NerveSafetyAreaLength_mm = 0d;
    
    /** dynamic initial PlanPoint values used for implant insertion */
    protected Point3d m_InitUpperCtrlPnt;
    protected Point3d m_InitLowerCtrlPnt;
    
    /**
     * Set only by the saved-implant constructor, as a copy made before setCtrlPnts writes new
     * coordinates into the shared record; it is null for the other two constructors.
     */
    private CImplant m_OldImplant;
    /**
     * Persisted record behind this model; every method that moves the axis writes the occlusal and
     * apical coordinates back into it, so it always matches m_CtrlPoints.
     */
    private CImplant m_Implant;
    /**
     * Null when the implant carries no abutment; the projection, move and control-point methods
     * each take a separate branch for that case.
     */
    private AbutmentModel m_Abutment;
    
    private boolean m_ShowExtension = false;
    private boolean m_ShowSafetyArea = false;
    
    /**
     * Taken from CImplant.isCrown in the constructors; when true, extension, safety areas and
     * implant collisions are all switched off.
     */
    private boolean m_IsCrown = false;
    
    private Point3f [] m_CoordSTLRend;
    private float [] m_ZRangesSTLRend;
    private int [] m_ZRangesiSTLRend;
    private int [][] m_XRangesiSTLRend;
    private float [][] m_XRangesSTLRend;
    private float [] m_BoundingRanges;

    private Shape3DCalculationCache m_Shape3DCalcCache = new Shape3DCalculationCache();
    
    /**
     * Six fixed decimals with '.' as separator whatever the default locale, used by
     * setRenderingMatrix to serialise the matrix entries.
     */
    private DecimalFormat m_SixDigitFormat;
    
    /** implant collision cache */
    private Vector<Integer> m_CollideWithImplant = new Vector<Integer>();
    
    /** nerve collision cache */
    private Vector<Integer> m_CollideWithNerve = new Vector<Integer>();
    
    /**
     * These flags go true when a partner id is first added and go false only in the matching
     * emptyXCollisionCache call; every new Implant2D and update2DCache copy them.
     */
    private boolean m_ImplantCollisionDetected = false;
    private boolean m_NerveCollisionDetected = false;
    
    /**
     * For implants created from given dimensions
     * 
     * @param imageID
     * @param color
     * @param top
     * @param bottom
     * @param length
     * @param diam
     * @param pixelSize_mm
     * @param orientation
     */
    public ImplantModel(int imageID, Color color, Point3d top, Point3d bottom, double length, double diam, double pixelSize_mm, CubeOrientation orientation) {
        // Here length and diam are in pixels, and the record receives millimetres by multiplying
        // by m_PixelSize: a length of 100 pixels at 0.1 mm per pixel is stored as 10 mm.
        m_Color = color;
        m_PixelSize = pixelSize_mm;
        m_Length = length;
        
        m_DisplayDiam = diam;

        Implant implantTmp = new Implant();
        implantTmp.setImageID(imageID);
        implantTmp.setName("");
        implantTmp.setColor(color.getRGB());
        implantTmp.setImplantLength(m_Length * m_PixelSize);
        implantTmp.setOcclusalDiam(m_DisplayDiam * m_PixelSize);
        // Occlusal, apical and display diameter all get the same value, because a cylinder built
        // from given dimensions has a single width.
        implantTmp.setApicalDiam(m_DisplayDiam * m_PixelSize);
        implantTmp.setDisplayDiam(m_DisplayDiam * m_PixelSize);
        // The CImplant wraps the temporary record; its name starts empty and the wrapper is marked
        // visible.
        m_Implant = new CImplant(implantTmp);
        m_Implant.setVisible(true);
        
        // Create a DecimalFormat that fits your requirements
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // With the separator fixed to '.', the serialised rendering matrix reads the same on
        // machines with a comma locale.
        symbols.setDecimalSeparator('.');
        m_SixDigitFormat = new DecimalFormat("0.000000", symbols);
        
        // setCtrlPnts has to follow the creation of m_Implant because it writes coordinates into
        // it. calculateSafetyDimensions comes last because it measures the control points that
        // setCtrlPnts has just stored.
        setCtrlPnts(top, bottom, m_Length, orientation);
        emptyAllCache();
        initVoxelSource();
        calculateSafetyDimensions();
    }
    
    /**
     * For library implants
     * 
     * @param implantLib
     * @param top
     * @param bottom
     * @param pixelSize_mm
     */
    public ImplantModel(int imageID, CImplantLib implantLib, Point3d top, Point3d bottom, double pixelSize_mm, CubeOrientation orientation) {
        // Library sizes are in millimetres and are turned into pixels here; for example, 10 mm at
        // 0.2 mm per pixel gives m_Length = 50.
        m_Color = implantLib.getColor();
        m_PixelSize = pixelSize_mm;
        m_Length = implantLib.getLength() / m_PixelSize;
        m_DisplayDiam = implantLib.getDisplayDiameter() / m_PixelSize;
        // A library item with a display diameter of 0 falls back to its occlusal diameter, so the
        // drawn cylinder never has zero width.
        if (m_DisplayDiam == 0) {
        	m_DisplayDiam = implantLib.getOcclusalDiameter() / m_PixelSize;
        }
        m_Implant = new CImplant(implantLib);
        m_Implant.getImplant().setImageID(imageID);
        m_Implant.getImplant().setName("");
        
        // Crowns may be scaled by the user and do not get extensions or safety areas.
        if (m_Implant.isCrown()) {
        	m_IsCrown = true;
        	m_CanScale = true;
        }
        
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        m_SixDigitFormat = new DecimalFormat("0.000000", symbols);
                
        // For a library implant the given bottom only supplies the axis direction; the distance
        // from top to bottom is reset to the library length.
        setCtrlPnts(top, bottom, m_Length, orientation);
        emptyAllCache();
        initVoxelSource();
        calculateSafetyDimensions();
    }

    /**
     * For saved implants
     * 
     * @param implant
     * @param pixelSize_mm
     * @param orientation
     */
    public ImplantModel(CImplant implant, double pixelSize_mm, CubeOrientation orientation) {
    	// A copy of the incoming record is kept before setCtrlPnts below overwrites its
    	// coordinates, because m_Implant is the same object as the argument.
    	m_OldImplant = new CImplant(implant);
    	m_Implant = implant;
    	Implant implantTmp = m_Implant.getImplant();
    	
        // The stored occlusal point is passed below as the top and becomes index 0; the apical
        // point becomes index 1.
        Point3d apex = new Point3d(implantTmp.getOcclusalX(), implantTmp.getOcclusalY(), implantTmp.getOcclusalZ());
        Point3d implantPos = new Point3d(implantTmp.getApicalX(), implantTmp.getApicalY(), implantTmp.getApicalZ());
        m_Color = new Color(implantTmp.getColor());
        int implantLibId = implantTmp.getImplantLibID();
        m_PixelSize = pixelSize_mm;
        
        // Stored lengths are in millimetres and are converted to pixels, with the same zero
        // display-diameter fallback to the occlusal diameter used for library implants.
        m_Length = implantTmp.getImplantLength() / m_PixelSize;
        m_DisplayDiam = implantTmp.getDisplayDiam() / m_PixelSize;
        if (m_DisplayDiam == 0) {
        	m_DisplayDiam = implantTmp.getOcclusalDiam() / m_PixelSize;
        }
        
        // check whether we are a crown or an implant
        if (m_Implant.isCrown()) {
        	m_CanScale = true;
        	m_IsCrown = true;
        	
        	// A stored scale of 0 is read as 1, so a crown record without scale values is drawn at
        	// its natural size instead of collapsing an axis.
        	double scaleX = implantTmp.getScaleX();
        	if (scaleX == 0) scaleX = 1;
        	double scaleY = implantTmp.getScaleY();
        	if (scaleY == 0) scaleY = 1;
        	double scaleZ = implantTmp.getScaleZ();
        	if (scaleZ == 0) scaleZ = 1;
        	m_AxisScales = new double[3];
        	m_AxisScales[0] = scaleX;
        	m_AxisScales[1] = scaleY;
        	m_AxisScales[2] = scaleZ;
        }
        
        // The saved rotation about the implant axis is restored before any projection uses
        // m_AxisRotation.
        m_AxisRotation = implantTmp.getRotation();
        
        // Create a DecimalFormat that fits your requirements
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        m_SixDigitFormat = new DecimalFormat("0.000000", symbols);
        
        // m_Abutment is still null at this point, so the setAbutmentPnts call inside setCtrlPnts
        // does nothing; the abutment is built just below from its own record.
        setCtrlPnts(apex, implantPos, m_Length, orientation);

        // set abutment ctrl points
    	Abutment abutment = m_Implant.getAbutment();
    	// An abutment without a source file is built with the library flag set to true, and one
    	// that names a file is built with it set to false.
    	if (abutment != null) {
    		String sourceFile = abutment.getSourceFile();
        	if (sourceFile == null || sourceFile.isEmpty()) {
                // this IS library implant -> abutment also library abutment 
        		m_Abutment = new AbutmentModel(abutment, m_PixelSize, orientation, true);
        	} else {
        		// abutment can reside in external file
        		m_Abutment = new AbutmentModel(abutment, m_PixelSize, orientation, false);
        	}
    	}
        
    	emptyAllCache();
        initVoxelSource();
        calculateSafetyDimensions();
    }
    
    /**
     * Recomputes both safety areas from the current control points and m_DisplayDiam; each step
     * leaves the values unchanged for crowns.
     */
    private void calculateSafetyDimensions() {
    	// from the displayDiam and length, 
    	// calculate extended implant side and calculation lengths for overlays (implant safety, nerve safety and implant)
    	
    	/* 1. implant safety area */
    	calculateImplantSafetyDimensions();
        
        /* 2. nerve safety area */
    	calculateNerveSafetyDimensions();
    }

	@Override
	public Shape3D get3DShape() {
		// The shape is built lazily and only for realistic models, by loading the source file
		// through the plan controller. match sets m_Shape3D back to null so the next call loads
		// the new file.
		if (m_Shape3D == null) {
			if (isRealistic()) {
				String objFilePath = getSourceFile();
				m_Shape3D = m_PlanController.getSTLShape(objFilePath, m_Color);
			}
		}
		return m_Shape3D;
	}

	/**
	 * Worked example for a non-realistic implant at 0.1 mm per pixel with a 3 mm margin: diameter
	 * 40 px gives 40 + 2*3/0.1 = 100 px, stored as 10 mm. An axis of 100 px gives a length of 100
	 * + 30 = 130 px, stored as 13 mm.
	 */
	private void calculateImplantSafetyDimensions() {
		// from the displayDiam and length, 
		// calculate extended implant side lengths for overlays
		if (canHaveSafetyArea()) {
			// add safety area immediately
			Point3d post = m_CtrlPoints.get(0);
			Point3d apex = m_CtrlPoints.get(1);
			// The measured point distance is used here rather than m_Length, so a z axis scale
			// already applied to the points carries into the safety length.
			double postApexDist = post.distance(apex);
			
			double safetyAreaDiameter = calculateSafetyAreaDiameter(m_DisplayDiam, m_ImplantSafetyDistance_mm);
			double safetyAreaLength = calculateSafetyAreaLength(postApexDist, m_ImplantSafetyDistance_mm);
			m_ImplantSafetyAreaDiameter_mm = m_PixelSize * safetyAreaDiameter;
			m_ImplantSafetyAreaLength_mm = m_PixelSize * safetyAreaLength;
		}
	}
	
	/**
	 * Follows the same steps as the implant safety area but uses the nerve margin, so with the
	 * default 6 mm and the numbers above the diameter becomes 40 + 120 = 160 px, or 16 mm.
	 */
	private void calculateNerveSafetyDimensions() {
		// from the displayDiam and length, 
		// calculate extended nerve side lengths for overlays
		if (canHaveSafetyArea()) {
			// add safety area immediately
			Point3d post = m_CtrlPoints.get(0);
			Point3d apex = m_CtrlPoints.get(1);
			double postApexDist = post.distance(apex);

			double safetyAreaDiameter = calculateSafetyAreaDiameter(m_DisplayDiam, m_NerveSafetyDistance_mm);
			double safetyAreaLength = calculateSafetyAreaLength(postApexDist, m_NerveSafetyDistance_mm);
			m_NerveSafetyAreaDiameter_mm = m_PixelSize * safetyAreaDiameter;
			m_NerveSafetyAreaLength_mm = m_PixelSize * safetyAreaLength;
		}
	}

    /**
     * A fresh reader replaces any existing one; voxel data is not read here but loaded lazily by
     * updateVoxelFile.
     */
    @Override
    protected void initVoxelSource() {
    	System.out.println("ImplantModel.initVoxelSource(): exists? " + (m_VoxelSource != null));
    	m_VoxelSource = new VoxelFileReader();
    }
    
    /**
     * The record is linked to the new abutment, but its control points are not re-placed on this
     * implant's axis until the next setCtrlPnts call.
     */
    public void setAbutment(AbutmentModel abutment) {
    	m_Abutment = abutment;
    	m_Implant.setAbutment(m_Abutment.getAbutment());
    }

	public boolean hasAbutment() {
		if (m_Abutment == null) return false;
		return true;
	}
    
    /**
     * Both capabilities depend only on m_IsCrown, so a crown never shows extension or safety
     * cylinders in any projection.
     */
    public boolean canHaveExtension() {
    	return !m_IsCrown;
    }
    
    public boolean canHaveSafetyArea() {
    	return !m_IsCrown;
    }
    
    public AbutmentModel getAbutmentModel() {
		return m_Abutment;
	}

	public void lock(boolean b) {
		m_IsLocked = b;
	}
	
	public boolean isLocked() {
		return false;
	}
    
    /**
     * Indicates if this implant array is from an IOScan
     * 
     * @return
     */
	public boolean isIOScan() {
		if (m_Implant.getImplantType() == 4) {
			return true;
		}
		return false;
	}
	
	/**
     * Indicates if this implant array is a segmented tooth
     * 
     * @return
     */
	public boolean isSegmentedTooth() {
		if (m_Implant.getImplantType() == 5) {
			return true;
		}
		return false;
	}
    
    /**
     * A source file that is present but empty still counts, because only null is tested; this is
     * the same test isRealistic uses.
     */
    protected boolean isVoxelized() {
		if (m_Implant.getImplant().getSourceFile() != null) {
    		return true;
    	}
    	return false;
	}
    
    /**
     * The abutment receives the same volume size so that its projections share the implant's
     * coordinate range.
     */
    public void setDataDimensions(int size_x, int size_y, int size_z) {
        m_XSize = size_x;
        m_YSize = size_y;
        m_ZSize = size_z;

        if (m_Abutment != null) {
        	m_Abutment.setDataDimensions(m_XSize, m_YSize, m_ZSize);
        }
    }
    
    /**
     * Places the bottom at exactly length * scaleZ from the top; the bottom argument only supplies
     * the direction. Example: top (10,10,0), bottom (10,10,-5), length 20, scale 1. The x and y
     * values match and bottom lies lower, so the stored bottom is (10,10,-20). This method does
     * not clear caches; each caller does that itself.
     */
    private void setCtrlPnts(Point3d top, Point3d bottom, double length, CubeOrientation orientation) {
    	// The points are copied so the caller's objects never become entries of m_CtrlPoints.
    	Point3d checkedTop = new Point3d(top);
    	
        // The starting bottom lies straight along +z from the top; it is kept if
        // rotateImplantPoint returns null.
        Point3d checkedBottom = new Point3d(top);
        checkedBottom.z += length * m_AxisScales[2];
        
        // The rotation is skipped when the bottom is directly above or below the top, because the
        // axis is already straight; a bottom with a smaller z than the top flips the axis to -z.
        if (top.x != bottom.x || top.y != bottom.y) {
        	// rotateImplantPoint returns an offset relative to the top, which is why it is added
        	// to checkedTop rather than used as a position.
        	Point3d pnt = orientation.getRotationMatrix().rotateImplantPoint(checkedTop, checkedBottom, bottom, false);
        	if (pnt != null) {
        		checkedBottom = new Point3d();
        		checkedBottom.add(pnt, checkedTop);
        	}
        } else if (bottom.z < top.z) {
        	checkedBottom.z = top.z - length * m_AxisScales[2];
        }
        
        // m_Difference always equals index 1 minus index 0; move uses it to translate the axis
        // without changing its shape.
        m_Difference = new Point3d();
        m_Difference.sub(checkedBottom, checkedTop);
        m_CtrlPoints = new LinkedList<Point3d>();
        m_CtrlPoints.add(checkedTop);
        m_CtrlPoints.add(checkedBottom);
        
        Implant implant = m_Implant.getImplant();
        implant.setOcclusalX(checkedTop.x);
        implant.setOcclusalY(checkedTop.y);
        implant.setOcclusalZ(checkedTop.z);
        
        implant.setApicalX(checkedBottom.x);
        implant.setApicalY(checkedBottom.y);
        implant.setApicalZ(checkedBottom.z);

        // This must run after m_CtrlPoints is replaced, because setAbutmentPnts reads the new
        // points to place the abutment.
        setAbutmentPnts(orientation);
	}

	/**
	 * Unlike the private overload, this keeps the two points exactly as given with no length
	 * normalisation, then clears every cache and re-places the abutment.
	 */
	public void setCtrlPnts(Point3d post, Point3d apex, CubeOrientation tm) {
        Point3d newPost = new Point3d(post);
        Point3d newApex = new Point3d(apex);
        
        m_Difference = new Point3d();
        m_Difference.sub(newApex, newPost);
        m_CtrlPoints = new LinkedList<Point3d>();
        m_CtrlPoints.add(newPost);
        m_CtrlPoints.add(newApex);

        Implant implant = m_Implant.getImplant();
        implant.setOcclusalX(newPost.x);
        implant.setOcclusalY(newPost.y);
        implant.setOcclusalZ(newPost.z);

        implant.setApicalX(newApex.x);
        implant.setApicalY(newApex.y);
        implant.setApicalZ(newApex.z);
        
        emptyAllCache();
        setAbutmentPnts(tm);
        return;
	}
	
	/**
	 * Places the abutment on the implant axis, starting from the apex and moving toward the post
	 * by the real length minus the overlap, then extending by the abutment length. Example: post
	 * (0,0,0), apex (0,0,100), real length 100, overlap 1 mm at 0.1 mm per pixel, giving 10 px.
	 * The abutment's apex lands at (0,0,10) and, with a 20 px abutment, its post lands at
	 * (0,0,-10).
	 */
	private void setAbutmentPnts(CubeOrientation tm) {
    	if (m_Abutment != null) {
    		Point3d post = new Point3d(m_CtrlPoints.get(0));
	        Point3d apex = new Point3d(m_CtrlPoints.get(1));
	        
	        Vector3d v = new Vector3d(post);
	        v.sub(apex);
	        v.normalize();
	        
	        double rem = m_Abutment.getAbutment().getImplantOverlap();
	        // A non-positive overlap is treated as 0, so the abutment then starts exactly at the
	        // post end.
	        if (rem > 0) rem = rem / m_PixelSize;
	        else rem = 0; 
	        v.scale(getRealLength() - rem);

	        // top
	        Point3d apexAb = new Point3d(apex);
	        apexAb.add(v);

	        v.normalize();
	        v.scale(m_Abutment.getLength());
	        
	        // bottom 
	        Point3d postAb = new Point3d(apexAb);
	        postAb.add(v);
	        
			// The far end is passed as the abutment's first point, matching how move reads index 0
			// of the abutment as the outer end.
			m_Abutment.setCtrlPnts(postAb, apexAb, tm);
		}
    }

	/**
	 * With an abutment this returns a new list holding the implant points followed by the
	 * abutment's points. Without one it returns the internal list itself, so changes a caller
	 * makes to it alter the model.
	 */
	@Override
	public LinkedList<Point3d> getCtrlPoints() {
		if (m_Abutment != null) {
			LinkedList<Point3d> allPoints = new LinkedList<>();
			allPoints.addAll(m_CtrlPoints);
			allPoints.addAll(m_Abutment.getCtrlPoints());
			return allPoints;
		}
		return m_CtrlPoints;
	}
    
	@Override
	public LinkedList<Point3d> getRotatedCtrlPoints(CubeOrientation tm) {
		LinkedList<Point3d> points = null;
        // If the cube has a rotation, the points are un-rotated into unrotated cube coordinates;
        // otherwise they are deep copies, so callers never receive the live points.
        if (tm.rotationSet()) {
        	points = tm.getRotationMatrix().unrotatePoints(m_CtrlPoints);
        } else {
        	points = copy(m_CtrlPoints);
        }
        
        if (m_Abutment != null) {
        	LinkedList<Point3d> allPoints = new LinkedList<>();
			allPoints.addAll(points);
			allPoints.addAll(m_Abutment.getRotatedCtrlPoints(tm));
			return allPoints;
        }
        return points;
    }
	
	/**
	 * Handles dragging: clickPntIdx 2 rotates the axis by its apex, 1 rotates it by its post, and
	 * any other value translates the whole item so the dragged point lands on newPnt. With an
	 * abutment the whole chain from the abutment's outer end to the implant apex is handled and
	 * the implant length is restored afterwards. Without one, only the dragged point is replaced.
	 */
	public void move(Point3d newPnt, int clickPntIdx, CubeOrientation tm) {
		Point3d top = new Point3d();
		Point3d bottom = new Point3d();
    	
    	if (m_Abutment != null) {
	    	// Here bottom is the abutment's outer end (its index 0) and top is the implant apex,
	    	// so the rotations pivot around the assembly's ends.
	    	bottom = new Point3d(m_Abutment.m_CtrlPoints.get(0));
	        top = new Point3d(m_CtrlPoints.get(1));
	        
	        System.out.println("Movement: " + clickPntIdx + " Old ctrl pnts\n1: " + bottom + "\n2: " + top);
	        
	        if (clickPntIdx == 2) {
	        	// top moved, rotate the implant axis section 
	        	Point3d tmpTop = new Point3d(bottom);
	        	// The reference point sits straight along +z by the full assembly length, so
	        	// rotateImplantPoint can turn that fixed-length segment toward newPnt.
	        	tmpTop.z += (getRealLength() + m_Abutment.getLength());
		        
	        	// We want the pegs to be always directed exactly in the cube axis direction in world coordinates
	        	Point3d pnt = tm.getRotationMatrix().rotateImplantPoint(bottom, tmpTop, newPnt, false);
		        
	        	System.out.println("tmpPnt " + tmpTop + " newPnt " + newPnt + " pnt "+ pnt);
	        	if (pnt != null) {
	        		top = new Point3d();
	        		top.add(pnt, bottom);
	        		
	        		// new begin point (bottom) has to be recalculated
		        	Vector3d v = new Vector3d(bottom);
		        	v.sub(top);
		        	v.normalize();
		        	// The implant post is rebuilt m_Length pixels from the new apex, pointing back
		        	// toward the pivot, so the implant keeps its length whatever the drag
		        	// distance.
		        	v.scale(m_Length);
		        	
		        	Point3d newBottom = new Point3d(top);
		        	newBottom.add(v);
		        	
		        	this.setCtrlPnts(newBottom, top, tm);
	        	}
	        } else if (clickPntIdx == 1) {
	        	// bottom moved
	        	Point3d tmpBottom = new Point3d(top);
	        	// Uses m_Length here, while the apex branch uses getRealLength, so the two
	        	// branches use different reference lengths for realistic implants.
	        	tmpBottom.z -= (m_Length + m_Abutment.getLength());
	        
	        	// We want the pegs to be always directed exactly in the cube axis direction in world coordinates
	        	Point3d pnt = tm.getRotationMatrix().rotateImplantPoint(top, tmpBottom, newPnt, true);
	        	if (pnt != null) {
	        		bottom = new Point3d();
	        		bottom.add(pnt, top);
	        		
	        		// new top point (post) has to be recalculated
		        	Vector3d v = new Vector3d(bottom);
		        	v.sub(top);
		        	v.normalize();
		        	v.scale(m_Length);
		        	
		        	// The post is set m_Length pixels from the unchanged apex toward the new outer
		        	// end; setCtrlPnts then re-places the abutment along that new direction.
		        	Point3d newTop = new Point3d(top);
		        	newTop.add(v);
		        	
		        	this.setCtrlPnts(newTop, top, tm);
	        	}
	        } else {
	        	// offset from abutment bottom to implant top
	        	Point3d offset = new Point3d();
	        	// Keeping the abutment-end-to-apex offset means newPnt becomes the new position of
	        	// the abutment's outer end. For example, an offset of (0,0,30) and newPnt (5,5,5)
	        	// put the apex at (5,5,35).
	        	offset.sub(top, bottom);
	        	
	        	// new top position
	        	top = new Point3d(newPnt);
	        	top.add(offset);
	        	
	        	// new implant post
	        	bottom = new Point3d(top);
	        	// The post follows from the apex minus m_Difference, so the implant axis keeps its
	        	// exact direction and length during the translation.
	        	bottom.sub(m_Difference);
	        	
	        	// call normal routine to set implant and abutment ctrl points pairs
	        	setCtrlPnts(bottom, top, tm);
	        }
    	} else {
	    	bottom = new Point3d(m_CtrlPoints.get(0));
	        top = new Point3d(m_CtrlPoints.get(1));
	        
	        System.out.println("Movement: " + clickPntIdx + " Old ctrl pnts\n1: " + bottom + "\n2: " + top);
	        
	        if (clickPntIdx == 2) {
	        	// top moved, rotate the implant axis section 
	        	Point3d tmpTop = new Point3d(bottom);
	        	tmpTop.z += (m_Length * m_AxisScales[2]);
		        
	        	// We want the pegs to be always directed exactly in the cube axis direction in world coordinates
	        	Point3d pnt = tm.getRotationMatrix().rotateImplantPoint(bottom, tmpTop, newPnt, false);
		        
	        	System.out.println("tmpPnt " + tmpTop + " newPnt " + newPnt + " pnt "+ pnt);
	        	if (pnt != null) {
	        		top = new Point3d();
	        		top.add(pnt, bottom);
	        	} else {
	        		// When no rotated point comes back, the apex snaps to the straight +z position
	        		// at the scaled length rather than staying where it was.
	        		top = tmpTop;
	        	}
	        	m_CtrlPoints.set(1, top);
	        	// m_Difference is refreshed after the single-point change so that later
	        	// translations use the new axis.
	        	m_Difference.sub(top, bottom);
	        } else if (clickPntIdx == 1) {
	        	// bottom moved
	        	Point3d tmpBottom = new Point3d(top);
	        	tmpBottom.z -= (m_Length * m_AxisScales[2]);
	        
	        	// We want the pegs to be always directed exactly in the cube axis direction in world coordinates
	        	Point3d pnt = tm.getRotationMatrix().rotateImplantPoint(top, tmpBottom, newPnt, true);
	        	if (pnt != null) {
	        		bottom = new Point3d();
	        		bottom.add(pnt, top);
	        	} else {
	        		bottom = tmpBottom;
	        	}
	        	m_CtrlPoints.set(0, bottom);
	        	m_Difference.sub(top, bottom);
	        } else {
	        	// For a translation, newPnt becomes the post, and adding m_Difference gives the
	        	// apex, e.g. newPnt (1,1,1) with difference (0,0,50) gives apex (1,1,51).
	        	bottom = new Point3d(newPnt);
	        	
	        	top = new Point3d(newPnt);
	        	top.add(m_Difference);
	        	
	        	m_CtrlPoints.set(0, bottom);
	        	m_CtrlPoints.set(1, top);
	        }
	        
	        // The record is updated here only in the branch without an abutment, because the
	        // branch above goes through setCtrlPnts, which writes it itself.
	        Implant implant = m_Implant.getImplant();
	        implant.setOcclusalX(bottom.x);
	        implant.setOcclusalY(bottom.y);
	        implant.setOcclusalZ(bottom.z);

	        implant.setApicalX(top.x);
	        implant.setApicalY(top.y);
	        implant.setApicalZ(top.z);
    	}
        emptyAllCache();
        return;
	}

	/**
	 * Shifts both implant points and the abutment by the same vector t, leaving the axis direction
	 * and the abutment's relative placement unchanged.
	 */
	public void move(Point3d t, CubeOrientation tm) {
        Point3d newPost = new Point3d(m_CtrlPoints.get(0));
        Point3d newApex = new Point3d(m_CtrlPoints.get(1));
        newPost.add(t);
        newApex.add(t);
        m_CtrlPoints.set(0, newPost);
        m_CtrlPoints.set(1, newApex);
        
        Implant implant = m_Implant.getImplant();
        implant.setOcclusalX(newPost.x);
        implant.setOcclusalY(newPost.y);
        implant.setOcclusalZ(newPost.z);

        implant.setApicalX(newApex.x);
        implant.setApicalY(newApex.y);
        implant.setApicalZ(newApex.z);

        if (m_Abutment != null) {
        	m_Abutment.move(t, tm);
        }
        emptyAllCache();
        return;
	}

	/**
	 * Swaps post and apex through the public setCtrlPnts, so caches are cleared and the abutment
	 * is re-placed on the opposite end.
	 */
	public void flip(CubeOrientation tm) {
		Point3d pos = new Point3d(m_CtrlPoints.get(1));
        Point3d neg = new Point3d(m_CtrlPoints.get(0));
        setCtrlPnts(pos, neg, tm);
        return;
	}
	
	/**
	 * Unit vector from post to apex, built from copies so the stored points are never normalised
	 * in place.
	 */
	public Vector3d getAlignment() {
		Point3d post = new Point3d(m_CtrlPoints.get(0));
        Point3d apex = new Point3d(m_CtrlPoints.get(1));
        
        Vector3d v = new Vector3d();
        v.sub(apex, post);
        v.normalize();
        
        return v;
	}
	
	/**
	 * Keeps the post and the current length and puts the apex at post + norm * length: norm
	 * (0,0,1), length 50, post (1,2,3) gives apex (1,2,53). A norm that is not a unit vector
	 * changes the length by its magnitude.
	 */
	public void setAlignment(Vector3d norm, CubeOrientation tm) {
		Point3d post = new Point3d(norm);
        
		double len = m_CtrlPoints.get(0).distance(m_CtrlPoints.get(1));
		post.scale(len);
        post.add(m_CtrlPoints.get(0), post);
		
		setCtrlPnts(m_CtrlPoints.get(0), post, tm);
		return;
	}
    
	/**
	 * In increment mode any sum above 2π or below 0 resets to 0 rather than wrapping, e.g. 6.2 +
	 * 0.2 = 6.4 becomes 0, not about 0.117. The abutment receives the same arguments and so
	 * applies the same step to its own angle.
	 */
	public void setAxisRotation(double rotation, boolean increase) {
		if (increase) {
			m_AxisRotation += rotation;
			if (m_AxisRotation > 2 * Math.PI || m_AxisRotation < 0) {
				m_AxisRotation = 0;
			}
		} else {
			m_AxisRotation = rotation;
		}
		
		Implant impl = m_Implant.getImplant();
		impl.setRotation(m_AxisRotation);
		
		if (m_Abutment != null) {
			m_Abutment.setAxisRotation(rotation, increase);
		}
		
		// Only the realistic image caches are cleared, because the cylinder outlines do not change
		// when the item turns about its own axis.
		emptyRealisticShapeCache();
	}
	
	/**
	 * Serialises the 16 matrix entries row by row, each with six decimals and separated by ';',
	 * and stores them on the record as an attribute of type code 7.
	 */
	public void setRenderingMatrix(Matrix4d mat) {
		m_RendMatrix = mat;
		
		ImplantAttrib renderAttrib = new ImplantAttrib();
		renderAttrib.setAttribType(7);
		String rendMatrixStr = 
				m_SixDigitFormat.format(m_RendMatrix.m00) + ";" +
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
				
			renderAttrib.setStringValue(rendMatrixStr);
		m_Implant.setImplantAttrib(renderAttrib);
	}
	
	/**
	 * Computes abutment end points the same way setAbutmentPnts does but changes no state, and the
	 * diam argument, divided by m_PixelSize, is used as the segment length along the axis.
	 * Example: real length 100, rem 0, diam 2 mm at 0.1 mm per pixel, post (0,0,0), apex
	 * (0,0,100). The result is [(0,0,-20), (0,0,0)].
	 */
	public LinkedList<Point3d> getAbutmentCtrls(double diam, double rem) {
		Vector3d v = new Vector3d(m_CtrlPoints.get(0));
		v.sub(m_CtrlPoints.get(1));
		v.normalize();
		
		if (rem > 0) rem = rem / m_PixelSize;
		else rem = 0;
        v.scale(getRealLength() - rem);
        
        // top
        Point3d apexAb = new Point3d(m_CtrlPoints.get(1));
        apexAb.add(v);

        v.normalize();
        v.scale(diam / m_PixelSize);
        
        // bottom 
        Point3d postAb = new Point3d(apexAb);
        postAb.add(v);
        
        LinkedList<Point3d> retList = new LinkedList<Point3d>();
        retList.add(postAb);
        retList.add(apexAb);
        return retList;
	}
	
	/**
	 * The result is in pixels: a realistic implant with an intra-osseous length of 8 mm at 0.2 mm
	 * per pixel gives 40.
	 */
	public double getInsertionDepth() {
		if (m_Implant.isRealistic()) {
			// The intra-osseous length is used only for realistic implants. A value that is not
			// positive falls back to the full length.
			double intraOssLen = m_Implant.getImplant().getIntraOssLength() / m_PixelSize;
			if (intraOssLen <= 0) {
				return m_Length;
			} 
			return intraOssLen;
		} 
		return m_Length;
	}
    
    /**
     * Returns m_Length unless the model is realistic (or generated) and voxel data is already
     * loaded; this method never triggers loading. With loaded data, a voxel height of 200 and
     * m_VoxelizingScale 2 give 200 * 0.975 / 2 = 97.5 pixels.
     */
    public double getRealLength() {
    	if (!isRealistic() && !isGenerated()) return m_Length;
    	if (m_VoxelData == null) return m_Length;
    	// returns real length in pixels for a prosthetic element
		double scale = 0.975 / m_VoxelizingScale;
		double voxelSizeY = m_VoxelSource.getSizeY();
		return voxelSizeY * scale;
	}
    
    /**
     * Returns length from one end of long axis of implant to the other in millimeters.
     * 
     * @return
     */
    public double getRealLength_mm() {
    	return getRealLength() * m_PixelSize;
    }
    
    /**
     * Squared Euclidean distance, avoiding a square root when only distances are compared.
     */
    protected double distPow2(Point3d p, Point3d p0) {
        double x = p.x - p0.x;
        double y = p.y - p0.y;
        double z = p.z - p0.z;
        return x * x + y * y + z * z;
    }
    
    protected double distPow2(double px, double py, double pz, double npx, double npy, double npz) {
        double x = px - npx;
        double y = py - npy;
        double z = pz - npz;
        return x * x + y * y + z * z;
    }
    
    /**
     * Builds or completes the projection onto a plane for one module and mode, with the mode
     * number as the cache key. Each stage is added only when the Implant2D lacks it, so an entry
     * whose extension or safety shapes were removed by emptyXCache is refilled in place.
     * requiredElementsMissing records whether anything was added, and only then is the result
     * stored.
     */
    public Implant2D get2DPlaneProjection(boolean useCache, String moduleId, CubeOrientation tm, int mode) {
    	String idTmp = String.valueOf(mode);
    	
    	// points always NOT rotated for 2D plane management
    	Point3d post = tm.getRotationMatrix(moduleId).unrotatePnt(m_CtrlPoints.get(0));
    	Point3d apex = tm.getRotationMatrix(moduleId).unrotatePnt(m_CtrlPoints.get(1));
    	
        // The larger of the x and y scales sets the cylinder width: 40 px with scales 1.2 and 0.8
        // draws 48 px.
        double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
        
        boolean requiredElementsMissing = false;
        
        Implant2D ret = null;
        if (useCache) {
        	ret = getProjection(moduleId, idTmp);
        }
        
        if (ret == null) {
        	/* base implant cylinder cut line creation and reversal handling */
        	
        	ret = new Implant2D(m_Color, getId(), true, m_CanScale, 1);
        	ret.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
        	ret.setDataDimensions(m_XSize, m_YSize, -1);
            Collection<Vector<Point2d>> crossSections = get2DPlaneCylinderCutLines(tm, moduleId, mode, post, apex, diam);
			Iterator<Vector<Point2d>> iter = crossSections.iterator();
			while (iter.hasNext()) {
				Vector<Point2d> trianglesU = iter.next();
				ret.addPoints(trianglesU);
			}
        	
			// Show flags are copied only for implants; crowns keep whatever defaults Implant2D
			// has.
			if (!m_IsCrown) {
				ret.showExtension(m_ShowExtension);
				ret.showImplantSafetyArea(m_ShowSafetyArea);
			}
			requiredElementsMissing = true;
        }
        
        // Given how calculateDirectionVec works, direction points from apex toward post, and
        // directionRev points from post toward apex.
        Point3d direction = calculateDirectionVec(apex, post);
		Point3d directionRev = calculateDirectionVec(post, apex);
		
        /* implant extension handling */
        if (canHaveExtension() && !ret.hasExtensionShape()) {
        	double extensionLength = m_ExtensionLength_mm / m_PixelSize;
        	
        	// The extension starts at the post and runs away from the apex, e.g. 300 px beyond the
        	// post for 30 mm at 0.1 mm per pixel.
        	Point3d extendedPoint = calculateExtentedPoint(post, direction, extensionLength);
        	
        	Iterator<Vector<Point2d>> iter = get2DPlaneCylinderCutLines(tm, moduleId, mode, extendedPoint, post, m_ExtensionDiam_mm / m_PixelSize).iterator();
			while (iter.hasNext()) {
				Vector<Point2d> trianglesU = iter.next();
				ret.addExtensionPoints(trianglesU);
			}
			
			requiredElementsMissing = true;
        }

        /* implant safety area handling */
    	if (canHaveSafetyArea()) {
	    	
        	if (!ret.hasImplantSafetyShape()) {
	        	// The safety cylinder starts the margin beyond the apex and runs back toward the
	        	// post by the area length. With post (0,0,0), apex (0,0,100) and a 3 mm margin at
	        	// 0.1 mm per pixel, it starts at (0,0,130). A 130 px length brings it back to
	        	// (0,0,0).
	        	Point3d safetyAreaStartPoint = calculateExtentedPoint(apex, directionRev, m_ImplantSafetyDistance_mm / m_PixelSize);
	    		Point3d extendedPoint = calculateExtentedPoint(safetyAreaStartPoint, direction, m_ImplantSafetyAreaLength_mm / m_PixelSize);
	            
	    		Iterator<Vector<Point2d>> iter = get2DPlaneCylinderCutLines(tm, moduleId, mode, extendedPoint, safetyAreaStartPoint, m_ImplantSafetyAreaDiameter_mm / m_PixelSize).iterator();
				while (iter.hasNext()) {
					Vector<Point2d> trianglesU = iter.next();
					ret.addImplantSafetyAreaPoints(trianglesU);
				}
				requiredElementsMissing = true;
	    	}
	    	
	    	/* nerve safety area handling */
	    	if (!ret.hasNerveSafetyShape()) {
	    		Point3d safetyAreaStartPoint = calculateExtentedPoint(apex, directionRev, m_NerveSafetyDistance_mm / m_PixelSize);
	    		Point3d extendedPoint = calculateExtentedPoint(safetyAreaStartPoint, direction, m_NerveSafetyAreaLength_mm / m_PixelSize);
	    		
	    		Iterator<Vector<Point2d>> iter = get2DPlaneCylinderCutLines(tm, moduleId, mode, extendedPoint, safetyAreaStartPoint, m_NerveSafetyAreaDiameter_mm / m_PixelSize).iterator();
				while (iter.hasNext()) {
					Vector<Point2d> trianglesU = iter.next();
					ret.addNerveSafetyAreaPoints(trianglesU);
				}
				requiredElementsMissing = true;
	    	}
    	}
    	
    	/* prosthetic item handling */
        if (isRealistic() || isGenerated()) {
        	if (!ret.hasRealisticShape()) {
	        	// A cached entry that already combines implant and abutment only gets its implant
	        	// half updated. Otherwise ret is replaced by whatever the realistic projection
	        	// returns.
	        	if (ret.hasAbutment()) {
	        		// projection with abutment: update the implant part
	        		ImplantAbutment2D superRet = (ImplantAbutment2D)ret;
	        		get2DPlaneRealisticProjection(tm, moduleId, mode, superRet.getImplant(), 1);
	        	} else {
	        		ret = get2DPlaneRealisticProjection(tm, moduleId, mode, ret, 1);
	        	}
	        	
	    		requiredElementsMissing = true;
        	}
        }
        
        // When ret already holds an abutment, only a missing realistic abutment image is filled
        // in. Otherwise the abutment is projected separately, and if either part has a cut line
        // the two are combined, cached and returned at once, which skips the caching step below.
        if (m_Abutment != null ) {
	        if (ret.hasAbutment()) {
	        	Implant2D projectedAbutment = ((ImplantAbutment2D)ret).getAbutment();
	        	
	        	if (m_Abutment.isRealistic() || m_Abutment.isGenerated()) {
		        	if (!projectedAbutment.hasRealisticShape()) {
		        		m_Abutment.get2DPlaneRealisticProjection(tm, moduleId, mode, projectedAbutment, 1).setColor(m_Abutment.getColor());
		        		requiredElementsMissing = true;
		        	}
		        }
	        } else {
	        	Implant2D abutment = m_Abutment.get2DPlaneProjection(moduleId, tm, mode);
	        	if (abutment != null) {
		        	if (ret.hasCutLine() || abutment.hasCutLine()) {
		        		ImplantAbutment2D superRet = new ImplantAbutment2D(ret, abutment, true);
		        		superRet.setDataDimensions(m_XSize, m_YSize, -1);
		        		
		    	        addProjection(moduleId, idTmp, superRet);
	
		        		return superRet;
		            }
	        	}
	        }
        }
        
        // Results without a cut line, or with nothing new added, are not cached, so an empty
        // projection is rebuilt on the next call.
        if (useCache) {
	        /* projection caching */
	        if (ret.hasCutLine() && requiredElementsMissing) {
	        	// we have valid projection to add
	        	if (isImplant() || isCrown()) {
	        		addProjection(moduleId, idTmp, ret);
	        	}
	        }
        }
        
        return ret;
    }
    
    // creates a key for storing the generated cut lines of each cross section
    public String makeKey(int index, int bandWidth) {
    	return String.format("%d-%d", index, bandWidth);
    }
    
    /**
     * Returns implant cut lines and/or implant/prosthetic image data view.
     * 
     * @param realIndex
     * @param spline
     * @param bandWidth
     * @param tm
     * @return
     */
    public Implant2D get2DPanoramicProjection(String moduleId, int realIndex, ArrayList<Vec3 []> spline, int panoramaHeight, int bandWidth, CubeOrientation tm) {
		// create a String key from realIndex and bandWidth which uniquely identifies cut line 
		// key is used for loading and storing calculation results
    	String key = makeKey(realIndex, bandWidth);
    	
    	// This variant always reads from and writes to the cache; there is no flag to bypass it as
    	// in the plane projection.
    	Implant2D ret = getProjection(moduleId, key);
    	
        double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
        
        boolean requiredElementsMissing = false;
        
        Point3d post = new Point3d();
        Point3d apex = new Point3d();
        
        // Outlines are computed from unrotated copies, so the live control points are never
        // changed by the projection.
        if (tm.rotationSet()) {
        	LinkedList<Point3d> rotated = tm.getRotationMatrix().unrotatePoints(m_CtrlPoints);
        	
        	post = rotated.get(0);
        	apex = rotated.get(1);
        } else {
        	LinkedList<Point3d> notRotated = copy(m_CtrlPoints);
        	
        	post = notRotated.get(0);
        	apex = notRotated.get(1);
        }
    	
        if (ret == null) {
        	/* base implant cylinder cut line creation and reversal handling */
        	
        	ret = new Implant2D(m_Color, getId(), true, m_CanScale, 1);
        	
        	ret.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
        	
        	// The panoramic image is as wide as the number of spline samples and as tall as the
        	// volume's z size.
        	ret.setDataDimensions(spline.size(), m_ZSize, -1);
            Collection<Vector<Point2d>> crossSections = get2DSplineCylinderCutLines(spline, bandWidth, post, apex, diam, tm);
			Iterator<Vector<Point2d>> iter = crossSections.iterator();
			
			while (iter.hasNext()) {
				Vector<Point2d> trianglesU = iter.next();
				ret.addPoints(trianglesU);
			}
            
			if (!m_IsCrown) {
				ret.showExtension(m_ShowExtension);
				ret.showImplantSafetyArea(m_ShowSafetyArea);
			}
			
			requiredElementsMissing = true;
        }
        
        Point3d direction = calculateDirectionVec(apex, post);
		Point3d directionRev = calculateDirectionVec(post, apex);
		
        /* implant extension handling */
        if (canHaveExtension() && !ret.hasExtensionShape()) {
        	double extensionLength = m_ExtensionLength_mm / m_PixelSize;
        	
        	// The elapsed time of each extension and implant safety build is printed to standard
        	// output for this module.
        	long startTime = System.currentTimeMillis();
        	Point3d extendedPoint = calculateExtentedPoint(post, direction, extensionLength);
        	
        	// Here the segment runs from the post to the extension end, the reverse of the
        	// argument order used in the plane projection.
        	Iterator<Vector<Point2d>> iter = get2DSplineCylinderCutLines(spline, bandWidth, post, extendedPoint, m_ExtensionDiam_mm / m_PixelSize, tm).iterator();
        	while (iter.hasNext()) {
				Vector<Point2d> trianglesU = iter.next();
				ret.addExtensionPoints(trianglesU);
			}
        	requiredElementsMissing = true;
        	
        	long endTime = System.currentTimeMillis();
        	System.out.println("module " + moduleId + " extension " + (endTime - startTime));
        }
        
        /* implant safety area handling */
    	if (canHaveSafetyArea()) {
	    	
        	if (!ret.hasImplantSafetyShape()) {
        		long startTime = System.currentTimeMillis();
	        	Point3d safetyAreaStartPoint = calculateExtentedPoint(apex, directionRev, m_ImplantSafetyDistance_mm / m_PixelSize);
	    		Point3d extendedPoint = calculateExtentedPoint(safetyAreaStartPoint, direction, m_ImplantSafetyAreaLength_mm / m_PixelSize);
	            
	    		Iterator<Vector<Point2d>> iter = get2DSplineCylinderCutLines(spline, bandWidth, extendedPoint, safetyAreaStartPoint, m_ImplantSafetyAreaDiameter_mm / m_PixelSize, tm).iterator();
	    		while (iter.hasNext()) {
					Vector<Point2d> trianglesU = iter.next();
					ret.addImplantSafetyAreaPoints(trianglesU);
				}
	    		requiredElementsMissing = true;
	    		
	    		long endTime = System.currentTimeMillis();
	        	System.out.println("module " + moduleId + " implant safety area " + (endTime - startTime));
	    	}
	    	
	    	/* nerve safety area handling */
	    	if (!ret.hasNerveSafetyShape()) {
	    		Point3d safetyAreaStartPoint = calculateExtentedPoint(apex, directionRev, m_NerveSafetyDistance_mm / m_PixelSize);
	    		Point3d extendedPoint = calculateExtentedPoint(safetyAreaStartPoint, direction, m_NerveSafetyAreaLength_mm / m_PixelSize);
	    		
	    		Iterator<Vector<Point2d>> iter = get2DSplineCylinderCutLines(spline, bandWidth, extendedPoint, safetyAreaStartPoint, m_NerveSafetyAreaDiameter_mm / m_PixelSize, tm).iterator();
	    		while (iter.hasNext()) {
					Vector<Point2d> trianglesU = iter.next();
					ret.addNerveSafetyAreaPoints(trianglesU);
				}
	    		requiredElementsMissing = true;
	    	}
    	}
    	
    	/* prosthetic item handling */
        if (isRealistic() || isGenerated()) {
        	if (!ret.hasRealisticShape()) {
	        	if (ret.hasAbutment()) {
	        		// projection with abutment: update the implant part
	        		ImplantAbutment2D superRet = (ImplantAbutment2D)ret;
	        		// The band width is stored on the realistic image so that it matches the
	        		// thickness used for the cut lines.
	        		get2DPanoramicRealisticProjection(spline, panoramaHeight, superRet.getImplant(), tm, 1).setPanoramaThickness(bandWidth);
	        	} else {
	        		ret = get2DPanoramicRealisticProjection(spline, panoramaHeight, ret, tm, 1);
	        		ret.setPanoramaThickness(bandWidth);
	        	}
	        	
	    		requiredElementsMissing = true;
        	}
        }
        
        if (m_Abutment != null) {
	        if (ret.hasAbutment()) {
	        	Implant2D projectedAbutment = ((ImplantAbutment2D)ret).getAbutment();
	        	
	        	if ((m_Abutment.isRealistic() || m_Abutment.isGenerated()) && !projectedAbutment.hasRealisticShape()) {
	        		Implant2D impAb = m_Abutment.get2DPanoramicRealisticProjection(spline, panoramaHeight, projectedAbutment, tm, 1);
	        		impAb.setColor(m_Abutment.getColor());
	        		impAb.setPanoramaThickness(bandWidth);
	        		
	        		requiredElementsMissing = true;
	        	}
	        } else {
	        	// The abutment is projected with the same index, spline and band width, so its
	        	// cached entry uses the same key as the implant's.
	        	Implant2D abutment = m_Abutment.get2DPanoramicProjection(moduleId, realIndex, spline, panoramaHeight, bandWidth, tm);
	        	if (abutment != null) {
		        	if (ret.hasCutLine() || abutment.hasCutLine()) {
		        		ImplantAbutment2D superRet = new ImplantAbutment2D(ret, abutment, true);
		        		superRet.setDataDimensions(spline.size(), m_ZSize, -1);
		        		
			        	addProjection(moduleId, key, superRet);
	
		        		return superRet;
		        	}
	        	}
	        }
        }
	
        /* projection caching */
        if (ret.hasCutLine() && requiredElementsMissing) {
        	// we have valid projection to add, cache it
        	if (isImplant() || isCrown()) {
        		addProjection(moduleId, key, ret);
        	}
        }
        
        return ret;
	}
    
	/**
	 * Without voxel data this draws only the plain cylinder outline. With data it builds a matrix
	 * that maps the plane's pixels into the voxel model and hands it, with bounds, to the
	 * Implant2D for sampling. Any exception is printed, and the Implant2D built so far is
	 * returned.
	 */
	@Override
    public Implant2D get2DHURealisticProjection(Vec3 upperLeftCorner, Vec3 rightSlope, Vec3 downSlope, int realIndex, int size,
    		Implant2D implant, CubeOrientation tm) {
    	try {
			if (implant == null) {
				implant = new Implant2D(m_Color, getId(), true, m_CanScale, 1);
				implant.setDataDimensions(size, m_ZSize, -1);
			}
	
	    	// Loading must happen first, because the m_VoxelData test below and the bounds
	    	// calculation depend on the voxel source being filled.
	    	updateVoxelFile();
	    	
	    	Point3d post = new Point3d();
	        Point3d apex = new Point3d();
	        
	        if (tm.rotationSet()) {
	        	LinkedList<Point3d> rotated = tm.getRotationMatrix().unrotatePoints(m_CtrlPoints);
	        	post = rotated.get(0);
	            apex = rotated.get(1);
	        } else {
	        	post = copy(m_CtrlPoints).get(0);
	            apex = copy(m_CtrlPoints).get(1);
	        }
	        
	    	
	    	if (m_VoxelData == null) {
	    		// no voxel data exists
		    	/* base implant cylinder cut line creation and reversal handling */
		        Collection<Vector<Point2d>> crossSections = get2DCrossSecCylinderCutLines(upperLeftCorner, rightSlope, size, post, apex, m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]), true);
		        Iterator<Vector<Point2d>> iter = crossSections.iterator();
				while (iter.hasNext()) {
					Vector<Point2d> trianglesU = iter.next();
					implant.addPoints(trianglesU);
				}
	    	} 
	    	else {
	            // the scene top to bottom goes away from cube true Z-Axis
	        	// voxellized cube has ZAxis going away from bottom
	            
	        	Point3d newPos = new Point3d(apex);
	            // Flips z so the implant sits in a volume counted from the other end: with
	            // realIndex 200, z = 50 becomes 149.
	            newPos.z = realIndex - newPos.z - 1.0;
	            
	            Point3d newNeg = new Point3d(post);
	            newNeg.z = realIndex - newNeg.z - 1.0;
	            
	            Matrix4d invImpTfx = new Matrix4d();
	            Matrix4d implantInWorldMat = tm.getImplantInWorldTfx(newPos, newNeg, m_AxisRotation, m_AxisScales);
	            Matrix4d planeInWorld = tm.getPlaneInWorldTfx(upperLeftCorner, rightSlope, downSlope, realIndex);
	    		invImpTfx.setIdentity();
	    		// The voxelizing offsets are in millimetres and are divided into pixels; the
	    		// inverted translation moves the model back to its voxel origin.
	    		invImpTfx.m03 = m_VoxelSource.getVoxelizingOffsetX() / m_PixelSize;
	    		invImpTfx.m13 = m_VoxelSource.getVoxelizingOffsetY() / m_PixelSize;
	    		invImpTfx.m23 = m_VoxelSource.getVoxelizingOffsetZ() / m_PixelSize;

	    		invImpTfx = new Matrix4d(invImpTfx);
	    		invImpTfx.invert();
	    		
	    		Matrix4d notRotMat = new Matrix4d(implantInWorldMat);
	    		notRotMat.invert();
	    		
	    		// The order of the products matters: plane to world, then world to implant, then
	    		// implant to voxel offset. Changing the order would sample the wrong region.
	    		invImpTfx.mul(invImpTfx, notRotMat);
	    		invImpTfx.mul(invImpTfx, planeInWorld);

	    		double scale = 1.0 / m_VoxelizingScale;
	    		
	    		double [] boundsMin = new double[3];
	    		double [] boundsMax = new double[3];

	    		// calculate bounding box
	    		calculateBoundingBox(scale, invImpTfx, boundsMin, boundsMax);
	    		
	    		// The 2 passed last selects how Implant2D treats these realistic parameters; the
	    		// three nulls leave those inputs unset.
	    		implant.setRealisticParameters(m_VoxelSource, boundsMin, boundsMax, null, null, null, invImpTfx, m_VoxelizingScale, 2);
	    	}
   		} catch (Exception e) {
   			e.printStackTrace(System.out);
   		}
    	
    	return implant;
    }

    /**
     * Passing realImplantIndex -1 disables reading and writing the cache. The key joins the text
     * forms of the two position vectors, so each distinct slice position gets its own entry.
     */
    public Implant2D get2DCrossSecProjection(String moduleId, int realImplantIndex, Vec3 [] implantPos, Vec3 [] cubeCorners, int dataHeight, int size, CubeOrientation tm) {
    	Vec3 postPnt = implantPos[0];
    	Vec3 apexPnt = implantPos[1];
    	
    	Vec3 upperLeftCorner = cubeCorners[0];
    	Vec3 rightSlope = cubeCorners[1];
    	Vec3 downSlope = cubeCorners[2];
    	
    	boolean useCache = true;
    	if (realImplantIndex == -1) {
    		useCache = false;
    	}
    	
    	// build cache key
    	String key = postPnt.toString() + apexPnt.toString();
    	
    	Implant2D ret = null;
    	if (useCache) {
    		ret = getProjection(moduleId, key);
    	}
    	
        double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
        
        boolean requiredElementsMissing = false;
        
        Point3d post = new Point3d();
        Point3d apex = new Point3d();
        
        if (tm.rotationSet()) {
        	LinkedList<Point3d> rotated = tm.getRotationMatrix().unrotatePoints(m_CtrlPoints);
        	
        	post = rotated.get(0);
        	apex = rotated.get(1);
        } else {
        	LinkedList<Point3d> notRotated = copy(m_CtrlPoints);
        	
        	post = notRotated.get(0);
        	apex = notRotated.get(1);
        }

        if (ret == null) {
        	/* base implant cylinder cut line creation and reversal handling */
        	
        	ret = new Implant2D(m_Color, getId(), true, m_CanScale, 1);
        	ret.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
        	ret.setDataDimensions(size, m_ZSize, -1);
        	
            // The final true is passed to get2DCrossSecCylinderCutLines for each cylinder stage in
            // this method.
            Collection<Vector<Point2d>> crossSections = get2DCrossSecCylinderCutLines(upperLeftCorner, rightSlope, size, post, apex, diam, true);
			Iterator<Vector<Point2d>> iter = crossSections.iterator();
			while (iter.hasNext()) {
				Vector<Point2d> trianglesU = iter.next();
				ret.addPoints(trianglesU);
			}
        	
			if (!m_IsCrown) {
				ret.showExtension(m_ShowExtension);
				ret.showImplantSafetyArea(m_ShowSafetyArea);
			}
			requiredElementsMissing = true;
        }
        
        Point3d direction = calculateDirectionVec(apex, post);
		Point3d directionRev = calculateDirectionVec(post, apex);
		
        /* implant extension handling */
        if (canHaveExtension() && !ret.hasExtensionShape()) {
        	double extensionLength = m_ExtensionLength_mm / m_PixelSize;
        	
        	Point3d extendedPoint = calculateExtentedPoint(post, direction, extensionLength);
        	
        	Iterator<Vector<Point2d>> iter = get2DCrossSecCylinderCutLines(upperLeftCorner, rightSlope, size, extendedPoint, post, m_ExtensionDiam_mm / m_PixelSize, true).iterator();
			while (iter.hasNext()) {
				Vector<Point2d> trianglesU = iter.next();
				ret.addExtensionPoints(trianglesU);
			}
			
			requiredElementsMissing = true;
        }

        /* implant safety area handling */
    	if (canHaveSafetyArea()) {
	    	
        	if (!ret.hasImplantSafetyShape()) {
	        	Point3d safetyAreaStartPoint = calculateExtentedPoint(apex, directionRev, m_ImplantSafetyDistance_mm / m_PixelSize);
	    		Point3d extendedPoint = calculateExtentedPoint(safetyAreaStartPoint, direction, m_ImplantSafetyAreaLength_mm / m_PixelSize);
	            
	    		Iterator<Vector<Point2d>> iter = get2DCrossSecCylinderCutLines(upperLeftCorner, rightSlope, size, extendedPoint, safetyAreaStartPoint, m_ImplantSafetyAreaDiameter_mm / m_PixelSize, true).iterator();
				while (iter.hasNext()) {
					Vector<Point2d> trianglesU = iter.next();
					ret.addImplantSafetyAreaPoints(trianglesU);
				}
				requiredElementsMissing = true;
	    	}
	    	
	    	/* nerve safety area handling */
	    	if (!ret.hasNerveSafetyShape()) {
	    		Point3d safetyAreaStartPoint = calculateExtentedPoint(apex, directionRev, m_NerveSafetyDistance_mm / m_PixelSize);
	    		Point3d extendedPoint = calculateExtentedPoint(safetyAreaStartPoint, direction, m_NerveSafetyAreaLength_mm / m_PixelSize);
	    		
	    		Iterator<Vector<Point2d>> iter = get2DCrossSecCylinderCutLines(upperLeftCorner, rightSlope, size, extendedPoint, safetyAreaStartPoint, m_NerveSafetyAreaDiameter_mm / m_PixelSize, true).iterator();
				while (iter.hasNext()) {
					Vector<Point2d> trianglesU = iter.next();
					ret.addNerveSafetyAreaPoints(trianglesU);
				}
				requiredElementsMissing = true;
	    	}
    	}
		
    	/* prosthetic item handling */
        if (isRealistic() || isGenerated()) {
        	if (!ret.hasRealisticShape()) {
	        	if (ret.hasAbutment()) {
	        		// projection with abutment: update the implant part
	        		ImplantAbutment2D superRet = (ImplantAbutment2D)ret;
	        		// The realistic cross-section needs dataHeight and downSlope as well, unlike
	        		// the outline calls that use only the upper corner and right slope.
	        		get2DCrossSecRealisticProjection(upperLeftCorner, rightSlope, downSlope, dataHeight, size, superRet.getImplant(), tm, 1);
	        	} else {
	        		ret = get2DCrossSecRealisticProjection(upperLeftCorner, rightSlope, downSlope, dataHeight, size, ret, tm, 1);
	        	}
	    		requiredElementsMissing = true;
        	}
        }
        
        if (m_Abutment != null) {
	        if (ret.hasAbutment()) {
	        	Implant2D projectedAbutment = ((ImplantAbutment2D)ret).getAbutment();
	        	
	        	if ((m_Abutment.isRealistic() || m_Abutment.isGenerated()) && !projectedAbutment.hasRealisticShape()) {
	        		m_Abutment.get2DCrossSecRealisticProjection(upperLeftCorner, rightSlope, downSlope, dataHeight, size, projectedAbutment, tm, 1).setColor(m_Abutment.getColor());
	        		requiredElementsMissing = true;
	        	}
	        } else {
	        	Implant2D abutment = m_Abutment.get2DCrossSecProjection(moduleId, realImplantIndex, implantPos, cubeCorners, dataHeight, size, tm);
	        	if (abutment != null) {
		        	if (ret.hasCutLine() || abutment.hasCutLine()) {
		        		ImplantAbutment2D superRet = new ImplantAbutment2D(ret, abutment, true);
		        		superRet.setDataDimensions(size, m_ZSize, -1);
		        		
		        		// Unlike the other two projection methods, the combined result is stored
		        		// here only when caching is enabled.
		        		if (useCache) {
		        			addProjection(moduleId, key, superRet);
						}
		        		
		        		return superRet;
		        	}
	        	}
	        }
        }
    	
    	if (ret.hasCutLine() && requiredElementsMissing) {
    		if (useCache) {
    			addProjection(moduleId, key, ret);
			}
    	}
    	return ret;
    }
    
    /**
     * Builds an implant-to-world matrix. The apex is the origin and the volume's z is flipped,
     * then +z is turned onto the apex-to-post direction. After that come a 90° turn about x, the
     * axis rotation about y and the axis scales. With rotation false the raw stored points are
     * used instead of un-rotated ones.
     */
    @Override
	protected Matrix4d getOverlayInWorldTransformMatrix(int totalDataHeight_pixels, boolean rotation, CubeOrientation tm) {
		// return Matrix4d which contains overlay world position matrix
		
		Point3d apex = null;
		Point3d post = null; 
		
    	if (rotation) {
    		if (tm.rotationSet()) {
            	LinkedList<Point3d> rotated = tm.getRotationMatrix().unrotatePoints(m_CtrlPoints);
            	
            	post = rotated.get(0);
            	apex = rotated.get(1);
            } else {
            	LinkedList<Point3d> notRotated = copy(m_CtrlPoints);
            	
            	post = notRotated.get(0);
            	apex = notRotated.get(1);
            }
    	} else {
    		apex = new Point3d(m_CtrlPoints.get(1));
            post = new Point3d(m_CtrlPoints.get(0));
    	}
    		
		// With 300 slices, z = 10 becomes 289, matching a volume whose z runs the other way.
		apex.z = totalDataHeight_pixels - apex.z - 1;
		post.z = totalDataHeight_pixels - post.z - 1;
		
        Vector3f Yup = new Vector3f(0, 0, 1);
        
        // move
        Transform3D retmat = new Transform3D();
        retmat.setTranslation(new Vector3f((float)apex.x, (float)apex.y, (float)apex.z));
        
        // rotate
        Vector3f voxDirHU = new Vector3f((float)(post.x - apex.x), (float)(post.y - apex.y), (float)(post.z - apex.z));
        voxDirHU.normalize();
        
        // Despite its name, Yup is the +z axis; the angle is between that axis and the
        // apex-to-post direction, from 0 to π.
        float angle = voxDirHU.angle(Yup); /* this is an angle between y = up and this new direction */
        
        Vector3f rotAxis = new Vector3f();
        rotAxis.cross(Yup, voxDirHU); /* cross product to choose around which axis we rotate */
        if (rotAxis.length() < 0.000001) {
        	// y = up and direction vectors are parallel
        	// so we choose axis as -x to have an axis for rotation
        	rotAxis.x = -1f;
        }
        // For an axis pointing straight along -z, the cross product is zero, so the -x fallback
        // gives a half turn; along +z the angle is 0 and the axis choice has no effect.
        retmat.setRotation(new AxisAngle4f(rotAxis.x, rotAxis.y, rotAxis.z, angle));
        
        // Matrix4d = Transform3D;
        Matrix4d out = new Matrix4d();
        retmat.get(out);
        
        Matrix4d rotZ = new Matrix4d();
        double winAngle = Math.PI / 2; /* we rotate implant to align with window normal */
        // The model's long axis is its local y; this x rotation turns it onto z before the
        // alignment above applies.
        rotZ.rotX(winAngle);
        out.mul(out, rotZ);
        
        Matrix4d rotImpl = new Matrix4d();
        rotImpl.rotY(m_AxisRotation);
        out.mul(out, rotImpl);
        
        double sclX = m_AxisScales[0];
        double sclZ = m_AxisScales[2];
        
        double sclY = m_AxisScales[1];
        
        Matrix4d scaleMat = new Matrix4d();
        scaleMat.m00 = sclX;
        // Y and Z factors are swapped because the long axis is local y at this point in the chain,
        // so the z scale has to act on it.
        scaleMat.m11 = sclZ;
        scaleMat.m22 = sclY;
        scaleMat.m33 = 1;
        
        out.mul(out, scaleMat);
        
		return out;
	}
	
	/**
	 * Tries a load first, so true means no voxel data could be obtained, not merely that none was
	 * loaded yet.
	 */
	public boolean dataIsMissing() {
		updateVoxelFile();
		if (m_VoxelData == null) {
			return true;
		}
		return false;
	}

	/**
	 * The abutment shares the same controller so it can load its own shape and voxel data.
	 */
	@Override
	public void setPlanController(PlanController controller) {
		m_PlanController = controller;
		if (m_Abutment != null) {
			m_Abutment.setPlanController(controller);
		}
	}
    
    /**
     * Loads the voxel data of the source file through the plan controller
     */
	@Override
	public void updateVoxelFile() {
		int libraryId = getLibraryId();
		if (m_VoxelData == null || (m_CurrentLibId != libraryId)) {
			String objFilePath = getSourceFile();
			
			if (m_VoxelSource != null && objFilePath != null) {
				if (m_PlanController != null) {
					byte[] voxBytes = m_PlanController.getVoxBytes(objFilePath);
					if (voxBytes != null) {
						m_VoxelData = m_VoxelSource.load3DData(voxBytes);
					} else {
						// Missing bytes leave m_VoxelData null, so the realistic views fall back
						// to the cylinder outline.
						m_VoxelData = null;
					}
					m_CurrentLibId = libraryId;
				}
				m_VoxelizingScale = (float)(m_PixelSize * (1.0 / m_VoxelSource.getVoxelingScale()) * m_VoxelSource.getVoxelizingRes());
			}
		}
	}
	
    @Override
    public Color getColor() {
        return m_Color;
    }
    
    @Override
    public void setColor(Color newColor) {
    	// An unchanged colour returns early, so the cached projections are not needlessly walked;
    	// otherwise the record gets the RGB integer and every cached projection is recoloured.
    	if (m_Color.equals(newColor)) return;
    	m_Color = newColor; 
    	m_Implant.getImplant().setColor(newColor.getRGB());
    	update2DCache();
    }
    
    public void setDataPosition(int realIndex) {
    	m_Implant.setDataPosition(realIndex);
    }
    
    public int getDataPosition() {
    	return m_Implant.getImplant().getDataPosition();
    }
    
    /**
     * Visibility is stored as a code: 2 when visible and 1 when hidden.
     */
    public void setVisibility(boolean isVisible) {
    	m_Implant.getImplant().setVisibility(isVisible ? 2 : 1);
	}
    
    public boolean isVisible() {
    	// Any code other than 1 counts as visible, including values this class never writes, such
    	// as 0.
    	if (m_Implant.getImplant().getVisibility() != 1) return true;
    	return false;
	}

    public void showExtension(boolean show) {
    	// Only the flags on cached projections change; their geometry stays, since extension and
    	// safety shapes are always built and the flags only choose what is shown.
    	m_ShowExtension = show;
    	update2DCache();
    }
    
    public boolean extensionVisible() {
        return m_ShowExtension;
    }
    
    public void showSafetyArea(boolean show) {
    	m_ShowSafetyArea = show;
    	update2DCache();
    }
    
    public boolean safetyAreaVisible() {
        return m_ShowSafetyArea;
    }
    
    /**
     * The cached extension shapes keep their old size until emptyExtensionCache or emptyAllCache
     * removes them, after which the next projection rebuilds them at the new size.
     */
    public void setExtensionLength_mm(double newLenght_mm) {
        m_ExtensionLength_mm = newLenght_mm;
    }
    
    public void setExtensionDiameter_mm(double newDiam_mm) {
        m_ExtensionDiam_mm = newDiam_mm;
    }
    
    /**
     * Both the abutment model and every cached combined projection are recoloured, so open views
     * change without a rebuild.
     */
    public void setAbutmentColor(Color c) {
    	if (m_Abutment != null) {
    		m_Abutment.setColor(c);
    		updateAbutmentCacheColors(c);
    	}
    }
    
	/**
	 * The record's id is also the key in other models' collision caches, so changing it after a
	 * collision test leaves stale entries there.
	 */
	public void setId(int ID) {
		m_Implant.getImplant().setImplantID(ID);
	}

	/**
	 * Returns true only if the name actually changed, which lets a caller skip saving when nothing
	 * differs.
	 */
	public boolean setName(String name) {
		if (!m_Implant.getImplant().getName().equals(name)) {
			m_Implant.getImplant().setName(name);
			return true;
		}
		return false;
	}

	@Override
	public String getName() {
		return m_Implant.getImplant().getName();
	}

	@Override
	public int getId() {
		return m_Implant.getImplant().getImplantID();
	}

	/**
     * Returns external library implant Id (possibly implant is not matched to library item)
     * 
     * @return
     */
	@Override
	public int getLibraryId() {
		return m_Implant.getImplant().getImplantLibID();
	}

	@Override
	public String getSourceFile() {
		return m_Implant.getImplant().getSourceFile();
	}

	/**
	 * Copies all catalogue fields from the library item into the record and converts the length
	 * and diameter to pixels. It then rebuilds the axis at the new length while keeping its
	 * direction. Example at 0.1 mm per pixel: points (0,0,0) and (0,0,80) with a 12 mm item give
	 * (0,0,0) and (0,0,120).
	 */
	public void match(CImplantLib implantLib, CubeOrientation tm) {
		Implant implant = m_Implant.getImplant();
		implant.setManufacturer(implantLib.getManufacturer());
		implant.setProductLine(implantLib.getProductLine());
		implant.setModel(implantLib.getModel());
		implant.setImplantLength(implantLib.getLength());
		implant.setCollarLength(implantLib.getCollarLength());
		implant.setOcclusalDiam(implantLib.getOcclusalDiameter());
		implant.setApicalDiam(implantLib.getApicalDiameter());
		implant.setDisplayDiam(implantLib.getDisplayDiameter());
		implant.setColor(implantLib.getColor().getRGB());
		implant.setImplantLibID(implantLib.getExternalId());
		implant.setSourceFile(implantLib.getSourceFile());
		
		implant.setTotalLength(implantLib.getTotalLength());
		implant.setCatalogLength(implantLib.getCatalogLength());
		implant.setIntraOssLength(implantLib.getIntraOsseousLength());
		implant.setIntraOssDiam(implantLib.getIntraOsseousDiameter());
		implant.setPivotHeight(implantLib.getPivotHeight());
		implant.setExtensionAngle(implantLib.getExtensionAngle());
		implant.setPlatformDiam(implantLib.getPlatformDiameter());
		implant.setCatalogDiam(implantLib.getCatalogDiameter());
		implant.setImplantType(implantLib.getImplantType());
		
		m_Length = implantLib.getLength() / m_PixelSize;
		m_DisplayDiam = implantLib.getDisplayDiameter() / m_PixelSize;
		m_Color = implantLib.getColor();
		
		setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length, tm);
		
		// Any failure while loading the new voxel data is swallowed, so matching still completes
		// and the model shows the cylinder outline.
		try {
			updateVoxelFile();
		} catch (Exception e) {
		}
		
		setAbutmentPnts(tm);
		
		// clear old shape and shape data
		m_Shape3D = null;
		
		// Cache and shape are cleared only after the points and voxel data are updated, so the
		// next projection uses the new geometry.
		emptyAllCache();
		
		// update safety dimensions for changed implant length and diameter  
		calculateSafetyDimensions();
	}
	
	/**
	 * Order matters: the abutment gets a fresh reader, takes the library data, then loads its
	 * voxels before the record is relinked. The implant's setCtrlPnts then re-places the abutment
	 * using its new length and overlap.
	 */
	public void matchAbutment(CAbutmentLib abutmentLib, CubeOrientation tm) {
		if (m_Abutment != null) {
			m_Abutment.setGenerated(false);
			m_Abutment.initVoxelSource();
			m_Abutment.match(abutmentLib, tm);
			m_Abutment.updateVoxelFile();
			// save reference to abutment
			m_Implant.setAbutment(m_Abutment.getAbutment());
			emptyRealisticShapeCache();
			setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length, tm);
		}
	}
	
	public void matchAbutment(Abutment abutment, CubeOrientation tm) {
		if (m_Abutment != null) {
			// The abutment is treated as generated only when its type code is 2.
			boolean isGen = abutment.getAbutmentType() == 2;
			m_Abutment.setGenerated(isGen);
			m_Abutment.initVoxelSource();
			m_Abutment.match(abutment, tm);
			m_Abutment.updateVoxelFile();
			// save reference to abutment
			m_Implant.setAbutment(m_Abutment.getAbutment());
			emptyRealisticShapeCache();
			setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length, tm);
		}
	}
	
	/**
	 * Both models must be non-null; otherwise nothing changes and the old abutment stays in place.
	 */
	public void updateAbutment(Abutment abutment, CubeOrientation tm) {
		if (m_Abutment != null && abutment != null) {
			m_Abutment.update(abutment, tm);
			// save reference to abutment
			m_Implant.setAbutment(m_Abutment.getAbutment());
			emptyRealisticShapeCache();
			setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length, tm);
		}
	}
	
	/**
	 * Clears all cached projections, since combined implant-and-abutment entries would otherwise
	 * still draw the removed part.
	 */
	public void deleteAbutment() {
		if (m_Abutment != null) {
			// remove reference to abutment
			m_Implant.deleteAbutment();
			m_Abutment = null;
			emptyAllCache();
		}
	}
	
	/**
	 * Copies the editable fields, including the name and source file, from the given record. It
	 * then rebuilds the axis to the new length and recomputes the safety areas from the new length
	 * and diameter.
	 */
	public void update(Implant implant, CubeOrientation tm) {
		Implant impl = m_Implant.getImplant();
		impl.setManufacturer(implant.getManufacturer());
		impl.setProductLine(implant.getProductLine());
		impl.setModel(implant.getModel());
		impl.setName(implant.getName());
		impl.setImplantLength(implant.getImplantLength());
		impl.setCollarLength(implant.getCollarLength());
		impl.setOcclusalDiam(implant.getOcclusalDiam());
		impl.setApicalDiam(implant.getApicalDiam());
		impl.setDisplayDiam(implant.getDisplayDiam());
		impl.setColor(implant.getColor());
		impl.setSourceFile(implant.getSourceFile());
		impl.setImplantLibID(implant.getImplantLibID());
		
		m_Length = implant.getImplantLength() / m_PixelSize;
		m_DisplayDiam = implant.getDisplayDiam() / m_PixelSize;
		m_Color = new Color(implant.getColor());
		
		setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length, tm);
		emptyAllCache();
		
		// update safety dimensions for changed implant length and diameter 
		calculateSafetyDimensions();
	}

	@Override
	public boolean isRealistic() {
		if (m_Implant.getImplant().getSourceFile() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Always false in this class, so the realistic branches here depend only on isRealistic.
	 */
	public boolean isGenerated() {
		return false;
	}
	
	public boolean isCrown() {
		if (m_Implant.isCrown()) {
			return true;
		}
		return false;
	}
	
	public boolean isImplant() {
		if (!isCrown()) return true;
		return false;
	}
	
	/**
	 * The same scaled width the projections use for the body cylinder, in pixels.
	 */
	public double getCylinderDiameter() {
		return m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
	}

	public String getModel() {
		return m_Implant.getImplant().getModel();
	}
	
	/**
	 * Returns implant manufacturer product line
	 */
	public String getProductLine() {
		return m_Implant.getImplant().getProductLine();
	}
	
	public String getManufacturer() {
		return m_Implant.getImplant().getManufacturer();
	}

	/**
	 * These getters return millimetres straight from the record, whereas m_Length and
	 * m_DisplayDiam are in pixels.
	 */
	public double getOcclusalDiameter_mm() {
		return m_Implant.getImplant().getOcclusalDiam();
	}
	
	public double getApicalDiameter_mm() {
		return m_Implant.getImplant().getApicalDiam();
	}
	
	/**
	 * @return Display diameter in mm
	 */
	public double getDisplayDiameter_mm() {
		double diam = m_Implant.getImplant().getDisplayDiam();
		if (diam == 0.0) diam = m_Implant.getImplant().getOcclusalDiam();
		return diam;
	}
	
	@Override
	/**
	 * @return Given implant full length in mm
	 */
	public double getlength_mm() {
		return m_Implant.getImplant().getImplantLength();
	}
	
	/**
	 * @return Collar length in mm 
	 */
	public double getCollarLength_mm() {
		return m_Implant.getImplant().getCollarLength();
	}
	
	public double getExtensionLength_mm() {
		return m_ExtensionLength_mm;
	}
	
	public double getExtensionDiameter_mm() {
		return m_ExtensionDiam_mm;
	}
	
	/**
	 * A 4 mm display diameter at 0.1 mm per pixel gives 6 * 40 = 240 pixels of width.
	 */
	public double getCentricViewWidth() {
		return 6 * (this.getDisplayDiameter_mm() / m_PixelSize);
	}
	
	/**
	 * Three times the insertion depth in pixels, so it follows the intra-osseous length for
	 * realistic implants.
	 */
	public double getCentricViewHeight() {
		return 3 * this.getInsertionDepth();
	}
	
	// update safety dimensions
	public void setImplantSafetyDistance_mm(double safetyDistance_mm) {
		// Half of the given distance is stored, so passing 4 mm widens the diameter by 2 * 2 = 4
		// mm. The cached safety shapes are dropped before recomputing, so the next projection
		// rebuilds them.
		m_ImplantSafetyDistance_mm = safetyDistance_mm * 0.5;
		emptyImplantSafetyAreaCache();
		calculateImplantSafetyDimensions();
	}
	
	// update safety dimensions
	public void setNerveSafetyDistance_mm(double safetyDistance_mm) {
		// Unlike the implant margin, the full value is stored here.
		m_NerveSafetyDistance_mm = safetyDistance_mm;
		emptyNerveSafetyAreaCache();
		calculateNerveSafetyDimensions();
	}
	
	public double getSafetyAreaLength_mm() {
		return m_ImplantSafetyAreaLength_mm;
	}
	
	public double getSafetyAreaDiameter_mm() {
		return m_ImplantSafetyAreaDiameter_mm;
	}
	
	public double getImplantSafetyDistance_mm() {
		return m_ImplantSafetyDistance_mm;
	}
	
	/**
	 * Clears both the partner list and the flag; cached projections keep their collision colour
	 * until update2DCache runs.
	 */
	public void emptyImplantCollisionCache() {
		m_CollideWithImplant.removeAllElements();
		m_ImplantCollisionDetected = false;
	}

	public void emptyNerveCollisionCache() {
		m_CollideWithNerve.removeAllElements();
		m_NerveCollisionDetected = false;
	}
	
	/**
	 * Crowns never collide and an id equal to this one is skipped. Because only positive results
	 * are cached, a pair that does not collide is recomputed on every call.
	 */
	public boolean collideWithImplant(ImplantModel anotherImplant) {
		if (isCrown() || anotherImplant.isCrown()) {
			return false;
		}
		
		if (anotherImplant.getId() == getId()) {
			// not collide with itself
			return false;
		}
		if (m_CollideWithImplant.contains(anotherImplant.getId())) {
    		// in cache there is this couple pair
    		// two implants are always colliding or not colliding and stored in cache
			return true;
    	}
		return calculateImplantCollision(anotherImplant);
	}
	
	/**
	 * Crowns skip the nerve test; otherwise a cached nerve id returns true and anything else runs
	 * the geometric test.
	 */
	public boolean collideWithNerve(SplineModel nerve) {
		if (isCrown()) {
			return false;
		}
		
		if (m_CollideWithNerve.contains(nerve.getId())) {
    		// in cache there is this couple pair
			return true;
    	}
		return calculateNerveCollision(nerve);
	}
	
	public void setCollideWithImplant(int implantId) {
		if (!m_CollideWithImplant.contains(implantId)) {
			// Boxing the id lets contains match it by value, so the same id is never added twice.
			m_CollideWithImplant.add(new Integer(implantId));
			m_ImplantCollisionDetected = true;
			
			// refresh cached 2D projections
			update2DCache();
		}
    }

	public void setCollideWithNerve(int nerveId) {
		if (!m_CollideWithNerve.contains(nerveId)) {
			m_CollideWithNerve.add(new Integer(nerveId));
			m_NerveCollisionDetected = true;
			
			// refresh cached 2D projections
			update2DCache();
		}
    }
	
	// for setting cache color status after canvas rebuild
	public boolean isImplantCollisionDetected() {
		return m_ImplantCollisionDetected;
	}

	public boolean isNerveCollisionDetected() {
		return m_NerveCollisionDetected;
	}
	
	/**
	 * Tests two cylinders whose radii are half their implant safety diameters; for example, 10 mm
	 * at 0.1 mm per pixel gives 50 px. Both axes are extended beyond the apex by this model's
	 * implant margin. A hit is recorded on both implants; a miss only refreshes both caches and
	 * leaves earlier flags unchanged.
	 */
	private boolean calculateImplantCollision(ImplantModel anotherImplant) {
		if (anotherImplant == null) {
			return false;
		}
		double myDiam = 0.5 * m_ImplantSafetyAreaDiameter_mm / m_PixelSize;
		
    	Point3d post = new Point3d(m_CtrlPoints.get(0));
    	Point3d apex = new Point3d(m_CtrlPoints.get(1));
    	
    	// safety area extends beyond the apex
    	Point3d extendedApex = calculateExtentedPoint(apex, calculateDirectionVec(post, apex), m_ImplantSafetyDistance_mm / m_PixelSize);
        
		LinkedList<Point3d> otherCtrls = anotherImplant.getCtrlPoints();
    	double otherSafetyAreaDiam = 0.5 * anotherImplant.getSafetyAreaDiameter_mm() / m_PixelSize;
    	
    	Point3d otherPost = new Point3d(otherCtrls.get(0));
    	Point3d otherApex = new Point3d(otherCtrls.get(1));
    	
    	Point3d otherExtendedApex = calculateExtentedPoint(otherApex, calculateDirectionVec(otherPost, otherApex), m_ImplantSafetyDistance_mm / m_PixelSize);
		
		if (RxMathTools3D.testCylinderToCylinderCollision(post, extendedApex, myDiam, otherPost, otherExtendedApex, otherSafetyAreaDiam, m_ImplantSafetyDistance_mm / m_PixelSize)) {
	    	setCollideWithImplant(anotherImplant.getId());
	    	anotherImplant.setCollideWithImplant(getId());
	    	return true;
        }
		update2DCache();
		anotherImplant.update2DCache();
		return false;
	}
	
	/**
	 * Tests this implant's nerve safety cylinder against the sampled nerve spline, using half the
	 * nerve diameter as its radius. A nerve without control points never collides, and on a hit
	 * both the implant and the nerve record each other's id.
	 */
	private boolean calculateNerveCollision(SplineModel nerve) {
		if (nerve == null) {
			return false;
		}
		double myDiam = 0.5 * m_NerveSafetyAreaDiameter_mm / m_PixelSize;
		
    	Point3d post = new Point3d(m_CtrlPoints.get(0));
    	Point3d apex = new Point3d(m_CtrlPoints.get(1));
    	// safety area extends beyond the apex
    	Point3d extendedApex = calculateExtentedPoint(apex, calculateDirectionVec(post, apex), m_NerveSafetyDistance_mm / m_PixelSize);
    	
    	double otherSafetyAreaDiam = 0.5 * nerve.getDiameter_mm() / m_PixelSize;
    	
		boolean collision = false;
		
		if (!nerve.getCtrlPoints().isEmpty()) {
        	collision = RxMathTools3D.testCylinderToObjectCollision(post, extendedApex, myDiam, otherSafetyAreaDiam, nerve.getSplineAsPoints(null), m_NerveSafetyDistance_mm / m_PixelSize);
		}
        if (collision) {
	    	setCollideWithNerve(nerve.getId());
	    	nerve.setCollideWith(getId());
	    	return true;
        }
		update2DCache();
		return false;
	}
    
	/**
	 * Deep copy: each point is a new object, so changing the result never moves the model.
	 */
	public LinkedList<Point3d> copy(LinkedList<Point3d> list) {
    	LinkedList<Point3d> ret = new LinkedList<Point3d>();
        Iterator<Point3d> iter = list.iterator();
        while (iter.hasNext()) {
            Point3d pnt = iter.next();
            ret.add(new Point3d(pnt.x, pnt.y, pnt.z));
        }
        return ret;
    }

	@Override
	public CImplant getImplant() {
		return m_Implant;
	}

	public CImplant getOldImplant() {
		return m_OldImplant;
	}
	
	@Override
	public double[] getAxisScales() {
		return m_AxisScales;
	}
	
	/**
	 * Turns a drag of sx, sy pixels into new axis scales for a crown. XY scales change by 2 /
	 * m_DisplayDiam per pixel, so with a 40 px diameter a 10 px drag along x adds 0.5. The z scale
	 * changes by 2 / m_Length. Each scale is clamped to 0.4 through 5.0.
	 */
	public void scale(int sx, int sy, boolean scaleUp, Vec3 unitVecWidth, Vec3 unitVecHeight, CubeOrientation tm) {
		if (sx == 0 && sy == 0) return;
			
		int imageHeight = tm.getSize(CubeOrientation.DIR_Z);
		Point3d post = new Point3d();
		Point3d apex = new Point3d();
		
		if (tm.rotationSet()) {
	    	LinkedList<Point3d> rotated = tm.getRotationMatrix().unrotatePoints(m_CtrlPoints);
	    	post = rotated.get(0);
	        apex = rotated.get(1);
	    } else {
	    	LinkedList<Point3d> notRotated = copy(m_CtrlPoints);
	    	post = notRotated.get(0);
	        apex = notRotated.get(1);
	    }
		
		System.out.println("top.z "+apex.z + " bottom.z " + post.z);
		// Points are flipped into the downward-counting z used by getImplantInWorldTfx2, as in the
		// other world transforms.
		apex.z = imageHeight - apex.z - 1;
		post.z = imageHeight - post.z - 1;
        
		double [] noScale = new double[3];
        noScale[0] = 1.0;
        noScale[1] = 1.0;
        noScale[2] = 1.0;
        
        // The transform is built without scales, so the drag is measured in the item's unscaled
        // frame and repeated drags do not multiply each other.
        Matrix4d m = tm.getImplantInWorldTfx2(apex, post, m_AxisRotation, noScale);
        m.invert();
        m.mul(m, tm.getRotationInWorldTfx4x4());
        System.out.println("\nMATRIX\n"+m.toString());
        m.invert();
        
		Vec3 dvecX = unitVecWidth.scale(sx);
		Vec3 dvecY = unitVecHeight.scale(sy);
		
		Vec3 scaleVec = dvecX.add(dvecY);
		
		System.out.println("scaleVec before rot: "+scaleVec.toString());
		
		dvecX = dvecX.scale(1.0 / dvecX.len());
		dvecY = dvecY.scale(1.0 / dvecY.len());
		
		// we want to rotate scale transformation, but not the transform back
		Vec3 rotVec = new Vec3();
		
		rotVec.x = m.m00 * scaleVec.x + m.m01 * scaleVec.y + m.m02 * scaleVec.z;
		rotVec.y = m.m10 * scaleVec.x + m.m11 * scaleVec.y + m.m12 * scaleVec.z;
		rotVec.z = m.m20 * scaleVec.x + m.m21 * scaleVec.y + m.m22 * scaleVec.z;
		
		System.out.println("scaleVec rot: "+rotVec.toString());
		
		double rateXY = 2.0 / m_DisplayDiam;
		double rateZ = 2.0 / m_Length;
		
		// Only the magnitude of each rotated component counts, so scaleUp alone decides whether
		// every axis grows or shrinks.
		double sfxtmp = scaleUp ? (m_AxisScales[0] + rateXY * Math.abs(rotVec.x)) : (m_AxisScales[0] - rateXY * Math.abs(rotVec.x));
		double sytmp = scaleUp ? (m_AxisScales[1] + rateXY * Math.abs(rotVec.y)) : (m_AxisScales[1] - rateXY * Math.abs(rotVec.y));
		double sztmp = scaleUp ? (m_AxisScales[2] + rateZ * Math.abs(rotVec.z)) : (m_AxisScales[2] - rateZ * Math.abs(rotVec.z));
		
		System.out.println("dx "+ sx + " dy "+ sy + " rotScaVec "+ rotVec.toString() + "\nunitW "+ unitVecWidth.toString() + " unitH "+ unitVecHeight.toString() + "\n" +
				" nx "+sfxtmp+" ny "+sytmp+" nz "+sztmp + " m_AxisRotation " + (180 / Math.PI * m_AxisRotation));
		
		double MIN = 0.4;
		double MAX = 5.0;
		
		if (sfxtmp < MIN) {
			sfxtmp = MIN;
		}
		else if (sfxtmp > MAX) {
			sfxtmp = MAX;
		}
		
		if (sytmp < MIN) {
			sytmp = MIN;
		}
		else if (sytmp > MAX) {
			sytmp = MAX;
		}
		
		if (sztmp < MIN) {
			sztmp = MIN;
		}
		else if (sztmp > MAX) {
			sztmp = MAX;
		}
		
		m_AxisScales[0] = sfxtmp;
		m_AxisScales[1] = sytmp;

		// A change in z scale re-centres the axis: length 100 and scale 1.5 put apex and post 75
		// px on either side of the unchanged midpoint. The stored list points are edited in place
		// and then passed on, which clears the caches and re-places the abutment.
		if (m_AxisScales[2] != sztmp) {
			float h3 = (float)(0.5 * m_Length * sztmp);
        	
			// tip = midle +- axisvec * h3
			Point3d midPnt = new Point3d();
			Point3d postPnt = m_CtrlPoints.get(0);
			Point3d apexPnt = m_CtrlPoints.get(1);
			
			Vector3f axisVec = new Vector3f((float)(apexPnt.x - postPnt.x), (float)(apexPnt.y - postPnt.y), (float)(apexPnt.z - postPnt.z));
			midPnt.interpolate(postPnt, apexPnt, 0.5);
			axisVec.normalize();
        	axisVec.scale(h3);
        	
        	// apex points one side from middle
        	apexPnt.x = midPnt.x + axisVec.x;
        	apexPnt.y = midPnt.y + axisVec.y;
        	apexPnt.z = midPnt.z + axisVec.z;
        	
        	// postPnt points another direction from middle
        	axisVec.normalize();
        	axisVec.negate();
        	axisVec.scale(h3);

        	postPnt.x = midPnt.x + axisVec.x;
        	postPnt.y = midPnt.y + axisVec.y;
        	postPnt.z = midPnt.z + axisVec.z;
        	
        	m_AxisScales[2] = sztmp;
        	setCtrlPnts(postPnt, apexPnt, tm);
        } else {
        	emptyAllCache();
        }
        
        // update implant element scale values
        Implant implElem = m_Implant.getImplant();
        implElem.setScaleX(m_AxisScales[0]);
        implElem.setScaleY(m_AxisScales[1]);
        implElem.setScaleZ(m_AxisScales[2]);
	}
	
	/**
	 * Builds a frame from the three cube corners: unit right vector, unit down vector and their
	 * cross product. Their z parts and the origin's z are flipped to match the downward-counting
	 * height. The inverse of that frame times the implant matrix maps the implant into the slab's
	 * local axes before the bounds are taken.
	 */
	@Override
	protected void getImplantLimitsForSplinePosition(Vec3 [] cubeCorners, Matrix4d implantInWorldTransformMatrix, double splineScale, int dataHeight, double [] minBounds, double [] maxBounds) {
		// cubeCorners are three corner points of the cube
		Vec3 YAxisLocal = cubeCorners[1].sub(cubeCorners[0]);
		Vec3 unitYAxisLenght = YAxisLocal.scale(1.0 / YAxisLocal.len());
		unitYAxisLenght.z = -unitYAxisLenght.z;
		
		Vec3 ZAxisLocal = cubeCorners[2].sub(cubeCorners[0]);
		Vec3 unitZAxisLength = ZAxisLocal.scale(1.0 / ZAxisLocal.len());
		unitZAxisLength.z = -unitZAxisLength.z;
		
		Vec3 XAxisLocal = Vec3.crossProduct(unitYAxisLenght, unitZAxisLength); /* this is X Local vector calculated from Y and Z */

		Matrix4d InvImplMat = new Matrix4d();
		InvImplMat.setIdentity();
		InvImplMat.m00 = unitYAxisLenght.x;
		InvImplMat.m10 = unitYAxisLenght.y;
		InvImplMat.m20 = unitYAxisLenght.z;
		
		InvImplMat.m01 = unitZAxisLength.x;
		InvImplMat.m11 = unitZAxisLength.y;
		InvImplMat.m21 = unitZAxisLength.z;
		
		InvImplMat.m02 = XAxisLocal.x; 
		InvImplMat.m12 = XAxisLocal.y;
		InvImplMat.m22 = XAxisLocal.z;
		
		InvImplMat.m03 = cubeCorners[0].x; 
		InvImplMat.m13 = cubeCorners[0].y;
		InvImplMat.m23 = dataHeight - cubeCorners[0].z - 1;
		
		InvImplMat.invert();
		/* do a spline positioning */
		InvImplMat.mul(InvImplMat, implantInWorldTransformMatrix);
		calculatePanoramicBoundingBox(splineScale, InvImplMat, minBounds, maxBounds);
		return;
	}

	/**
	 * Transforms the eight corners of the voxel grid, scaled by splineScale, and writes the
	 * per-axis minimum and maximum into the caller's arrays. Minima start at 9999999 and maxima at
	 * 0, so a reported maximum is never negative.
	 */
	@Override
	protected void calculatePanoramicBoundingBox(double splineScale, Matrix4d panoramaProjectionMatrix, double [] minBounds, double [] maxBounds) {
		// get absolute values for x, y, z
		Transform3D matrixTransform = new Transform3D();
		matrixTransform.set(panoramaProjectionMatrix);
		
		int x = m_VoxelSource.getSizeX();
		int y = m_VoxelSource.getSizeY();
		int z = m_VoxelSource.getSizeZ();
		
		Point3d p0 = new Point3d(0.0, 0.0, 0.0);
		Point3d p1 = new Point3d(0.0, 0.0, z * splineScale); 
		Point3d p2 = new Point3d(0.0, y * splineScale, 0.0);
		Point3d p3 = new Point3d(0.0, y * splineScale, z * splineScale);
		
		Point3d p4 = new Point3d(x * splineScale, 0.0, 0.0);
		Point3d p5 = new Point3d(x * splineScale, 0.0, z * splineScale);
		Point3d p6 = new Point3d(x * splineScale, y * splineScale, 0.0);
		Point3d p7 = new Point3d(x * splineScale, y * splineScale, z * splineScale);
		
		Point3d [] allCornerPoints = new Point3d [] {p0, p1, p2, p3, p4, p5, p6, p7};
		
		// test all
		for (int i = 0; i < allCornerPoints.length; i++) {
			matrixTransform.transform(allCornerPoints[i]);
		}
		
		for (int i = 0; i < 3; i++) {
			minBounds[i] = 9999999.0;
			maxBounds[i] = 0.0; 
		}
		
		for (int i = 0; i < allCornerPoints.length; i++) {
			if (allCornerPoints[i].x < minBounds[0]) {
				minBounds[0] = allCornerPoints[i].x;
			}
			
			if (allCornerPoints[i].y < minBounds[1]) {
				minBounds[1] = allCornerPoints[i].y;
			}
			
			if (allCornerPoints[i].z < minBounds[2]) {
				minBounds[2] = allCornerPoints[i].z;
			}
			
			if (allCornerPoints[i].x > maxBounds[0]) {
				maxBounds[0] = allCornerPoints[i].x;
			}
			
			if (allCornerPoints[i].y > maxBounds[1]) {
				maxBounds[1] = allCornerPoints[i].y;
			}
			
			if (allCornerPoints[i].z > maxBounds[2]) {
				maxBounds[2] = allCornerPoints[i].z;
			}
		}
	}
	
	/**
	 * Scales the eight corners of the voxel grid by modelScaleInVoxelData, maps them with the
	 * inverted matrix, and returns their axis-aligned minima and maxima through the given arrays,
	 * with the same starting values as the panoramic version.
	 */
	@Override
	protected void calculateBoundingBox(double modelScaleInVoxelData, Matrix4d vertexTransformMatrix, double [] minBounds, double [] maxBounds) {
		// get absolute values for x, y, z
		
		// the given matrix maps world to voxel, so it is inverted here to get voxel to world
		Matrix4d invImpTfx = new Matrix4d(vertexTransformMatrix);
		invImpTfx.invert();
		
		Transform3D matrixTransform = new Transform3D();
		matrixTransform.set(invImpTfx);
		
		int x = m_VoxelSource.getSizeX();
		int y = m_VoxelSource.getSizeY();
		int z = m_VoxelSource.getSizeZ();
		
		Point3d p0 = new Point3d(0.0, 0.0, 0.0);
		Point3d p1 = new Point3d(0.0, 0.0, z * modelScaleInVoxelData); 
		Point3d p2 = new Point3d(0.0, y * modelScaleInVoxelData, 0.0);
		Point3d p3 = new Point3d(0.0, y * modelScaleInVoxelData, z * modelScaleInVoxelData);
		
		Point3d p4 = new Point3d(x * modelScaleInVoxelData, 0.0, 0.0);
		Point3d p5 = new Point3d(x * modelScaleInVoxelData, 0.0, z * modelScaleInVoxelData);
		Point3d p6 = new Point3d(x * modelScaleInVoxelData, y * modelScaleInVoxelData, 0.0);
		Point3d p7 = new Point3d(x * modelScaleInVoxelData, y * modelScaleInVoxelData, z * modelScaleInVoxelData);
		
		Point3d [] allCornerPoints = new Point3d [] {p0, p1, p2, p3, p4, p5, p6, p7};
		
		// test all
		for (int i = 0; i < allCornerPoints.length; i++) {
			matrixTransform.transform(allCornerPoints[i]);
		}
		
		for (int i = 0; i < 3; i++) {
			minBounds[i] = 9999999.0;
			maxBounds[i] = 0.0; 
		}
		
		for (int i = 0; i < allCornerPoints.length; i++) {
			if (allCornerPoints[i].x < minBounds[0]) {
				minBounds[0] = allCornerPoints[i].x;
			}
			
			if (allCornerPoints[i].y < minBounds[1]) {
				minBounds[1] = allCornerPoints[i].y;
			}
			
			if (allCornerPoints[i].z < minBounds[2]) {
				minBounds[2] = allCornerPoints[i].z;
			}
			
			if (allCornerPoints[i].x > maxBounds[0]) {
				maxBounds[0] = allCornerPoints[i].x;
			}
			
			if (allCornerPoints[i].y > maxBounds[1]) {
				maxBounds[1] = allCornerPoints[i].y;
			}
			
			if (allCornerPoints[i].z > maxBounds[2]) {
				maxBounds[2] = allCornerPoints[i].z;
			}
		}
	}

	/**
	 * dims holds x, y and z sizes in millimetres; (5, 6, 12) gives a 6 mm diameter and a 12 mm
	 * length. Control points and safety areas are left unchanged.
	 */
	public void setIOImportDimensions(double [] dims) {
		double implantLength = dims[2];
		double implantDiam = Math.max(dims[0], dims[1]);
		
		m_Implant.getImplant().setApicalDiam(implantDiam);
		m_Implant.getImplant().setOcclusalDiam(implantDiam);
		m_Implant.getImplant().setDisplayDiam(implantDiam);
		m_Implant.getImplant().setImplantLength(implantLength);
		
		m_Length = implantLength / m_PixelSize;
		m_DisplayDiam = implantDiam / m_PixelSize;
	}

	/**
	 * The initial points are always remembered, but they move the implant only when its two
	 * current points are identical.
	 */
	public void setInitCtrlPoints(Point3d initPost, Point3d initApex, CubeOrientation tm) {
		if (initPost == null || initApex == null) return;
    	
    	m_InitUpperCtrlPnt = initPost;
    	m_InitLowerCtrlPnt = initApex;
    	
    	// both control points coincide
    	if (m_CtrlPoints.get(0).equals(m_CtrlPoints.get(1))) {
    		setCtrlPnts(initPost, initApex, tm);
    	}
	}
	
	/**
	 * Only the stored rotation is compared with the identity; a translation alone does not count
	 * as an adjustment.
	 */
	public boolean hasIOImportAdjustements() {
		Matrix3d rotMat = getIOImportRotation(); 
		
		Matrix3d normalRot = new Matrix3d();
		normalRot.setIdentity();
		
		if (!rotMat.equals(normalRot)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Attributes 2 and 4 to 6 hold three numbers separated by ';'. A missing attribute gives
	 * zeros, and a string with fewer than three fields throws ArrayIndexOutOfBoundsException.
	 */
	public Vector3d getIOImportTranslation() {
		String valStr = m_Implant.getStringAttrib(2);
		Vector3d vec = new Vector3d();
		
		if (valStr != null) {
			String [] vals = valStr.split(";");
			vec.x = Double.parseDouble(vals[0]);
			vec.y = Double.parseDouble(vals[1]);
			vec.z = Double.parseDouble(vals[2]);
		}
		
		return vec;
	}
	
	/**
	 * Attribute 3 holds nine numbers in row order; without it the identity is returned.
	 */
	public Matrix3d getIOImportRotation() {
		Matrix3d rotMat = new Matrix3d();
		rotMat.setIdentity();
		
		String matStr = m_Implant.getStringAttrib(3);
		
		if (matStr != null) {
			String [] valStr = matStr.split(";");
			rotMat.m00 = Double.parseDouble(valStr[0]);
			rotMat.m01 = Double.parseDouble(valStr[1]);
			rotMat.m02 = Double.parseDouble(valStr[2]);
			rotMat.m10 = Double.parseDouble(valStr[3]);
			rotMat.m11 = Double.parseDouble(valStr[4]);
			rotMat.m12 = Double.parseDouble(valStr[5]);
			rotMat.m20 = Double.parseDouble(valStr[6]);
			rotMat.m21 = Double.parseDouble(valStr[7]);
			rotMat.m22 = Double.parseDouble(valStr[8]);
		}
		
		return rotMat;
	}
	
	public double [] getIOImportAutoTranslation() {
		double [] vec = new double[3];
		String valStr = m_Implant.getStringAttrib(4);
		if (valStr != null) {
			String [] vals = valStr.split(";");
			vec[0] = Double.parseDouble(vals[0]);
			vec[1] = Double.parseDouble(vals[1]);
			vec[2] = Double.parseDouble(vals[2]);
		}
		return vec;
	}

	public double [] getIOImportAutoRotation() {
		double [] vec = new double[3];
		String valStr = m_Implant.getStringAttrib(5);
		if (valStr != null) {
			String [] vals = valStr.split(";");
			vec[0] = Double.parseDouble(vals[0]);
			vec[1] = Double.parseDouble(vals[1]);
			vec[2] = Double.parseDouble(vals[2]);
		}
		return vec;
	}

	public double [] getIOImportAutoRotationCenter() {
		double [] vec = new double[3];
		String valStr = m_Implant.getStringAttrib(6);
		if (valStr != null) {
			String [] vals = valStr.split(";");
			vec[0] = Double.parseDouble(vals[0]);
			vec[1] = Double.parseDouble(vals[1]);
			vec[2] = Double.parseDouble(vals[2]);
		}
		return vec;
	}
	
	/**
	 * With equal timestamps the higher id counts as later. With different ones, a timestamp of 0
	 * on this model returns true, 0 on the other returns false, and otherwise the higher id
	 * decides. For example, this at 0 and the other at 500 gives true whatever the ids.
	 */
	public boolean isAddedLaterComparedTo(ImplantModel other) {
		int timestampThis = m_Implant.getImplant().getUpdatedDate();
		int timestampOther = other.getImplant().getImplant().getUpdatedDate();
		int idThis = this.getId();
		int idOther = other.getId();
		if (timestampThis == timestampOther) {
			if (timestampThis == 0) {
				if (idThis > idOther) {
					return true;
				}
				return false;
			} else {
				if (idThis > idOther) {
					return true;
				}
				return false;
			}
		} else {
			if (timestampThis == 0) {
				return true;
			} else {
				if (timestampOther == 0) {
					return false;
				} else {
					if (idThis > idOther) {
						return true;
					}
					return false;
				}
			}
		}
	}	
	
	@Override
	public Shape3DCalculationCache getShape3DCalcCache() {
		return m_Shape3DCalcCache;
	}
	
	@Override
	public void flushSTLRendCache() {
		m_Shape3DCalcCache = null;
		return;
	}

	public Shape3D getAbutmentShape() {
		return null;
	}
	
	@Override
	public IVoxelSource getVoxelSource() {
		return m_VoxelSource;
	}
	
	/**
	 * A realistic implant with a positive intra-osseous length ignores the given pixel length: 8
	 * mm plus a 3 mm margin at 0.1 mm per pixel gives 110 px. Otherwise the margin in pixels is
	 * added to the given length.
	 */
	protected double calculateSafetyAreaLength(double implantLengthPixels, double safetyAreaDistanceMillimeters) {
		double safetyAreaLength = 0;
		if (isRealistic()) {
			double intraOssLen = m_Implant.getImplant().getIntraOssLength();
			if (intraOssLen > 0) {
				safetyAreaLength = (intraOssLen + safetyAreaDistanceMillimeters) / m_PixelSize;
			} 
			else {
				safetyAreaLength = implantLengthPixels + safetyAreaDistanceMillimeters / m_PixelSize;
			}
		} else {
			safetyAreaLength = implantLengthPixels + safetyAreaDistanceMillimeters / m_PixelSize;
		}
		return safetyAreaLength;
	}
	
	/**
	 * The margin is added on both sides, so a 40 px body with a 3 mm margin at 0.1 mm per pixel
	 * gives 100 px. A realistic implant uses its intra-osseous diameter, falling back to the
	 * display diameter when that is not positive.
	 */
	protected double calculateSafetyAreaDiameter(double displayDiameterPixels, double safetyAreaDiametersMillimeters) {
		double safetyAreaDiameter = 0;
		if (isRealistic()) {
			double intraOssDiam = m_Implant.getImplant().getIntraOssDiam() / m_PixelSize;
			if (intraOssDiam <= 0) {
				intraOssDiam = displayDiameterPixels;
			}
			safetyAreaDiameter = intraOssDiam + 2 * safetyAreaDiametersMillimeters / m_PixelSize; 
		} else {
			safetyAreaDiameter = displayDiameterPixels + 2 * safetyAreaDiametersMillimeters / m_PixelSize;
		}
		return safetyAreaDiameter;
	}
	/**
	 * Returns origin + length * voxDirHU, so length is measured in pixels only when the direction
	 * has unit length.
	 */
	@Override
	protected Point3d calculateExtentedPoint(Point3d origin, Point3d voxDirHU, double length) {
		Point3d extendedPoint = new Point3d(voxDirHU);
		extendedPoint.scaleAdd(length, origin);
		return extendedPoint;
	}
	/**
	 * Unit vector pointing from first to scnd; coincident points divide zero by zero and give NaN
	 * components.
	 */
	@Override
	protected Point3d calculateDirectionVec(Point3d first, Point3d scnd) {
		Point3d voxDirHU = new Point3d();
		voxDirHU.sub(scnd, first);
		voxDirHU.scale(1.0 / scnd.distance(first));
		return voxDirHU;
	}
	
	/**
	 * Implants with type code 0 and crowns show display diameter by length; all others show the
	 * catalogue diameter and length, both through the inherited m_ValueFormat.
	 */
	public String getDimensionsString() {
		String out = "";
		if (m_Implant.getImplant().getImplantType() == 0 || m_IsCrown) {
			// for given implants and crowns (extra) length, occlusal diam
			out = m_ValueFormat.format(getDisplayDiameter_mm()) + " x "+ m_ValueFormat.format(getlength_mm());
		} else {
			// for planned implant the application shows catalog diam and length
			out = m_ValueFormat.format(m_Implant.getCatalogDiameter()) + " x "+ m_ValueFormat.format(m_Implant.getCatalogLength());
		}
		return out;
	}
	
	/**
	 * The flag is ignored here, so isGenerated keeps returning false for this class.
	 */
	public void setGenerated(boolean b) {
		
	}
	
	/**
	 * We would prefer to clear only these Implant2D objects which have extension
	 * otherwise we have to create/draw always from sratch for large archs of implants
	 */
	protected void emptyExtensionCache() {
		// Removing only the extension shapes leaves every cached outline in place; the next
		// projection sees hasExtensionShape false and rebuilds just that stage.
		Iterator<HashMap<String, Implant2D>> planesIter = m_2DCaches.values().iterator();
		// outer loop for plane/module
		while (planesIter.hasNext()) {
			Iterator<Implant2D> iter = planesIter.next().values().iterator();
			while (iter.hasNext()) {
				Implant2D impl = iter.next();
				impl.removeExtensionShape();
			}
		}
		return;
	}
	
	/**
	 * Drops only the implant safety shapes in every module so that a changed margin is redrawn on
	 * the next projection call.
	 */
	protected void emptyImplantSafetyAreaCache() {
		Iterator<HashMap<String, Implant2D>> planesIter = m_2DCaches.values().iterator();
		// outer loop for plane/module
		while (planesIter.hasNext()) {
			Iterator<Implant2D> iter = planesIter.next().values().iterator();
			while (iter.hasNext()) {
				Implant2D impl = iter.next();
				impl.removeImplantSafetyShape();
			}
		}
	}
	
	/**
	 * Drops only the nerve safety shapes in every module, after which the next projection rebuilds
	 * them from the current nerve margin.
	 */
	protected void emptyNerveSafetyAreaCache() {
		Iterator<HashMap<String, Implant2D>> planesIter = m_2DCaches.values().iterator();
		// outer loop for plane/module
		while (planesIter.hasNext()) {
			Iterator<Implant2D> iter = planesIter.next().values().iterator();
			while (iter.hasNext()) {
				Implant2D impl = iter.next();
				impl.removeNerveSafetyShape();
			}
		}
		return;
	}
	
	/**
	 * Pushes colour to every cached projection; show flags and collision state go only to
	 * implants, matching how new projections are set up. The geometry stays as it is.
	 */
	protected void update2DCache() {
		Iterator<HashMap<String, Implant2D>> planesIter = m_2DCaches.values().iterator();
		// outer loop for plane/module
		while (planesIter.hasNext()) {
			Iterator<Implant2D> iter = planesIter.next().values().iterator();
			while (iter.hasNext()) {
				Implant2D impl = iter.next();
				impl.setColor(m_Color);
				
				if (!m_IsCrown) {
					impl.showExtension(m_ShowExtension);
					impl.showImplantSafetyArea(m_ShowSafetyArea);
					impl.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
				}
			}
		}
		return;
	}
	
	/**
	 * The flag is applied only to projections already cached and is not stored, so projections
	 * built later keep the Implant2D default.
	 */
	protected void showNerveSafetyArea(boolean show) {
		Iterator<HashMap<String, Implant2D>> planesIter = m_2DCaches.values().iterator();
		// outer loop for plane/module
		while (planesIter.hasNext()) {
			Iterator<Implant2D> iter = planesIter.next().values().iterator();
			while (iter.hasNext()) {
				Implant2D impl = iter.next();
				if (!m_IsCrown) {
					impl.showNerveSafetyArea(show);
				}
			}
		}
	}

	/**
	 * Only entries that combine an implant and an abutment are recoloured; plain implant entries
	 * are left unchanged.
	 */
	protected void updateAbutmentCacheColors(Color c) {
		Iterator<HashMap<String, Implant2D>> planesIter = m_2DCaches.values().iterator();
		// outer loop for plane/module
		while (planesIter.hasNext()) {
			Iterator<Implant2D> iter = planesIter.next().values().iterator();
			while (iter.hasNext()) {
				Implant2D impl = iter.next();
				if (impl.hasAbutment()) {
					((ImplantAbutment2D)impl).setAbutmentColor(c);
				}
			}
		}
		return;
	}
}
