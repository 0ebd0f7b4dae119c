/*
 * Tracks how a voxel cube is oriented for slice viewing: three base vectors and a center held in
 * the inner Orientation, plus a cross position. A RotationMatrix is rebuilt from these after each
 * change. Most mutators on CubeOrientation change their own Orientation first. When the linked
 * flag is true, a linked CubeOrientation is set and attachment is on, they repeat the call on it
 * with linked=false, so forwarding stops after one hop. The DIR_X/DIR_Y/DIR_Z tokens choose the
 * slice normal, and its width and height axes follow as X→(Y,Z), Y→(X,Z), Z→(X,Y). Plane,
 * transform, label and view methods all derive their results from that mapping and the stored
 * vectors.
 */
package torrotor.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.RotationMatrix;
import torrotor.module.Constant3D;
import torrotor.panoramic.SliceController;
import torrotor.res.ResImg3D;

import sellemex.types.CView3d;
import sellemex.typesg.View3d;

public class CubeOrientation {
    
    /**
     * Formats with six decimals and always uses '.' as the decimal separator, whatever the default
     * locale, because the constructor supplies explicit symbols.
     */
    protected DecimalFormat m_SixDigitFormat;

    /**
     * Direction tokens are compared by identity (==) everywhere, so only these three exact objects
     * are accepted; any other object makes the direction switches throw IllegalArgumentException.
     */
    public static final Object DIR_X = new Object();
    public static final Object DIR_Y = new Object();
    public static final Object DIR_Z = new Object();

    /**
     * Each primary colour has a SECONDARY_ counterpart that getSecondaryColor and getPrimaryColor
     * map to and from; the secondary ones differ by having an alpha below 255.
     */
    public static Color AXIAL = new Color(30, 30, 255);
    public static Color SECONDARY_AXIAL = new Color(0, 0, 255, 160);
    public static Color PANORAMA = new Color(30, 255, 30);
    public static Color SECONDARY_PANORAMA = new Color(0, 255, 0, 140);
    public static Color SAGITTAL = new Color(255, 30, 30);
    public static Color SECONDARY_SAGITTAL = new Color(255, 0, 0, 140);
    public static Color TERTIARY_SAGITTAL = new Color(255, 0, 0, 100);
    public static Color PANORAMA_CONTOUR = new Color(255, 255, 30);
    public static Color PANORAMA_CONTOUR_TR = new Color(255, 255, 0, 140);
    public static Color IMPLANT_CENTRIC_COLOR = new Color(0, 204, 255);
    public static Color TANGENT_COLOR = new Color(255, 0, 255);
    
    /**
     * Listeners notified, in insertion order and with this cube's id, by cubeExplored, cubeTurned
     * and dataTurned.
     */
    protected ArrayList<SliceController> m_SliceControllers = new ArrayList<SliceController>();
    /**
     * Public and mutable; Orientation.resetView moves it to the cube center, and rotation in cross
     * mode uses it as the pivot.
     */
    public Vector3d m_CrossPosition = new Vector3d(0, 0, 0);

    protected VoxelCube m_VoxelCube;
    private Orientation m_Orientation;
    /**
     * Set true by cubeExplored and dataTurned, false by cubeTurned; read through inExploredState.
     */
    protected boolean m_Explored = false;
    protected int m_CubeId = 0;
    /**
     * When true, Orientation.rotate also swings m_Center around the rotated cross position instead
     * of only turning the base vectors.
     */
    protected boolean m_RotateAroundCrossMode = false;
    protected CubeOrientation m_LinkedCubeOrientation = null;
    /**
     * Gates all forwarding to m_LinkedCubeOrientation; while false, the linked cube keeps its own
     * orientation except in setView, which then restores it from a sub view.
     */
    protected boolean m_LinkedOrientationAttached = true;
    
    protected int m_SliceOffset = 0;
	/**
	 * Two-decimal pattern built without explicit symbols, so the decimal separator follows the
	 * default locale, unlike m_SixDigitFormat; for example 1.5 prints as "1.50".
	 */
	protected static DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
    
    
    /**
     * The Orientation starts with identity base vectors and its center at the origin, not the cube
     * center; resetView must run to center it on the cube.
     */
    public CubeOrientation(VoxelCube cube, int cubeId) {
        m_VoxelCube = cube;
        m_CubeId = cubeId;
        m_Orientation = new Orientation();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        m_SixDigitFormat = new DecimalFormat("0.000000", dfs); 
    }

    public void setLinkedCubeOrientation(CubeOrientation orientation) {
        m_LinkedCubeOrientation = orientation;
    }
    
    public boolean hasLinkedOrientation() {
        if (m_LinkedCubeOrientation == null) 
            return false;
        else
            return true;
    }

    /**
     * Re-attaching makes the linked cube copy this cube's bases and center at once, so both start
     * in step before later calls are forwarded; detaching changes nothing but the flag.
     */
    public void setLinkedCubeOrientationAttached(boolean mode) {
        m_LinkedOrientationAttached = mode;
        if ((mode == true) && (m_LinkedCubeOrientation != null)) m_LinkedCubeOrientation.setOrientation(this, false);
    }

    public void setRotationAroundCross(boolean mode) {
        m_RotateAroundCrossMode = mode;
    }

    public boolean isRotationAroundCross() {
        return m_RotateAroundCrossMode;
    }    
    
    
    /**
     * No duplicate check: a controller added twice is notified twice per event.
     */
    public void addSliceController(SliceController sc) {
        m_SliceControllers.add(sc);
    }

    /**
     * Notifies every controller first, then marks this cube explored, then forwards once with
     * linked=false so the linked cube does not call back.
     */
    public void cubeExplored(boolean linked) {
        for (int i = 0; i < m_SliceControllers.size(); i++) m_SliceControllers.get(i).cubeExplored(m_CubeId);
        m_Explored = true;
        
        if ((m_LinkedOrientationAttached == true) && (linked) && (m_LinkedCubeOrientation != null)) {
            m_LinkedCubeOrientation.cubeExplored(false);
        }        
    }

    /**
     * Same ordering as cubeExplored, but clears the explored flag on both cubes.
     */
    public void cubeTurned(boolean linked) {
        for (int i = 0; i < m_SliceControllers.size(); i++) m_SliceControllers.get(i).cubeTurned(m_CubeId);
        m_Explored = false;        
        
        if ((m_LinkedOrientationAttached == true) && (linked) && (m_LinkedCubeOrientation != null)) {
            m_LinkedCubeOrientation.cubeTurned(false);
        }
    }

    /**
     * Unlike cubeExplored, this never forwards to the linked cube and leaves its explored state
     * untouched.
     */
    public void dataTurned() {
        for (int i = 0; i < m_SliceControllers.size(); i++) m_SliceControllers.get(i).dataTurned(m_CubeId);
        m_Explored = true;
    }

    public boolean inExploredState() {
        return m_Explored;
    }
           
    /**
     * Resets bases, center and the cross position of this cube, and of the attached linked cube
     * when linked is true.
     */
    public void resetView(boolean linked) {        
        m_Orientation.resetView();
        
        if ((linked) && (m_LinkedCubeOrientation != null) && m_LinkedOrientationAttached) {            
            m_LinkedCubeOrientation.resetView(false);            
        }        
    }

    /**
     * Returns the live vector, so changes made by the caller move the cross directly.
     */
    public Vector3d getCrossPosition() {
        return m_CrossPosition;
    }

    /**
     * Changes only this cube's cross; cross coordinates are never forwarded to the linked cube.
     */
    public void setCrossX(double x) {
        m_CrossPosition.x = x;
    }

    public void setCrossY(double y) {
        m_CrossPosition.y = y;
    }

    public void setCrossZ(double z) {
        m_CrossPosition.z = z;
    }

    /**
     * Returns the cross coordinate along the slice's width axis, matching getWidthDir: DIR_X gives
     * y, DIR_Y and DIR_Z give x.
     */
    public double getCrossPntX(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return m_CrossPosition.y;
        else if (dir == CubeOrientation.DIR_Y)
            return m_CrossPosition.x;
        else if (dir == CubeOrientation.DIR_Z)
            return m_CrossPosition.x;
        else
            throw new IllegalArgumentException();
    }

    /**
     * Returns the cross coordinate along the slice's height axis, matching getHeightDir: DIR_X and
     * DIR_Y give z, DIR_Z gives y.
     */
    public double getCrossPntY(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return m_CrossPosition.z;
        else if (dir == CubeOrientation.DIR_Y)
            return m_CrossPosition.z;
        else if (dir == CubeOrientation.DIR_Z)
            return m_CrossPosition.y;
        else
            throw new IllegalArgumentException();
    }    
    
    /**
     * Returns true when either cube's center actually moved. The linked call sits on the left of
     * || so short-circuiting cannot skip it once this cube has changed.
     */
    public boolean resetViewCenter(boolean linked) {                   
        boolean changed = m_Orientation.resetViewCenter();
                
        if ((linked) && (m_LinkedCubeOrientation != null) && m_LinkedOrientationAttached) {
            // The linked cube is always reset, and its result is combined with this cube's.
            changed = m_LinkedCubeOrientation.resetViewCenter(false) || changed;            
        }
        
        return changed;
    }
    
    public Vector3d getCenter() {
        return m_Orientation.getCenter();
    }
    
    /**
     * The direction is ignored; all three slice directions share one center.
     */
    public Vector3d getCenter(Object dir) {    	
        return m_Orientation.getCenter();
    }
    
    /**
     * Uses the raw cube sizes with floating division, ignoring any translation; a 512×512×401 cube
     * gives (256, 256, 200.5).
     */
    public Point3d getUntranslatedCenter()
    {
    	double sizeX = m_VoxelCube.getSizeX();
        double sizeY = m_VoxelCube.getSizeY();
        double sizeZ = m_VoxelCube.getSizeZ();
        
        return new Point3d(sizeX/2.0, sizeY/2.0, sizeZ/2.0);
    }

    /**
     * Returns the stored base vector itself, not a copy; mutating it alters the orientation
     * without rebuilding the rotation matrix.
     */
    public Vector3d getBaseVec(Object dir) {
        return m_Orientation.getBaseVec(dir);
    }
           
    /**
     * The string is ignored; every direction shares the single inner Orientation.
     */
    public Orientation getOrientation(String dir) {
        return m_Orientation;
    }

    public CubeOrientation getLinkedOrientation() {
        return m_LinkedCubeOrientation;
    }
    
    /**
     * Returns a new axis-aligned vector each call, unaffected by any rotation.
     */
    public Vector3d getUnrotatedBaseVec(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return new Vector3d(1, 0, 0);
        else if (dir == CubeOrientation.DIR_Y)
            return new Vector3d(0, 1, 0);
        else if (dir == CubeOrientation.DIR_Z)
            return new Vector3d(0, 0, 1);
        else
            throw new IllegalArgumentException();
    }

    /**
     * Size in voxels of the cube along the given axis; an unknown token throws.
     */
    public int getSize(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return m_VoxelCube.getSizeX();
        else if (dir == CubeOrientation.DIR_Y)
            return m_VoxelCube.getSizeY();
        else if (dir == CubeOrientation.DIR_Z)
            return m_VoxelCube.getSizeZ();
        else
            throw new IllegalArgumentException();
    }
    
    public int getSliceOffset()
    {
    	return m_SliceOffset;
    }

    /**
     * Gives the axis that spans a slice's horizontal extent; together with getHeightDir it fixes
     * the in-plane axes used by the plane, size and label methods.
     */
    public Object getWidthDir(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return CubeOrientation.DIR_Y;
        else if (dir == CubeOrientation.DIR_Y)
            return CubeOrientation.DIR_X;
        else if (dir == CubeOrientation.DIR_Z)
            return CubeOrientation.DIR_X;
        else
            throw new IllegalArgumentException();
    }

    /**
     * Gives the axis that spans a slice's vertical extent, the second member of the pair chosen by
     * getWidthDir.
     */
    public Object getHeightDir(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return CubeOrientation.DIR_Z;
        else if (dir == CubeOrientation.DIR_Y)
            return CubeOrientation.DIR_Z;
        else if (dir == CubeOrientation.DIR_Z)
            return CubeOrientation.DIR_Y;
        else
            throw new IllegalArgumentException();
    }

    /**
     * Equals getSize(getWidthDir(dir)); for DIR_X on a 512×400×300 cube this is 400.
     */
    public int getWidth(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return m_VoxelCube.getSizeY();
        else if (dir == CubeOrientation.DIR_Y)
            return m_VoxelCube.getSizeX();
        else if (dir == CubeOrientation.DIR_Z)
            return m_VoxelCube.getSizeX();
        else
            throw new IllegalArgumentException();
    }

    /**
     * Equals getSize(getHeightDir(dir)); for DIR_Z on a 512×400×300 cube this is 400.
     */
    public int getHeight(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return m_VoxelCube.getSizeZ();
        else if (dir == CubeOrientation.DIR_Y)
            return m_VoxelCube.getSizeZ();
        else if (dir == CubeOrientation.DIR_Z)
            return m_VoxelCube.getSizeY();
        else
            throw new IllegalArgumentException();
    }

    /**
     * Returns the rotated base vector that lies along the slice's width axis, the live object from
     * the Orientation.
     */
    public Vector3d getWidthVec(Object dir) {
        return m_Orientation.getWidthVec(dir);
    }

    /**
     * Unrotated counterpart of getWidthVec, returned as a new Vec3 rather than a Vector3d.
     */
    public Vec3 getUnrotatedWidthVec(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return new Vec3(0, 1, 0);
        else if (dir == CubeOrientation.DIR_Y)
            return new Vec3(1, 0, 0);
        else if (dir == CubeOrientation.DIR_Z)
            return new Vec3(1, 0, 0);
        else
            throw new IllegalArgumentException();
    }

    /**
     * Returns the rotated base vector that lies along the slice's height axis, the live object
     * from the Orientation.
     */
    public Vector3d getHeightVec(Object dir) {
        return m_Orientation.getHeightVec(dir);
    }

    /**
     * Unrotated counterpart of getHeightVec, returned as a new Vec3.
     */
    public Vec3 getUnrotatedHeightVec(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return new Vec3(0, 0, 1);
        else if (dir == CubeOrientation.DIR_Y)
            return new Vec3(0, 0, 1);
        else if (dir == CubeOrientation.DIR_Z)
            return new Vec3(0, 1, 0);
        else
            throw new IllegalArgumentException();
    }

    /**
     * Rotates about this cube's own base vector for dir; the linked cube rotates about its own
     * base vector for the same dir, which coincides only while both are in step.
     */
    public void rotate(Object dir, double angle, boolean linked) {                
        m_Orientation.rotate(dir, angle);        
        
        if ((m_LinkedCubeOrientation != null) && (m_LinkedOrientationAttached) && (linked)) { 
            m_LinkedCubeOrientation.rotate(dir, angle, false);
        }                
    }

    /**
     * The linked cube moves its center by the same x and y along its own width and height base
     * vectors.
     */
    public void translate(Object dir, double x, double y, boolean linked) {                      
        m_Orientation.translate(dir, x, y);
        
        if ((m_LinkedCubeOrientation != null) && (m_LinkedOrientationAttached) && (linked)) { 
            m_LinkedCubeOrientation.translate(dir, x, y, false);
        }
    }

    /**
     * Unlike the dir overload, the axis is given explicitly, so both cubes turn about the same
     * world axis.
     */
    public void rotate(Vec3 axis, double angle, boolean linked) {                        
        m_Orientation.rotate(axis, angle); 
        
        if ((linked) && (m_LinkedCubeOrientation != null) && (m_LinkedOrientationAttached)) { 
            m_LinkedCubeOrientation.rotate(axis, angle, false);
        }                
    }
    
    /**
     * Both cubes shift by the same amounts along the supplied axes rather than along their own
     * bases.
     */
    public void translate(Vec3 axis0, Vec3 axis1, double x, double y, boolean linked) {                              
        m_Orientation.translate(axis0, axis1, x, y);
        
        if ((m_LinkedCubeOrientation != null) && (m_LinkedOrientationAttached) && (linked)) { 
            m_LinkedCubeOrientation.translate(axis0, axis1, x, y, false);
        }
    }

    /**
     * When the matrix reports no rotation, the input object itself is returned unchanged.
     */
    public Point3d rotatePoint(Point3d point) {
        if (m_Orientation.rotationSet())
            return m_Orientation.getRotationMatrix().rotatePoint(point);
        else
            return point;
    }

    /**
     * The Orientation stores the given vectors themselves, and the forwarded call passes the same
     * objects, so both cubes end up holding the same Vector3d instances.
     */
    public void setRotation(Vector3d dx, Vector3d dy, Vector3d dz, boolean linked) {        
        m_Orientation.setRotation(dx, dy, dz);        
        
        if ((linked) && (m_LinkedCubeOrientation != null) && (m_LinkedOrientationAttached)) { 
            m_LinkedCubeOrientation.setRotation(dx, dy, dz, false);
        }        
    }

    /**
     * As with setRotation, the same dp object becomes the center of this cube and of the linked
     * cube.
     */
    public void setTranslation(Vector3d dp, boolean linked) {
        m_Orientation.setTranslation(dp);

        if ((linked) && (m_LinkedCubeOrientation != null) && (m_LinkedOrientationAttached)) {
            m_LinkedCubeOrientation.setTranslation(dp, false);
        }
    }

    /**
     * Copies bases and center from ori; when forwarded, the linked cube copies from ori too, not
     * from this cube.
     */
    public void setOrientation(CubeOrientation ori, boolean linked) {
        m_Orientation.setOrientation(ori);
        
        if ((linked) && (m_LinkedCubeOrientation != null) && (m_LinkedOrientationAttached)) {
            m_LinkedCubeOrientation.setOrientation(ori, false);
        }
    }

    /**
     * Always returns true, even when the inner call reports that nothing changed.
     */
    public boolean setOrientation(Vector3d bx, Vector3d by, Vector3d bz, Vector3d center, boolean linked) {
        m_Orientation.setOrientation(bx, by, bz, center);
        
        if ((linked) && (m_LinkedCubeOrientation != null) && (m_LinkedOrientationAttached)) {
            m_LinkedCubeOrientation.setOrientation(bx, by, bz, center, false);
        }
        return true;
    }

    public RotationMatrix getRotationMatrix() {
        return m_Orientation.getRotationMatrix();
    }
    
    /**
     * The direction is ignored; one matrix serves all directions.
     */
    public RotationMatrix getRotationMatrix(Object dir) {
    	return m_Orientation.getRotationMatrix();
    }
    
    /**
     * The string is ignored as well; every overload returns the same matrix.
     */
    public RotationMatrix getRotationMatrix(String dir) {
    	return m_Orientation.getRotationMatrix();
    }

    /**
     * Delegates to the current RotationMatrix.
     */
    public boolean rotationSet() {
        return m_Orientation.rotationSet();
    }
    
    /**
     * Delegates to the current RotationMatrix.
     */
    public boolean onlyTranslated()
    {
    	return m_Orientation.onlyTranslated();
    }

    /**
     * Base vectors as columns with no translation.
     */
    public Matrix4d getRotationInWorldTfx4x4() { 
    	return m_Orientation.getRotationInWorldTfx4x4();
    }
    
    /**
     * Finds the slice's lowest corner as center − ½width·w − ½height·h − ½depth·d, then steps
     * offset voxels along d. Example: DIR_Z, identity bases, 400×400×200 cube centered at
     * (200,200,100), offset 7 gives corner (0,0,7). The corner is passed to the four-argument
     * overload with depth as z_max.
     */
    public Matrix4d getPlaneInWorldTfx(Object dir, int offset) {
    	Vector3d _w = getWidthVec(dir);
    	Vector3d _h = getHeightVec(dir);
        Vector3d _d = getBaseVec(dir);
        Vec3 w = new Vec3(_w.x, _w.y, _w.z);
        Vec3 h = new Vec3(_h.x, _h.y, _h.z);
        Vec3 d = new Vec3(_d.x, _d.y, _d.z);
        
        int width = getSize(getWidthDir(dir));
        int height = getSize(getHeightDir(dir));
        int depth = getSize(dir);
        
        Vec3 plane_corner = new Vec3(getCenter(dir)).add(w.scale(-0.5 * width)).add(h.scale(-0.5 * height)).add(d.scale(-0.5 * depth));
        plane_corner = plane_corner.add(d.scale(offset));
        
        return getPlaneInWorldTfx(plane_corner, w, h, depth);
    }
    
    /**
     * Same computation after mapping the module name to a direction; an unrecognised module throws
     * UnsupportedOperationException from moduleToDir.
     */
    public Matrix4d getPlaneInWorldTfx(String dir, int offset) {
    	Object dirObj = moduleToDir(dir);
    	Vector3d _w = getWidthVec(dirObj);
    	Vector3d _h = getHeightVec(dirObj);
        Vector3d _d = getBaseVec(dirObj);
        Vec3 w = new Vec3(_w.x, _w.y, _w.z);
        Vec3 h = new Vec3(_h.x, _h.y, _h.z);
        Vec3 d = new Vec3(_d.x, _d.y, _d.z);
        
        int width = getSize(getWidthDir(dirObj));
        int height = getSize(getHeightDir(dirObj));
        int depth = getSize(dirObj);
        
        Vec3 plane_corner = new Vec3(getCenter(dirObj)).add(w.scale(-0.5 * width)).add(h.scale(-0.5 * height)).add(d.scale(-0.5 * depth));
        plane_corner = plane_corner.add(d.scale(offset));
        
        return getPlaneInWorldTfx(plane_corner, w, h, depth);
    }
    
    /**
     * Axial maps to DIR_Z, sagittal to DIR_X and coronal to DIR_Y; checks run in that order, so
     * the first predicate that matches wins.
     */
    public static Object moduleToDir(String module) {
    	if (Constant3D.axialModule(module))
    		return CubeOrientation.DIR_Z;
    	else if (Constant3D.sagittalModule(module))
    		return CubeOrientation.DIR_X;
    	else if (Constant3D.coronalModule(module))
    		return CubeOrientation.DIR_Y;
    	else
    		throw new UnsupportedOperationException("dir for module " + module + " not supported!");
    }
    
    /**
     * Builds a 4×4 transform whose columns are u and v with their z components negated, and their
     * cross product x × y as the third axis. The translation has its z mirrored as z_max −
     * origin.z − 1. Example: u=(1,0,0), v=(0,0,1) gives columns (1,0,0), (0,0,−1) and (0,1,0).
     * With z_max 200 and origin z 7, m23 is 192.
     */
    public Matrix4d getPlaneInWorldTfx(Vec3 origin, Vec3 u, Vec3 v, int z_max)
    {
        Vector3d x = new Vector3d();
        x.x = u.x;
        x.y = u.y;
        x.z = -u.z;
        Vector3d y = new Vector3d();
        y.x = v.x;
        y.y = v.y;
        y.z = -v.z;
        Vector3d z = new Vector3d();
        z.cross(x, y);
    	
        Matrix4d tfx = new Matrix4d();
        tfx.setIdentity(); 
        tfx.m00 = x.x; tfx.m10 = x.y; tfx.m20 = x.z;
        tfx.m01 = y.x; tfx.m11 = y.y; tfx.m21 = y.z;
        tfx.m02 = z.x; tfx.m12 = z.y; tfx.m22 = z.z;
        tfx.m03 = origin.x; tfx.m13 = origin.y; tfx.m23 = ((double )z_max) - origin.z - 1;
        return tfx;
    }   
    
    /**
     * Uses box[0] as origin and the unit directions toward box[1] and box[3]; box[2] is not read,
     * and the array needs at least four points. Unlike the plane overload, the third axis is y × x
     * and the z mirror is sizeZ − o.z with no −1. Example: (10,20,30), (20,20,30), (10,40,30) give
     * axes (1,0,0), (0,1,0) and (0,0,−1), and translation (10, 20, sizeZ − 30).
     */
    public Matrix4d getBoxInWorldTf(Point3d[] box)
    {    	
    	Point3d p0 = box[0];
    	Vec3 o = new Vec3(p0.x, p0.y, p0.z);
    	Point3d p1 = box[1];    	    	
    	Vec3 x = (new Vec3(p1.x, p1.y, p1.z)).sub(o);
    	x = x.scale(1.0 / x.len());    	
    	Point3d p3 = box[3];    	    	
    	Vec3 y = (new Vec3(p3.x, p3.y, p3.z)).sub(o);
    	y = y.scale(1.0 / y.len());
    	
    	Vector3d x_ = new Vector3d();
        x_.x = x.x;
        x_.y = x.y;
        x_.z = -x.z;
        Vector3d y_ = new Vector3d();
        y_.x = y.x;
        y_.y = y.y;
        y_.z = -y.z;        
        Vector3d z_ = new Vector3d();
        z_.cross(y_, x_);
    	
        Matrix4d tfx = new Matrix4d();
        tfx.setIdentity(); 
        tfx.m00 = x_.x; tfx.m10 = x_.y; tfx.m20 = x_.z;
        tfx.m01 = y_.x; tfx.m11 = y_.y; tfx.m21 = y_.z;
        tfx.m02 = z_.x; tfx.m12 = z_.y; tfx.m22 = z_.z;
        tfx.m03 = o.x; tfx.m13 = o.y; tfx.m23 = m_VoxelCube.getSizeZ() - o.z;
        return tfx;
    }
    
    /**
     * Result is T·R·rotX(90°)·rotY(roll)·S, so a model point is scaled first, then rolled about
     * its local Y axis. rotX(90°) then carries local Y onto +Z, and R aims +Z from translation
     * toward target. The roll therefore spins about the aiming axis. scale needs three entries and
     * is read as x, z, y in that order. target must differ from translation, or the direction has
     * no length.
     */
    public Matrix4d getImplantInWorldTfx(Point3d translation, Point3d target, double roll, double[] scale)
    {    	
    	Vector3f to = new Vector3f(0.0f, 0.0f, 1.0f);    	
    	
    	// translation
    	Transform3D t3dTfx = new Transform3D(); // identity	    	
    	// Setting the translation first is safe because setRotation below replaces only the
    	// rotational part and keeps it.
    	t3dTfx.setTranslation(new Vector3f((float)translation.x, (float)translation.y, (float)translation.z));
    	
    	// rotation
    	Vector3f from = new Vector3f((float)(target.x - translation.x), (float)(target.y - translation.y), (float)(target.z - translation.z));
    	from.normalize();    	
    	// Angle in radians, 0 to π, between the desired direction and +Z.
    	float angle = from.angle(to);    	    	
    	Vector3f rot_axis = new Vector3f();
    	// Rotating +Z by that angle about to × from carries it onto from; for from = (1,0,0) the
    	// axis is (0,1,0) and the angle π/2.
    	rot_axis.cross(to, from);    	
    	if (rot_axis.length() < 1e-6)
    		// to and from are parallel, rot_axis zero length
    		rot_axis.x = -1.0f;
    	// In the parallel fallback the angle is either 0 (no turn) or π, a half turn about −X that
    	// points +Z downward.
    	t3dTfx.setRotation(new AxisAngle4f(rot_axis.x, rot_axis.y, rot_axis.z, angle));
    	
    	// roll, about target axis
    	Matrix4d tfx = new Matrix4d();
    	t3dTfx.get(tfx);    	
    	Matrix4d roll_tfx = new Matrix4d();
    	roll_tfx.rotX(Math.PI / 2.0);    	
    	tfx.mul(tfx, roll_tfx);
    	
    	Matrix4d roll_tfx2 = new Matrix4d();
    	roll_tfx2.rotY(roll);    	    	
    	tfx.mul(tfx, roll_tfx2);
    	
    	// scaling    	    	
    	double xs = scale[0], zs = scale[1], ys = scale[2];
    	
    	Matrix4d scaleTfx = new Matrix4d();
    	scaleTfx.m00 = xs;
    	scaleTfx.m11 = ys;
    	scaleTfx.m22 = zs;
    	scaleTfx.m33 = 1;
    	tfx.mul(tfx, scaleTfx);
    	
    	return tfx;
    }
    
    /**
     * Same aiming as getImplantInWorldTfx but without the 90° X turn and without scaling, giving
     * T·R·rotZ(roll). The roll here is about local Z, the axis that R aims at the target.
     */
    public Matrix4d getImplantInWorldTfx2(Point3d translation, Point3d target, double roll, double[] scale)
    {    	
    	Vector3f to = new Vector3f(0.0f, 0.0f, 1.0f);    	
    	
    	// translation
    	Transform3D t3dTfx = new Transform3D(); // identity	    	
    	t3dTfx.setTranslation(new Vector3f((float)translation.x, (float)translation.y, (float)translation.z));
    	
    	// rotation
    	Vector3f from = new Vector3f((float)(target.x - translation.x), (float)(target.y - translation.y), (float)(target.z - translation.z));
    	from.normalize();    	
    	float angle = from.angle(to);    	    	
    	Vector3f rot_axis = new Vector3f();
    	rot_axis.cross(to, from);    	
    	if (rot_axis.length() < 1e-6)
    		// to and from are parallel, rot_axis zero length
    		rot_axis.x = -1.0f;
    	t3dTfx.setRotation(new AxisAngle4f(rot_axis.x, rot_axis.y, rot_axis.z, angle));
    	
    	// roll, about target axis
    	Matrix4d tfx = new Matrix4d();
    	t3dTfx.get(tfx);     	    
    	Matrix4d roll_tfx2 = new Matrix4d();
    	roll_tfx2.rotZ(roll);    	    	
    	tfx.mul(tfx, roll_tfx2);
    	
    	return tfx;
    }
    
    /**
     * Scaling by positive ranges leaves the angles unchanged, so only the sign of each range
     * matters here. labels[0] and [2] come from the height vector and labels[1] and [3] from the
     * width vector. Example: DIR_Z with identity bases gives "A","L","P","R". When a vector is
     * more than 45° from all four in-plane directions, for instance along Z, its two entries stay
     * null.
     */
    public String[] getLabels(Object dir, int row_range, int col_range) {
        // Angles at or below 45 degrees count as facing a side.
        double angle45 = Math.PI / 4; // 45 degrees in radians
        String[] labels = new String[4];

        Vector3d _vx = getWidthVec(dir);
        Vector3d _vy = getHeightVec(dir);
        Vec3 vx = new Vec3(_vx.x, _vx.y, _vx.z).scale(row_range);
        Vec3 vy = new Vec3(_vy.x, _vy.y, _vy.z).scale(col_range);
        
        // Branches are tried in a fixed order, so at exactly 45° between two sides the earlier
        // branch wins.
        if (getAnteriorAngle(vy) <= angle45) { // look at anterior side
            labels[0] = "P";
            labels[2] = "A";
        } else if (getPosteriorAngle(vy) <= angle45) { // look at posterior side
            labels[0] = "A";
            labels[2] = "P";
        } else if (getLeftAngle(vy) <= angle45) { // look at left side 
            labels[0] = "R";
            labels[2] = "L";
        } else if (getRightAngle(vy) <= angle45) { // look at right side            
            labels[0] = "L";
            labels[2] = "R";
        }        
        
        if (getAnteriorAngle(vx) <= angle45) { // look at anterior side
            labels[1] = "A";
            labels[3] = "P";
        } else if (getPosteriorAngle(vx) <= angle45) { // look at posterior side
            labels[1] = "P";
            labels[3] = "A";
        } else if (getLeftAngle(vx) <= angle45) { // look at left side 
            labels[1] = "L";
            labels[3] = "R";
        } else if (getRightAngle(vx) <= angle45) { // look at right side            
            labels[1] = "R";
            labels[3] = "L";
        }
        
        return labels;
    }
    
    /**
     * Same decision as the three-argument overload, using the vectors exactly as given.
     */
    public String[] getLabels(Vec3 vx, Vec3 vy) {
        double angle45 = Math.PI / 4; // 45 degrees in radians
        String[] labels = new String[4];
        
        if (getAnteriorAngle(vy) <= angle45) { // look at anterior side
            labels[0] = "P";
            labels[2] = "A";
        } else if (getPosteriorAngle(vy) <= angle45) { // look at posterior side
            labels[0] = "A";
            labels[2] = "P";
        } else if (getLeftAngle(vy) <= angle45) { // look at left side 
            labels[0] = "R";
            labels[2] = "L";
        } else if (getRightAngle(vy) <= angle45) { // look at right side            
            labels[0] = "L";
            labels[2] = "R";
        }        
        
        if (getAnteriorAngle(vx) <= angle45) { // look at anterior side
            labels[1] = "A";
            labels[3] = "P";
        } else if (getPosteriorAngle(vx) <= angle45) { // look at posterior side
            labels[1] = "P";
            labels[3] = "A";
        } else if (getLeftAngle(vx) <= angle45) { // look at left side 
            labels[1] = "L";
            labels[3] = "R";
        } else if (getRightAngle(vx) <= angle45) { // look at right side            
            labels[1] = "R";
            labels[3] = "L";
        }
        
        return labels;
    }
    
    /**
     * Returns two labels for the side vx points toward, starting from anterior. A later side
     * replaces the choice when it is within 45° or closer than the best so far. Example:
     * vx=(0.9,0.1,0) has angles anterior ≈96°, posterior ≈84° (taken), left ≈6° (taken), right
     * ≈174°, so the result is "L","R". A vector along Z is 90° from all four and keeps "A","P".
     */
    public String[] getLabels(Vec3 vx) {
        String[] labels = new String[2];
        double angle45 = Math.PI / 4; // 45 degrees in radians
        double minimum = getAnteriorAngle(vx);
        labels[0] = "A";
        labels[1] = "P";
        
        double tmp = getPosteriorAngle(vx);
        if ((tmp <= angle45) || (minimum > tmp)) { // look at posterior side
            labels[0] = "P";
            labels[1] = "A";
            minimum = tmp;
        }  
        
        tmp = getLeftAngle(vx);
        if ((tmp <= angle45) || (minimum > tmp)) { // look at left side 
            labels[0] = "L";
            labels[1] = "R";
            minimum = tmp;
        } 
        
        // The last check need not update minimum because nothing compares against it afterwards.
        tmp = getRightAngle(vx);
        if ((tmp <= angle45) || (minimum > tmp)) { // look at right side            
            labels[0] = "R";
            labels[1] = "L";
        }
        
        return labels;
    }    
    
    /**
     * Anterior is −Y, posterior +Y, right −X and left +X in these four helpers.
     */
    public double getAnteriorAngle(Vec3 v) {
        return v.angle(new Vec3(0, -1, 0));
    }
    
    public double getPosteriorAngle(Vec3 v) {
        return v.angle(new Vec3(0, 1, 0));
    }
    
    public double getRightAngle(Vec3 v) {
        return v.angle(new Vec3(-1, 0, 0));
    }    
    
    public double getLeftAngle(Vec3 v) {
        return v.angle(new Vec3(1, 0, 0));
    }
    
    /**
     * Always false, so the crop offsets always come from the Orientation.
     */
    public boolean crossRotated() {
        return false;
    }

    public double getCropOffsetX(Object dir) {
        if (crossRotated() == false) {
            return m_Orientation.getCropOffsetX(dir);
        } else
            return 0;
    }

    public double getCropOffsetY(Object dir) {
        if (crossRotated() == false) {
            return m_Orientation.getCropOffsetY(dir);
        } else
            return 0;
    }
    
    public String toString() {
        return m_Orientation.toString();
    }
    
    /**
     * Only the three tokens are accepted; anything else throws.
     */
    public String dirToString(Object dir) {
        if (dir == CubeOrientation.DIR_X)
            return "DIR_X";
        else if (dir == CubeOrientation.DIR_Y)
            return "DIR_Y";
        else if (dir == CubeOrientation.DIR_Z)
            return "DIR_Z";
        else
            throw new IllegalArgumentException();
    }    

    /**
     * Color.equals compares all four RGBA components, so only exact matches map; TERTIARY_SAGITTAL
     * and any other colour come back unchanged.
     */
    public Color getSecondaryColor(Color org) {
        if (org.equals(CubeOrientation.AXIAL))
            return CubeOrientation.SECONDARY_AXIAL;
        if (org.equals(CubeOrientation.PANORAMA))
            return CubeOrientation.SECONDARY_PANORAMA;
        if (org.equals(CubeOrientation.SAGITTAL))
            return CubeOrientation.SECONDARY_SAGITTAL;
        return org;
    }

    /**
     * Inverse of getSecondaryColor; unmatched colours come back unchanged.
     */
    public Color getPrimaryColor(Color org) {
        if (org.equals(CubeOrientation.SECONDARY_AXIAL))
            return CubeOrientation.AXIAL;
        if (org.equals(CubeOrientation.SECONDARY_PANORAMA))
            return CubeOrientation.PANORAMA;
        if (org.equals(CubeOrientation.SECONDARY_SAGITTAL))
            return CubeOrientation.SAGITTAL;
        return org;
    }

    /**
     * Draws a black copy one pixel down and right, then the white text on top, for contrast. The
     * font is not changed, and the graphics colour is left white afterwards.
     */
    public static void paintScaleText(Graphics g, double scale, int x, int y) {
        String text =  ResImg3D.L_SCALE + " " + m_ValueFormat.format(scale); 
        Font f = g.getFont();
        g.setColor(Color.BLACK);
        g.drawString(text, x + 1, y + 1);
        g.setColor(Color.WHITE);
        g.drawString(text, x, y);
        g.setFont(f);
    }
    
    /**
     * Draws the HU value in bold 12 point with the same black shadow, then restores the caller's
     * font; the colour is left white.
     */
    public static void paintHUText(Graphics g, int hu, int x, int y) {
        String text = ResImg3D.L_HU + " " + hu;
        Font f = g.getFont();
        g.setFont(f.deriveFont(Font.BOLD, 12));
        g.setColor(Color.BLACK);
        g.drawString(text, x + 1, y + 1);
        g.setColor(Color.WHITE);
        g.drawString(text, x,y); 
        g.setFont(f);
    }
    
	/**
	 * Paints a 40%-opaque rounded box in the given colour behind the text, padded 2 px at each
	 * side and sized from the bold font. Shadowed white text goes on top. Font, colour and
	 * composite are all restored afterwards. g must be a Graphics2D or the casts throw
	 * ClassCastException.
	 */
	public static void paintOrdinalText(Graphics g, String text, int x, int y, Color color) {
		Color c = g.getColor();
		Font oldFont = g.getFont();
		g.setFont(oldFont.deriveFont(Font.BOLD));

		int height = g.getFont().getSize();
		int width = g.getFontMetrics().stringWidth(text);

		g.setColor(color);
		Composite oldComp = ((Graphics2D) g).getComposite();
		((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
		g.fillRoundRect(x - 2, y - height + 1, width + 4, height + 1, 8, 8);
		((Graphics2D)g).setComposite(oldComp);

		// Fonts larger than 12 point lift the text 2 px inside the box; smaller ones keep it on
		// the baseline.
		int manualCorrectionForParagwing = 0;
		if (height > 12) {
			manualCorrectionForParagwing = 2;
		}
		
		g.setColor(Color.BLACK);
		g.drawString(text, x + 1, y + 1 - manualCorrectionForParagwing);
		g.setColor(Color.WHITE);
		g.drawString(text, x, y - manualCorrectionForParagwing);
		g.setFont(oldFont);
		g.setColor(c);
	}
		
	/**
	 * The linked cube's view is attached only when its bases or center differ exactly from this
	 * one's. This does not depend on the attachment flag, so a linked cube in step with this one
	 * is not stored separately.
	 */
	public CView3d getView(AbstractUI activeUI) {
		CView3d dblView = m_Orientation.getView(activeUI);

		if ((m_LinkedCubeOrientation != null) && (!m_Orientation.hasSameOrientation(m_LinkedCubeOrientation.m_Orientation))) {
			CView3d linkedView = m_LinkedCubeOrientation.m_Orientation.getView(activeUI);
			// view type 13 marks the linked sub view
			linkedView.setViewType(13);
			linkedView.setViewName("");
			dblView.addSubView(linkedView);
		}

		return dblView;
	}
	
	/**
	 * Loads bases and center from the view's 3D data. When forwarding while detached, only the
	 * first sub view of type 13 is applied; if none exists, the linked cube keeps its current
	 * state. When attached, the linked cube receives the same main view.
	 */
	public void setView(CView3d view, boolean linked) {
		View3d view3d = view.getView3d();
		m_Orientation.setRotation(new Vector3d(view3d.getBaseXX(), view3d.getBaseXY(), view3d.getBaseXZ()),
				new Vector3d(view3d.getBaseYX(), view3d.getBaseYY(), view3d.getBaseYZ()), new Vector3d(view3d.getBaseZX(),
						view3d.getBaseZY(), view3d.getBaseZZ()));
		m_Orientation.setTranslation(new Vector3d(view3d.getCenterX(), view3d.getCenterY(), view3d.getCenterZ()));
		
		if ((m_LinkedCubeOrientation != null) && (linked)) {
			if (!m_LinkedOrientationAttached) {
				// search for linked view and set it.
				Iterator it = view.getSubViews().iterator();
				while (it.hasNext()) {
					CView3d subView = (CView3d)it.next();
					if (subView.getViewType() == 13) {
						m_LinkedCubeOrientation.setView(subView, false);
						break;
					}
				}
			} else {
				m_LinkedCubeOrientation.setView(view, false);
			}
		}
	}

	/**
	 * Applies the view to this cube only; nothing is forwarded.
	 */
	public void setView(CView3d view) {
		View3d view3d = view.getView3d();
		m_Orientation.setRotation(new Vector3d(view3d.getBaseXX(), view3d.getBaseXY(), view3d.getBaseXZ()),
				new Vector3d(view3d.getBaseYX(), view3d.getBaseYY(), view3d.getBaseYZ()), new Vector3d(view3d.getBaseZX(),
						view3d.getBaseZY(), view3d.getBaseZZ()));
		m_Orientation.setTranslation(new Vector3d(view3d.getCenterX(), view3d.getCenterY(), view3d.getCenterZ()));
	}
	
	public int[] getDimensions(String module) {
		return getDimensions(moduleToDir(module));
	}
	
	/**
	 * Returns {width, height, depth} for the slice direction; on a 512×400×300 cube DIR_Z gives
	 * {512,400,300} and DIR_X gives {400,300,512}.
	 */
	public int[] getDimensions(Object dir) {		
		int[] dims = new int[3];
		int row_range = getSize(getWidthDir(dir));
		int col_range = getSize(getHeightDir(dir));
		int slice_range = getSize(dir);
		
		dims[0] = row_range;
		dims[1] = col_range;
		dims[2] = slice_range;
		
		return dims;
	}
	
    public Vec3[] getPlane(String module, int offset) {
    	return getPlane(moduleToDir(module), offset);
    }
	
	/**
	 * Returns {corner, width vec, height vec, normal} using the same corner formula as
	 * getPlaneInWorldTfx. The vectors are the stored base vectors, copied into Vec3.
	 */
	public Vec3[] getPlane(Object dir, int offset) {
		Vec3[] plane = new Vec3[4];		 
		
        int row_range = getSize(getWidthDir(dir));
        int col_range = getSize(getHeightDir(dir));
        int slice_range = getSize(dir);
        
        Vector3d _vx = getWidthVec(dir);
        Vector3d _vy = getHeightVec(dir);
        Vector3d _vz = getBaseVec(dir);
        Vec3 vx = new Vec3(_vx.x, _vx.y, _vx.z);
        Vec3 vy = new Vec3(_vy.x, _vy.y, _vy.z);
        Vec3 vz = new Vec3(_vz.x, _vz.y, _vz.z);
        
        Vec3 plane_corner = new Vec3(getCenter(dir)).add(vx.scale(-0.5 * row_range)).add(vy.scale(-0.5 * col_range)).add(vz.scale(-0.5 * slice_range));      
        plane_corner = plane_corner.add(vz.scale(offset));
        
		plane[0] = plane_corner;
		plane[1] = vx;
		plane[2] = vy;
		plane[3] = vz;
				
		return plane;
	}
	                
    /**
     * Delegates to the Orientation, which builds the plane from three oblique points rather than a
     * slice direction.
     */
    public Vec3[] getPlane(Vec3[] oblique, int offset, double plane_thickness, boolean use_corbasis, boolean swap_xy) {
        return m_Orientation.getPlane(oblique, offset, plane_thickness, use_corbasis, swap_xy);
    }

    /**
     * Inner, non-static class that reads the outer cube's voxel sizes, cross position and
     * rotate-around-cross flag. Base vectors and center are public and can be replaced from
     * outside, which bypasses updateMatrix.
     */
    public class Orientation {
        /**
         * Replaced by a new object on every updateMatrix, so a reference obtained earlier from
         * getRotationMatrix does not follow later changes.
         */
        protected RotationMatrix m_RotMatrix;
        public Vector3d m_BaseX = new Vector3d(1, 0, 0);
        public Vector3d m_BaseY = new Vector3d(0, 1, 0);
        public Vector3d m_BaseZ = new Vector3d(0, 0, 1);
        public Vector3d m_Center = new Vector3d(0, 0, 0);

        public Orientation() {
                                               
            // Default matrix until the first change triggers updateMatrix.
            m_RotMatrix = new RotationMatrix(); 
        }

        /**
         * Creates fresh vectors, which ends any sharing set up by setRotation or
         * setOrientation(CubeOrientation). The center and the outer cross are then both moved to
         * the cube's geometric center.
         */
        public void resetView() {
            m_BaseX = new Vector3d(1, 0, 0);
            m_BaseY = new Vector3d(0, 1, 0);
            m_BaseZ = new Vector3d(0, 0, 1);
            m_Center = new Vector3d(0, 0, 0);
            
            if (m_VoxelCube != null) {
                double sizeX = m_VoxelCube.getSizeX();
                double sizeY = m_VoxelCube.getSizeY();
                double sizeZ = m_VoxelCube.getSizeZ();
                m_Center.set(sizeX / 2.0, sizeY / 2.0, sizeZ / 2.0);
                m_CrossPosition.set(sizeX / 2.0, sizeY / 2.0, sizeZ / 2.0);
            }            
            
            updateMatrix();
        }

        /**
         * Moves only the center back to the cube's middle, keeping the rotation. Vectors are
         * compared with exact equality, and the matrix is rebuilt only on a real change.
         */
        public boolean resetViewCenter() {
            boolean changed = false;
            if (m_VoxelCube != null) {
                double sizeX = m_VoxelCube.getSizeX();
                double sizeY = m_VoxelCube.getSizeY();
                double sizeZ = m_VoxelCube.getSizeZ();
                Vector3d center = new Vector3d(sizeX / 2.0, sizeY / 2.0, sizeZ / 2.0);
                if (m_Center.equals(center) == false) {
                    changed = true;
                    m_Center = center;
                    updateMatrix();
                }
            }
                        
            return changed;
        }

        public Vector3d getCenter() {
            return m_Center;
        }

        public Vector3d getBaseVec(Object dir) {
            if (dir == CubeOrientation.DIR_X)
                return m_BaseX;
            else if (dir == CubeOrientation.DIR_Y)
                return m_BaseY;
            else if (dir == CubeOrientation.DIR_Z)
                return m_BaseZ;
            else
                throw new IllegalArgumentException();
        }

        public Vector3d getWidthVec(Object dir) {
            if (dir == CubeOrientation.DIR_X)
                return m_BaseY;
            else if (dir == CubeOrientation.DIR_Y)
                return m_BaseX;
            else if (dir == CubeOrientation.DIR_Z)
                return m_BaseX;
            else
                throw new IllegalArgumentException();
        }

        public Vector3d getHeightVec(Object dir) {
            if (dir == CubeOrientation.DIR_X)
                return m_BaseZ;
            else if (dir == CubeOrientation.DIR_Y)
                return m_BaseZ;
            else if (dir == CubeOrientation.DIR_Z)
                return m_BaseY;
            else
                throw new IllegalArgumentException();
        }
        
        /**
         * Renormalises all bases, then turns them in place by angle radians about the chosen base
         * vector; that vector itself stays put.
         */
        public void rotate(Object dir, double angle) {            
            m_BaseX.normalize();
            m_BaseY.normalize();
            m_BaseZ.normalize();
            // The axis is a live base vector, but AxisAngle4d copies its components before the
            // bases are transformed below.
            Vector3d axis = getBaseVec(dir);
            AxisAngle4d angleAxis = new AxisAngle4d(axis.x, axis.y, axis.z, angle);           
            Matrix4d rotTfx = new Matrix4d();
            rotTfx.setIdentity();
            rotTfx.setRotation(angleAxis);                     
            Matrix3d rot = new Matrix3d();
            rotTfx.getRotationScale(rot);
            rot.transform(m_BaseX);
            rot.transform(m_BaseY);
            rot.transform(m_BaseZ);   
            
            // The pivot is the cross mapped through the matrix from before this rotation, because
            // updateMatrix has not yet run. The center then becomes R·(center − pivot) + pivot.
            // Example: pivot (100,100,100), center (150,100,100), 90° about Z gives (100,150,100).
            if (m_RotateAroundCrossMode == true) {
            	Point3d cross = new Point3d(m_CrossPosition);
            	Point3d rotCross = m_RotMatrix.rotatePnt(cross);            	
            	m_Center.sub(rotCross);            	
            	rot.transform(m_Center);
            	m_Center.add(rotCross);
            }
            
            updateMatrix();                      			
        }
        
        // rotates around a Vec3 defined normal
        public void rotate(Vec3 normal, double angle) {
            m_BaseX.normalize();
            m_BaseY.normalize();
            m_BaseZ.normalize();
            AxisAngle4d angleAxis = new AxisAngle4d(normal.x, normal.y, normal.z, angle);
            Matrix4d rotTfx = new Matrix4d();
            rotTfx.setIdentity();
            rotTfx.setRotation(angleAxis);                     
            Matrix3d rot = new Matrix3d();
            rotTfx.getRotationScale(rot);
            rot.transform(m_BaseX);
            rot.transform(m_BaseY);
            rot.transform(m_BaseZ);   
            
            // Same pivot rule as in the direction overload, with the same need to run before
            // updateMatrix.
            if (m_RotateAroundCrossMode == true) {
            	Point3d cross = new Point3d(m_CrossPosition);
            	Point3d rotCross = m_RotMatrix.rotatePnt(cross);            	
            	m_Center.sub(rotCross);            	
            	
            	rot.transform(m_Center);
            	m_Center.add(rotCross);           
            }
            
            updateMatrix();                      			
        }

        /**
         * Shifts the center by −x along the width base vector and −y along the height base vector.
         * For DIR_Z with identity bases, x=10 and y=5 move it by (−10,−5,0).
         */
        public void translate(Object dir, double x, double y) {
            Object wDir = getWidthDir(dir);
            Object hDir = getHeightDir(dir);

            Vector3d vWidth = new Vector3d(getBaseVec(wDir));
            vWidth.scale(-x);
            m_Center.add(vWidth);

            Vector3d vHeight = new Vector3d(getBaseVec(hDir));
            vHeight.scale(-y);
            m_Center.add(vHeight);            
            
            updateMatrix();
        }
        
        /**
         * The displacement scales with the lengths of vx and vy, since they are not normalised
         * here.
         */
        public void translate(Vec3 vx, Vec3 vy, double x, double y) {
            Vec3 vWidth = vx.scale(-x);
            m_Center.add(new Vector3d(vWidth.x, vWidth.y, vWidth.z));

            Vec3 vHeight = vy.scale(-y);
            m_Center.add(new Vector3d(vHeight.x, vHeight.y, vHeight.z));
            
            updateMatrix();
        }

        /**
         * Stores the given vectors themselves; the matrix is rebuilt only when at least one
         * differs exactly from the current ones.
         */
        public void setRotation(Vector3d dx, Vector3d dy, Vector3d dz) {
            if ((m_BaseX.equals(dx) == false) || (m_BaseY.equals(dy) == false) || (m_BaseZ.equals(dz) == false)) {
                m_BaseX = dx;
                m_BaseY = dy;
                m_BaseZ = dz;
                updateMatrix();                
            }
        }

        /**
         * Stores dp itself as the center, and rebuilds only on an exact change.
         */
        public void setTranslation(Vector3d dp) {
            if (m_Center.equals(dp) == false) {
                m_Center = dp;
                updateMatrix();
            }
        }

        /**
         * Takes the other cube's live base vectors and center, not copies, so both Orientations
         * share the same Vector3d objects until one replaces them. The matrix is rebuilt
         * unconditionally.
         */
        public void setOrientation(CubeOrientation cubeO) {
            m_BaseX = cubeO.getBaseVec(CubeOrientation.DIR_X);
            m_BaseY = cubeO.getBaseVec(CubeOrientation.DIR_Y);
            m_BaseZ = cubeO.getBaseVec(CubeOrientation.DIR_Z);
            m_Center = cubeO.getCenter();

            updateMatrix();
        }

        /**
         * Copies every argument, so later changes to them do not leak in; returns false and skips
         * the rebuild when all four already match exactly.
         */
        public boolean setOrientation(Vector3d bx, Vector3d by, Vector3d bz, Vector3d center) {
            boolean changed = true;

            if (m_BaseX.equals(bx) && m_BaseY.equals(by) && m_BaseZ.equals(bz) && m_Center.equals(center)) {
                changed = false;
            } else {
                m_BaseX = new Vector3d(bx);
                m_BaseY = new Vector3d(by);
                m_BaseZ = new Vector3d(bz);
                m_Center = new Vector3d(center);
                updateMatrix();
            }

            return changed;
        }

        /**
         * Must follow every change to bases or center, since rotatePoint, rotationSet and getPlane
         * read only m_RotMatrix. The matrix is built around the cube's half-size point and
         * receives a copy of the center.
         */
        protected void updateMatrix() {            
            m_RotMatrix = new RotationMatrix(new Vector3d(m_VoxelCube.getSizeX() / 2.0, m_VoxelCube.getSizeY() / 2.0, m_VoxelCube.getSizeZ() / 2.0));
            m_RotMatrix.setRotation(m_BaseX, m_BaseY, m_BaseZ, new Vector3d(m_Center.x, m_Center.y, m_Center.z));
        }

        public RotationMatrix getRotationMatrix() {
            return m_RotMatrix;
        }

        public boolean rotationSet() {
            return m_RotMatrix.rotationSet();
        }
        
        public boolean onlyTranslated()
        {
        	return m_RotMatrix.onlyTranslated();
        }

        /**
         * Uses integer halving of the size, so a 401-voxel axis counts as 200. The result is
         * center minus half size along the width axis: size 400 with center 250 gives 50.
         */
        public double getCropOffsetX(Object dir) {
            double offset = 0;
            if (dir == CubeOrientation.DIR_X) {
                offset = (m_VoxelCube.getSizeY() / 2 - m_Center.y);
            } else if (dir == CubeOrientation.DIR_Y) {
                offset = (m_VoxelCube.getSizeX() / 2 - m_Center.x);
            } else if (dir == CubeOrientation.DIR_Z) {
                offset = (m_VoxelCube.getSizeX() / 2 - m_Center.x);
            }
            return -offset;
        }

        /**
         * Same rule along the height axis; for DIR_X and DIR_Y that is z, for DIR_Z it is y.
         */
        public double getCropOffsetY(Object dir) {
            double offset = 0;
            if (dir == CubeOrientation.DIR_X) {
                offset = (m_VoxelCube.getSizeZ() / 2 - m_Center.z);
            } else if (dir == CubeOrientation.DIR_Y) {
                offset = (m_VoxelCube.getSizeZ() / 2 - m_Center.z);
            } else if (dir == CubeOrientation.DIR_Z) {
                offset = (m_VoxelCube.getSizeY() / 2 - m_Center.y);
            }
            return -offset;
        }

        /**
         * Multi-line text listing the three base vectors, then the center.
         */
        public String toString() {
            return "base vectors:\n" + m_BaseX + "\n" + m_BaseY + "\n" + m_BaseZ + "\ncenter:\n" + m_Center;
        }

        /**
         * Exact component comparison; checking stops at the first field that differs.
         */
        public boolean hasSameOrientation(Orientation ori) {
            boolean same = true;

            if (m_BaseX.equals(ori.m_BaseX) == false)
                same = false;
            else if (m_BaseY.equals(ori.m_BaseY) == false)
                same = false;
            else if (m_BaseZ.equals(ori.m_BaseZ) == false)
                same = false;
            else if (m_Center.equals(ori.m_Center) == false)
                same = false;

            return same;
        }

        /**
         * Captures the cube's level, window and gamma, the current slice of each direction when a
         * UI is given, and this orientation's center and bases. A gamma at or below 0.01 is stored
         * as 1.
         */
        public CView3d getView(AbstractUI activeUI) {
            CView3d cView = null;
            View3d view = new View3d();

            view.setViewLevel(m_VoxelCube.getLevelValue());
            view.setViewWindow(m_VoxelCube.getWindowValue());
            view.setViewGamma(m_VoxelCube.getGammaValue());
            if (view.getViewGamma() <= 0.01) {
                view.setViewGamma(1d);
            }
            
            if (activeUI != null) {
                view.setSliceX(activeUI.getSlice(CubeOrientation.DIR_X));
                view.setSliceY(activeUI.getSlice(CubeOrientation.DIR_Y));
                view.setSliceZ(activeUI.getSlice(CubeOrientation.DIR_Z));
            }
            
            view.setCenterX(m_Center.x);
            view.setCenterY(m_Center.y);
            view.setCenterZ(m_Center.z);
            view.setBaseXX(m_BaseX.x);
            view.setBaseXY(m_BaseX.y);
            view.setBaseXZ(m_BaseX.z);
            view.setBaseYX(m_BaseY.x);
            view.setBaseYY(m_BaseY.y);
            view.setBaseYZ(m_BaseY.z);
            view.setBaseZX(m_BaseZ.x);
            view.setBaseZY(m_BaseZ.y);
            view.setBaseZZ(m_BaseZ.z);
            cView = new CView3d(view);
            
            return cView;
        }
        
        /**
         * oblique needs at least three points: origin, x end and y end, first passed through
         * m_RotMatrix when use_corbasis is set. swap_xy reverses the x direction to origin − x
         * end. The origin then moves back half the thickness along x and offset units along y.
         * Example: (0,0,0), (2,0,0), (0,3,0), thickness 4, offset 1 give origin (−2,1,0), axes
         * (1,0,0) and (0,1,0), normal (0,0,1). With swap_xy the x axis and normal flip and the
         * origin becomes (2,1,0).
         */
        public Vec3[] getPlane(Vec3[] oblique, int offset, double plane_thickness, boolean use_corbasis, boolean swap_xy) 
        {
            Vec3[] plane = new Vec3[4];

            Vec3[] obliqueRotated = oblique.clone();
            if (use_corbasis) {
            	obliqueRotated = m_RotMatrix.rotateVecPoint(oblique);            	
            }

            Vec3 o = obliqueRotated[0];
            Vec3 _vx = obliqueRotated[1]; 
            
            if (swap_xy) { 
            	_vx = obliqueRotated[0].sub(_vx);
            } else {
                _vx = _vx.sub(obliqueRotated[0]);
            }
            
            // normalized in-plane x axis
            _vx = _vx.scale(1.0 / _vx.len());

            Vec3 _vy = obliqueRotated[2].sub(obliqueRotated[0]);    	    	           

            // normalized in-plane y axis
            _vy = _vy.scale(1.0 / _vy.len());

            o = o.add(_vx.scale(-0.5 * plane_thickness)).add(_vy.scale(offset));            

            // plane normal: _vx x _vy
            double x = _vx.y * _vy.z - _vx.z * _vy.y;
            double y = _vx.z * _vy.x - _vx.x * _vy.z;
            double z = _vx.x * _vy.y - _vx.y * _vy.x;            
            Vec3 vz = new Vec3(x, y, z);

            vz = vz.scale(1.0 / vz.len());

            plane[0] = o;
            plane[1] = _vx;
            plane[2] = _vy;
            plane[3] = vz;

            return plane;
        }

        /**
         * Places the base vectors as the three columns; no translation is included.
         */
        public Matrix3d getRotationInWorldTfx() {                        
        	Vector3d z = new Vector3d();
        	z.cross(m_BaseX, m_BaseY);
        	
            Matrix3d tfx = new Matrix3d();
            tfx.setIdentity(); 
            tfx.m00 = m_BaseX.x; tfx.m10 = m_BaseX.y; tfx.m20 = m_BaseX.z;
            tfx.m01 = m_BaseY.x; tfx.m11 = m_BaseY.y; tfx.m21 = m_BaseY.z;
            tfx.m02 = m_BaseZ.x; tfx.m12 = m_BaseZ.y; tfx.m22 = m_BaseZ.z;            
            return tfx;
        }
        
        /**
         * Same columns as the 3×3 version, inside an identity 4×4, so the translation stays zero.
         */
        public Matrix4d getRotationInWorldTfx4x4() {           
        	Vector3d z = new Vector3d();
        	z.cross(m_BaseX, m_BaseY);
        	
            Matrix4d tfx = new Matrix4d();
            tfx.setIdentity(); 
            tfx.m00 = m_BaseX.x; tfx.m10 = m_BaseX.y; tfx.m20 = m_BaseX.z;
            tfx.m01 = m_BaseY.x; tfx.m11 = m_BaseY.y; tfx.m21 = m_BaseY.z;
            tfx.m02 = m_BaseZ.x; tfx.m12 = m_BaseZ.y; tfx.m22 = m_BaseZ.z;            
            return tfx;
        }
    }
}
