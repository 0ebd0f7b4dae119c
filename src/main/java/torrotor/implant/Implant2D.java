/*
 * Draws one implant as an overlay on 2D slice images and lets the user drag or rotate it by its
 * two control points. Without a voxel mask it draws stored outline paths (implant, extension and
 * the two safety areas), moved by an accumulated translation and scaled to the view. After
 * setRealisticParameters it instead tests each pixel against a bit-packed voxel mask, in one of
 * three layouts picked by the slice type, and gives the result an opaque edge with markBinaryEdge.
 * A drag runs as contains, which picks the movement mode and the start point, then repeated move
 * calls, then getAttachedPoint, which applies a finished rotation to a control point. Each drawing
 * method resets the shared m_CurScale and m_ScaleTrans from its curScale argument.
 */
package torrotor.implant;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import torrotor.panoramic.Model2D;
import torrotor.ui.Vec3;

import ralradex.types.RxProperties;

import sellemex.tools.IVoxelSource;
import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;

public class Implant2D implements Model2D
{
	protected int m_Id;
	protected int m_Type;
	/**
	 * The two control points, in unscaled model coordinates; setCtrlPoints takes them from indices
	 * 0 and 1 of m_CtrlPnts, so they are the same objects as that vector's first two elements.
	 */
	protected PointProjection m_CtrlPnt1;
	protected PointProjection m_CtrlPnt2;

	/**
	 * Set to the very same objects as the control points, so changing an attached point's
	 * coordinates in move also changes m_CtrlPnt1 and m_CtrlPnt2.
	 */
	protected PointProjection m_AttachedPnt1;
	protected PointProjection m_AttachedPnt2;
	/**
	 * Last drag position in unscaled coordinates, first set by contains and then by each move;
	 * move measures its step from it.
	 */
	protected Point m_PrevPnt = new Point();
	
	/**
	 * Rotation preview about the pivot in screen (scaled) coordinates, applied to the Graphics2D
	 * before drawing while a rotate drag is in progress.
	 */
	protected AffineTransform m_ScaledRotateTrans = new AffineTransform();
	/**
	 * Same rotation as m_ScaledRotateTrans but about the unscaled pivot; getAttachedPoint applies
	 * it to the rotated control point.
	 */
	protected AffineTransform m_NonScaledRotateTrans = new AffineTransform();
	/**
	 * Accumulates every translate step of move; applied to each outline path before scaling.
	 */
	protected AffineTransform m_TranslateTrans = new AffineTransform();
	/**
	 * Scale from model to screen coordinates, rebuilt from curScale at the start of each drawing
	 * method.
	 */
	protected AffineTransform m_ScaleTrans = new AffineTransform();
	
	/**
	 * 0 for translate, UPPER_ROTATE or LOWER_ROTATE; set by contains and read by move,
	 * getAttachedPoint and the drawing methods.
	 */
	protected int m_Movement;
	final public static int UPPER_ROTATE = 1;
	final public static int LOWER_ROTATE = 2;

	protected boolean m_Activated = false;
	protected boolean m_CtrlPntsSet = false;
	/**
	 * Becomes true on the first move step that changes anything and is never reset here; the
	 * cylinder, plane and sectional drawings apply the rotation preview only when it is set.
	 */
	protected boolean m_Moved = false;
	protected boolean m_First = true;
	
	public Color         m_Color;
	
	public int pntCnt = 0;
	protected Vector<PointProjection> m_CtrlPnts = new Vector<PointProjection>();
	
	protected BufferedImage outputImage;
	protected LinkedList<Point2d> m_Points;
	protected int m_XSize = 0;
	protected int m_YSize = 0;
	/**
	 * Running sum of translate steps; the realistic drawings add it (scaled) to where the voxel
	 * image is placed, because the voxel sampling itself ignores the translation.
	 */
	protected Point2f m_Translation = new Point2f();
	/**
	 * Smallest distance from the grab point to the implant shape's bounding box sides, set by
	 * contains when the shape itself is hit.
	 */
	protected int m_MinDistance = 0;
	protected double m_CurScale = 1.0;

	protected GeneralPath m_ImplantShape;
	protected GeneralPath m_ExtensionShape;
	protected GeneralPath m_ImplantSafetyShape;
	protected GeneralPath m_NerveSafetyShape;
	protected boolean m_LimitCheck;
		
	// -------
	// bit masks for the packed voxel data
	// -------
	static final int[] m_MASK = {1, 2, 4, 8, 16, 32, 64, 128};

	// -------
	// for implant mask
	// -------
	protected double[] m_MinB;
	/**
	 * m_MaxB and the m_MinB above it are the implant's bounding box in model coordinates; index 0
	 * and 1 give the pixel area sampled by the plane and sectional drawings, and all three axes
	 * serve as the box for the panoramic ray test.
	 */
	protected double[] m_MaxB;
	/**
	 * Only index 1 is read: the vertical range the panoramic drawing may clip to, used only where
	 * the value is above zero.
	 */
	protected double[] m_MinLimY;
	protected double[] m_MaxLimY;
	protected byte[] m_VoxelData;
	/**
	 * Maps model coordinates to voxel indices; the plane and sectional drawings use it scaled by
	 * m_VoxelingScale, the panoramic drawing uses it unscaled.
	 */
	protected Matrix4d m_AInIv;
	protected IVoxelSource m_VoxelSource;
	protected double m_VoxelingScale;
	protected ArrayList<Vec3[]> m_SplineVec; // aktuelle Spline + 3D-Richtung	
	/**
	 * Voxel mask dimensions; the bit for voxel (ix, iy, iz) sits at ix*sizeZ*sizeY + iz*sizeY +
	 * iy, so y varies fastest and x slowest.
	 */
	protected int m_ImpVoxSizeX;
	protected int m_ImpVoxSizeY;
	protected int m_ImpVoxSizeZ;
	protected boolean m_Realistic = false;
	protected int m_SliceType = 0;	

	protected GeneralPath m_Bounds;
	
	protected boolean m_ShowStick = true;
	protected boolean m_ShowExtension = false;
	protected boolean m_ShowImplantSafetyArea = false;
	protected boolean m_ShowNerveSafetyArea = false;

	protected boolean m_Lock = false;
	protected boolean m_CanScale = false;
	
	private boolean m_ImplantTesting = false;
	/**
	 * Thickness of the panoramic slab in voxels; the panoramic drawing samples about this many
	 * parallel rays per column.
	 */
	private int m_PanThicknessInVoxels = 2;

	private boolean m_ImplantCollisionDetected = false;
	private boolean m_NerveCollisionDetected = false;	
	
	private boolean m_IsVisible=true;

	// working arrays for hitBoundingBox
	double[] origin = new double[3];
	/**
	 * These arrays are reused by each hitBoundingBox call, so a result must be read from its hit
	 * argument before the next call.
	 */
	double[] dir = new double[3];
	double[] coord = new double[3];
	int[] quadrant = new int[3];
	double[] maxT = new double[3];
	double[] candidatePlane = new double[3];
	 	
	/**
	 * limitCheck turns on the bounds test in move; the implant-testing property, when set, makes
	 * both drawOnImage variants also draw the plain cylinder over a realistic shape.
	 */
	public Implant2D(Color implantColor, int id, boolean limitCheck, boolean canScale, int type)
	{
		m_Color = implantColor;
		m_Id = id;
		m_Type = type;
		m_LimitCheck = limitCheck;
		m_CanScale = canScale;
		m_ImplantTesting = RxProperties.getBoolProperty(RxProperties.KEY_B_IMPLANT_TESTING);
	}
	
	public void hideStick() {
		m_ShowStick = false;
	}
		
	public void lockMovement(boolean lock) 
	{
		m_Lock = lock;
	}
	
	public boolean isVisible() {
		return m_IsVisible;
	}

	public void setVisible(boolean paintImplant3DAtCollision) {
		m_IsVisible = paintImplant3DAtCollision;
	}

	public void showExtension(boolean showExtension) {
		m_ShowExtension = showExtension;
	}

	public void showImplantSafetyArea(boolean showImplantSafetyArea) {
		m_ShowImplantSafetyArea = showImplantSafetyArea;
	}
	
	public void showNerveSafetyArea(boolean showNerveSafetyArea) {
		m_ShowNerveSafetyArea = showNerveSafetyArea;
	}
	
	public void collisionDetected(boolean implantCollisionDetected,
			boolean nerveCollisionDetected) {
		m_ImplantCollisionDetected = implantCollisionDetected;
		m_NerveCollisionDetected = nerveCollisionDetected;
	}
	
	public boolean isRealistic() {
		return m_Realistic;
	}
	
	public boolean isSegementedTooth() {
		return m_Type == 15;
	}
	
	public boolean isIOScan() {
		return m_Type == 13;
	}
	
	public boolean isSurfaceOverlay() {
		return isIOScan() || isSegementedTooth();
	}
	
	/**
	 * Creates an empty even-odd path on first use, so callers get a path even before any points
	 * were added.
	 */
	public GeneralPath getPath() 
	{
		if(m_ImplantShape == null) {
			m_ImplantShape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		}
		
		return m_ImplantShape;
	}

	@Override
	public void setDataDimensions(int xSize, int ySize, int zSize)
	{
		m_XSize = xSize;
		m_YSize = ySize;
	}

	public void setPanoramaThickness(int panThicknessInVoxels) 
	{
		m_PanThicknessInVoxels = panThicknessInVoxels;		
	}
	
	/**
	 * Must be called before any realistic drawing, which reads the bounds, spline, matrix and
	 * voxel sizes stored here; the voxel sizes and byte array are read once from the source, so
	 * later changes to the source's size are not picked up.
	 */
	public void setRealisticParameters(IVoxelSource implantVoxels,
			double[] minB, double[] maxB,
			double[] minLimY,
			double[] maxLimY,
			ArrayList<Vec3[]> splineVec3,
			Matrix4d voxelIndex2Model,
			double voxelResolution,
			int sliceType) {
		
		m_MinB = minB;
		m_MaxB = maxB;
		m_MinLimY = minLimY;
		m_MaxLimY = maxLimY;
		m_SplineVec = splineVec3;
		m_VoxelSource = implantVoxels;
		// Each voxel takes one bit, eight voxels per byte, looked up with m_MASK.
		m_VoxelData = m_VoxelSource.getVoxelData();
		m_AInIv = voxelIndex2Model;
		m_VoxelingScale = voxelResolution;
		m_ImpVoxSizeX = m_VoxelSource.getSizeX();
		m_ImpVoxSizeY = m_VoxelSource.getSizeY();
		m_ImpVoxSizeZ = m_VoxelSource.getSizeZ();
		m_Realistic = true;
		m_SliceType = sliceType;
	}

	/**
	 * Leaves the bounds, spline and slice type in place; setting m_Realistic false makes both
	 * drawOnImage variants fall back to the cylinder drawing.
	 */
	public void removeRealisticShape() {
		m_VoxelData = null;
		m_Realistic = false;
	}
	
	public boolean hasRealisticShape() {
		return m_VoxelData != null;
	}
	
	@Override
	public void setColor(Color color) {
		m_Color = color;
	}

	@Override
	public Color getColor() {
		return m_Color;
	}
	
	@Override
	public void setActivated(boolean activate) 
	{
		m_Activated = activate;
	}
	
	@Override
	public void setAttached(boolean attached) 
	{
	}
	
	@Override
	public boolean ctrlPntsSet() 
	{
		return m_CtrlPntsSet;
	}
	
	/**
	 * Replaces the implant outline with the given path, whereas the Vector overload appends to any
	 * existing one.
	 */
	public void addPoints(GeneralPath path) {
		m_ImplantShape = path;
	}

	/**
	 * Appends one closed polygon as a new subpath; calling it again adds another subpath instead
	 * of replacing, and under the even-odd rule overlapping areas of two subpaths cancel out in
	 * fills and contains.
	 */
	public void addPoints(Vector<Point2d> points)
	{
		if(points.isEmpty())
			return;
		Point2d fst = points.get(0);
		
		if(m_ImplantShape == null)
			m_ImplantShape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		// The loop below also draws a line to the first point, which is harmless as it is already
		// the current point.
		m_ImplantShape.moveTo((float)fst.x, (float)fst.y);
		
		// add point
		for(Point2d pnt: points) {
			float fx = (float)pnt.x;
			float fy = (float)pnt.y;
			m_ImplantShape.lineTo(fx, fy);
		}
		
		// Closes the polygon with a line back to the first point rather than closePath.
		m_ImplantShape.lineTo((float)fst.x, (float)fst.y);
	}
	
	public void addExtensionPoints(Vector<Point2d> points) {
		if(points.isEmpty())
			return;
		Point2d fst = points.get(0);
		
		if(m_ExtensionShape == null)
			m_ExtensionShape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		m_ExtensionShape.moveTo((float)fst.x, (float)fst.y);
		
		// add point
		for(Point2d pnt: points) {
			float fx = (float)pnt.x;
			float fy = (float)pnt.y;
			m_ExtensionShape.lineTo(fx, fy);
		}
		
		m_ExtensionShape.lineTo((float)fst.x, (float)fst.y);
	}

	public void removeExtensionShape() {
		m_ExtensionShape = null;
	}
	
	public boolean hasExtensionShape() {
		return m_ExtensionShape != null;
	}
	
	public void addImplantSafetyAreaPoints(Vector<Point2d> points) {
		if(points.isEmpty())
			return;
		
		Point2d fst = points.get(0);		
		if(m_ImplantSafetyShape == null)
			m_ImplantSafetyShape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		m_ImplantSafetyShape.moveTo((float)fst.x, (float)fst.y);
		
		// add point
		for(Point2d pnt: points) {
			float fx = (float)pnt.x;
			float fy = (float)pnt.y;
			m_ImplantSafetyShape.lineTo(fx, fy);
		}
		
		m_ImplantSafetyShape.lineTo((float)fst.x, (float)fst.y);
	}
	
	public void removeImplantSafetyShape() {
		m_ImplantSafetyShape = null;
	}
	
	public boolean hasImplantSafetyShape() {
		return m_ImplantSafetyShape != null;
	}

	public void addNerveSafetyAreaPoints(Vector<Point2d> points) {
		if (points.size() < 1)
			return;
		Point2d fst = points.get(0);

		if (m_NerveSafetyShape == null)
			m_NerveSafetyShape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		m_NerveSafetyShape.moveTo((float) fst.x, (float) fst.y);

		// add point
		for (Point2d pnt : points) {
			float fx = (float) pnt.x;
			float fy = (float) pnt.y;
			m_NerveSafetyShape.lineTo(fx, fy);
		}
		
		m_NerveSafetyShape.lineTo((float)fst.x, (float)fst.y);
	}

	public void removeNerveSafetyShape()
	{
		m_NerveSafetyShape = null;
	}

	public boolean hasNerveSafetyShape() {
		return m_NerveSafetyShape != null;
	}

	/**
	 * True when any of the four outline paths exists; setCtrlPoints with a width only builds a cut
	 * line when this is false.
	 */
	public boolean hasCutLine() {
		return (m_ImplantShape != null) ||
		(m_ExtensionShape != null) ||
		(m_ImplantSafetyShape != null) ||
		(m_NerveSafetyShape != null);
	}
    
	/**
	 * For a Graphics2D target only slice type 4 has a realistic drawing; for other slice types
	 * with a realistic shape this draws nothing unless implant testing is on.
	 */
	public void drawOnImage(Graphics2D g2D, int width,
			int height, boolean ctrlPntsOnly, boolean colorized, double curScale, boolean showStick) {

		if(m_Realistic && m_SliceType == 4) {
			drawRealisticPlaneOnImage(g2D, width, height, ctrlPntsOnly, colorized, curScale, showStick);
		}
		
		if(m_Realistic == false || m_ImplantTesting == true) {
			drawCylinderOnImage(g2D, ctrlPntsOnly, colorized, curScale, showStick);
		}
	}
	
	/**
	 * Picks the realistic drawing by slice type (4 plane, 2 sectional, 1 panoramic) and then,
	 * without a realistic shape or in testing mode, draws the cylinder on top; each path gets its
	 * own Graphics2D, disposed here or inside the drawing method.
	 */
	public void drawOnImage(BufferedImage image, boolean ctrlPntsOnly, boolean colorized, double curScale, int sliceNumber, int volumeSizeZ, boolean showStick)
	{
	    if(image == null)
	    	return;	    
	    
        // hideStick overrides the caller's request to show the stick.
        if(!m_ShowStick) showStick = false;
                
		if(m_Realistic) {

			if(m_SliceType == 4) {
				Graphics2D g2D = image.createGraphics();
				drawRealisticPlaneOnImage(g2D, image.getWidth(), image.getHeight(), ctrlPntsOnly, colorized, curScale, showStick);
				g2D.dispose();
			}
			
			else if(m_SliceType == 2) {
				drawRealisticSectionalOnImage(image, ctrlPntsOnly, colorized, curScale, sliceNumber, showStick);
			}
			
			else if(m_SliceType == 1) {
				drawRealisticPanoramicOnImage(image, ctrlPntsOnly, colorized, curScale, sliceNumber, volumeSizeZ, showStick);
			}
		}
		
		// paint the plain cylinder when there is no realistic shape or in implant testing mode
		if(m_Realistic == false || m_ImplantTesting == true) {
		    Graphics2D g2D = image.createGraphics();
		    drawCylinderOnImage(g2D, ctrlPntsOnly, colorized, curScale, showStick);
		    g2D.dispose();			
		}
	}
	
	/**
	 * Draws the outline paths, safety areas, stick and, when activated, control points; the
	 * rotation preview is applied to the whole Graphics2D first, so every later shape in this call
	 * is drawn rotated.
	 */
	public void drawCylinderOnImage(Graphics2D g2D, boolean ctrlPntsOnly, boolean colorized, double curScale, boolean showStick) {
		
		m_CurScale = curScale;
		m_ScaleTrans.setToIdentity();
		// Shapes are stored in model coordinates; drawCylinderShape translates and then scales
		// them by this transform.
		m_ScaleTrans.scale(m_CurScale, m_CurScale);
		
		try {	
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,	RenderingHints.VALUE_ANTIALIAS_ON);				
			
			if(!colorized) {
				g2D.setColor(Color.WHITE);				
			} else {
				g2D.setColor(m_Color);
			}
			
			if (m_Moved && m_Movement != 0) { // adjust orientation of cylinder during move+rotate
				g2D.transform(m_ScaledRotateTrans);
			}
			
			// draw extension holes and see-through implant base (if existing)
			if(m_ExtensionShape != null && m_ShowExtension)
				drawCylinderShape(g2D, m_ExtensionShape);
			
			// draw implant base (if existing)
			if(m_ImplantShape != null)
				drawCylinderShape(g2D, m_ImplantShape);
			
			// draw safety shapes (if existing)
			// outlined in red if collision is detected for this implant
			drawSafetyShapes(g2D);
			
			// Resets the stroke, which drawSafetyShapes may have left dashed.
			g2D.setStroke(new BasicStroke(1.0f));

			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,	RenderingHints.VALUE_ANTIALIAS_ON);				
			
			// The stick is hidden while the extension is shown.
			if(showStick && !m_ShowExtension) {
				drawStick(g2D, curScale);
			}
			
			if(m_Activated && !ctrlPntsOnly) {
				drawCtrlPoints(g2D, curScale);				
			}			
		}
		catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Colours every screen pixel inside the implant's scaled bounding box whose model position, at
	 * depth 0, lands in a set voxel, then draws that buffer over the image with an opaque edge.
	 */
	public void drawRealisticPlaneOnImage(Graphics2D g2D, int width, int height, boolean ctrlPntsOnly, boolean colorized, double curScale, boolean showStick) {
		
		m_CurScale = curScale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(m_CurScale, m_CurScale);
		
		try {	
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,	RenderingHints.VALUE_ANTIALIAS_ON);				
			
			if(!colorized) {
				g2D.setColor(Color.WHITE);
			} else {
				g2D.setColor(m_Color);
			}

			if (m_Moved && m_Movement != 0) { // adjust orientation of cylinder during move+rotate
				g2D.transform(m_ScaledRotateTrans);
			}

			// draw extension holes and see-through implant base (if existing)
			if(m_ExtensionShape != null && m_ShowExtension)
				drawCylinderShape(g2D, m_ExtensionShape);

			BufferedImage buff = null;
			int[] rgb = null;
						
			Composite prevComp = g2D.getComposite();
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
			
			// Alpha 0x50 gives a fill of about 31 percent opacity; markBinaryEdge later raises
			// edge pixels to full opacity.
			int rgb5 = 0;
			if(colorized) {
				rgb5	= (0x50 << 24 | m_Color.getRGB() & 0xffffff);
			}
			else {
				rgb5	= (0x50 << 24 | Color.white.getRGB() & 0xffffff);
			}
						
			// Sample area is the bounding box in screen pixels widened by 2 and clipped to the
			// image, e.g. minB[0] 50 at scale 2 gives left 98.
			int left = Math.max(0, (int)(m_MinB[0] * m_CurScale - 2));
			int top = Math.max(0, (int)(m_MinB[1] * m_CurScale) -2);
			int right = Math.min(width, (int)(m_MaxB[0]  * m_CurScale)+2);
			int bottom = Math.min(height, (int) (m_MaxB[1]  * m_CurScale)+2);
			int xlen = right - left;
			int ylen = bottom - top;
			
			// Nothing is drawn when the box lies entirely outside the image.
			if (xlen <= 0 || ylen <=0) return;
			
			if (buff != null && buff.getWidth() == xlen && buff.getHeight() == ylen) {
				Arrays.fill(rgb, 0);
			} else {
				buff = new BufferedImage(xlen, ylen, BufferedImage.TYPE_INT_ARGB);
				rgb = ImageTools.getArray24(buff);
			}
			
			float xr = 0f, yr = 0f, zr = 0f;
			// Converts screen pixels back to model units, e.g. scale 2 gives 0.5 model units per
			// pixel.
			final float fScale = (float)(1.0 / curScale);

			int ix, iy, iz;
			// Matrix4f.mul(float) scales every element, so the voxel index becomes m_VoxelingScale
			// times the matrix result.
			Matrix4f aInIv = new Matrix4f(m_AInIv);
			aInIv.mul((float)m_VoxelingScale);
			
			Point3f v = new Point3f();
			
			int n, msign;
			// Number of bits per ix step, since the index below runs y fastest and then z.
			final int sliceSize = m_ImpVoxSizeZ * m_ImpVoxSizeY;
            
			// mark every pixel whose position falls into a set voxel
			for(int y = top; y < bottom; y++)
			{
				for(int x = left; x < right; x++) 
				{
					v.x = x * fScale;
					v.y = y * fScale;
					v.z = 0;
					
					// With z fixed at 0, only the first two columns and the translation column of
					// each row contribute.
					xr = aInIv.m00 * v.x + aInIv.m01 * v.y + aInIv.m03;
					yr = aInIv.m10 * v.x + aInIv.m11 * v.y + aInIv.m13;
					zr = aInIv.m20 * v.x + aInIv.m21 * v.y + aInIv.m23;

					ix = (int) xr;
					iy = (int) yr;
					iz = (int) zr;
					
					// skip samples outside the voxel volume
					if (ix < 0 || ix >= m_ImpVoxSizeX) continue;
					if(iy < 0 || iy >= m_ImpVoxSizeY) continue;
					if (iz < 0 || iz >= m_ImpVoxSizeZ) continue;
					
					// Example: sizes Y 4 and Z 3 give sliceSize 12; ix 1, iz 2, iy 3 give bit 12 +
					// 8 + 3 = 23, which is byte 2, bit 7, mask 128.
					msign = sliceSize * ix + m_ImpVoxSizeY * iz + iy;
					int m1 = msign >> 3;
					int m2 = msign & 7;
					if (msign < 0) m2 = m2 != 0 ? m2 | ~7 : 0;
					
					// Masking with 0xff first avoids a sign-extended byte; val is non-zero only
					// when the voxel's bit is set.
					int val = (m_VoxelData[m1] & 0xff & m_MASK[m2]);
					
					if(val > 0) {
						n = (y - top) * xlen + (x - left);
						rgb[n] = rgb5;						
					}
				}
			}
			
			// Must run after the fill loop, since it tests which pixels are still zero.
			markBinaryEdge(rgb, buff.getWidth(), buff.getHeight());
			
			//set the buff onto the correct place in the image
			g2D.drawImage(buff,	(int) (left + m_Translation.x * m_CurScale),	(int) (top + m_Translation.y * m_CurScale), null);
			
			g2D.setComposite(prevComp);

			g2D.setStroke(new BasicStroke(1.0f));

			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,	RenderingHints.VALUE_ANTIALIAS_ON);				
			
			if(showStick && !m_ShowExtension) {
				drawStick(g2D, curScale);				
			}
			
			drawSafetyShapes(g2D);			
			
			if(m_Activated && !ctrlPntsOnly) {
				drawCtrlPoints(g2D, curScale);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Same sampling as the plane drawing, but the buffer is drawn curScale * sliceNumber pixels
	 * lower, and each axis index is checked before the next is computed so rejected pixels skip
	 * the remaining products.
	 */
	public void drawRealisticSectionalOnImage(BufferedImage image, boolean ctrlPntsOnly, boolean colorized, double curScale, int sliceNumber, boolean showStick)
	{
		m_CurScale = curScale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(m_CurScale,m_CurScale);
		
		Graphics2D g2D = (Graphics2D)image.getGraphics();
		int width = image.getWidth();
		int height = image.getHeight();
		
		try
		{	
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);				
			
			if(!colorized) {
				g2D.setColor(Color.WHITE);				
			}
			else {
				g2D.setColor(m_Color);
			}
			
			if (m_Moved && m_Movement != 0) { // adjust orientation of cylinder during move+rotate
				g2D.transform(m_ScaledRotateTrans);
			}
			
			if(m_ExtensionShape != null && m_ShowExtension)
				drawCylinderShape(g2D, m_ExtensionShape);

			BufferedImage buff = null;
			int[] rgb = null;
			
			Composite prevComp = g2D.getComposite();
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
			
			int rgb5 = 0;
			if(colorized) {
				rgb5	= (0x50 << 24 | m_Color.getRGB() & 0xffffff);
			}
			else {
				rgb5	= (0x50 << 24 | Color.white.getRGB() & 0xffffff);
			}
						
			int left = Math.max(0, (int)(m_MinB[0] * m_CurScale - 2));
			int top = Math.max(0, (int)(m_MinB[1] * m_CurScale) -2);
			int right = Math.min(width, (int)(m_MaxB[0]  * m_CurScale)+2);
			int bottom = Math.min(height, (int) (m_MaxB[1]  * m_CurScale)+2);
			int xlen = right - left;
			int ylen = bottom - top;
			
			if (xlen <= 0 || ylen <=0) return;
			
			if (buff != null && buff.getWidth() == xlen && buff.getHeight() == ylen) {
				Arrays.fill(rgb, 0);
			} else {
				buff = new BufferedImage(xlen, ylen, BufferedImage.TYPE_INT_ARGB);
				rgb = ImageTools.getArray24(buff);
			}
			
			final float fScale = (float)(1.0 / curScale);

			int ix, iy, iz;
			Matrix4f aInIv = new Matrix4f(m_AInIv);
			aInIv.mul((float)m_VoxelingScale);
			
			Point3f v = new Point3f();
			
			int n, msign;
			final int sliceSize = m_ImpVoxSizeZ * m_ImpVoxSizeY;
            
			// mark every pixel whose position falls into a set voxel
			for(int y = top; y < bottom; y++)
			{
				// traverse x-axis
				for(int x = left; x < right; x++) 
				{
					v.x = x * fScale;
					v.y = y * fScale;
					v.z = 0;
					
					// The (int) cast truncates toward zero, so the range check below only rejects
					// indices of -1 and below.
					ix = (int) (aInIv.m00 * v.x + aInIv.m01 * v.y + aInIv.m03);
					if (ix < 0 || ix >= m_ImpVoxSizeX) continue;
					iy = (int) (aInIv.m10 * v.x + aInIv.m11 * v.y + aInIv.m13);
					if(iy < 0 || iy >= m_ImpVoxSizeY) continue;
					iz = (int) (aInIv.m20 * v.x + aInIv.m21 * v.y + aInIv.m23);
					if (iz < 0 || iz >= m_ImpVoxSizeZ) continue;
					
					msign = sliceSize * ix + m_ImpVoxSizeY * iz + iy;
					int m1 = msign >> 3;
					int m2 = msign & 7;
					
					if (msign < 0) m2 = m2 != 0 ? m2 | ~7 : 0;
					
					int val = (m_VoxelData[m1] & 0xff & m_MASK[m2]);
					
					if(val > 0)
					{
						n = (y - top) * xlen + (x - left);
						rgb[n]	= rgb5;
					}
				}
			}

			markBinaryEdge(rgb, buff.getWidth(), buff.getHeight());
			
			//set the buff onto the correct place in the image
			g2D.drawImage(buff,	(int) (left + m_Translation.x * m_CurScale),
								(int) (top + m_Translation.y * m_CurScale) + (int)(m_CurScale * sliceNumber),
								null);

			g2D.setComposite(prevComp);

			g2D.setStroke(new BasicStroke(1.0f));

			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,	RenderingHints.VALUE_ANTIALIAS_ON);				
			
			if(showStick && !m_ShowExtension) {
				drawStick(g2D, curScale);				
			}
			
			drawSafetyShapes(g2D);			
			
			if(m_Activated && !ctrlPntsOnly) {
				drawCtrlPoints(g2D, curScale);
			}
			
			g2D.dispose();
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Renders a panoramic slab: for each image column it interpolates a point on the panorama
	 * spline, marches a ray downward one step per image row, and counts set voxels over several
	 * parallel rays across the slab width; the counts then become colour and opacity.
	 */
	public void drawRealisticPanoramicOnImage(BufferedImage image, boolean ctrlPntsOnly, boolean colorized, double curScale, int sliceNumber, int volumeSizeZ, boolean showStick)
	{
		try{
			m_CurScale = curScale;
			m_ScaleTrans.setToIdentity();
			m_ScaleTrans.scale(m_CurScale,m_CurScale);
		
			Graphics2D g2D = (Graphics2D)image.getGraphics();
			int width = image.getWidth();
			int height = image.getHeight();
		
			// Rows above the current slice offset are skipped by starting top there, rounded to
			// the nearest pixel.
			int offset_y = (int)(m_CurScale * sliceNumber + 0.5);
			int left = 0;
			int top = 0;
			int right = width;
			int bottom = height;
		
			if (offset_y > 0) {
				top += offset_y;
			}
		
			// spline position and sideways step for every image column
			double[] pos = new double[(right - left) * 3];
			double[] envRayDirs = new double[(right - left) * 3];
		
			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);				
			
			if(!colorized) {
				g2D.setColor(Color.WHITE);
			}
			else {
				g2D.setColor(m_Color);
			}
			
			// Unlike the other realistic drawings, this applies the rotation preview whenever a
			// rotate mode is chosen, even before the first move.
			if (m_Movement == Implant2D.UPPER_ROTATE ||
				m_Movement == Implant2D.LOWER_ROTATE) {
					
				g2D.transform(m_ScaledRotateTrans);
			}
			
			if(m_ExtensionShape != null && m_ShowExtension)
				drawCylinderShape(g2D, m_ExtensionShape);
			
			BufferedImage buff = null;
			int[] rgb = null;
				
			Composite prevComp = g2D.getComposite();
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
				
			int rgb5 = 0;
			if(colorized) {
				// No alpha here; the count mapping below supplies it.
				rgb5	= 0 | m_Color.getRGB() & 0xffffff;
			}else {
				rgb5	= 0 | Color.white.getRGB() & 0xffffff;
			}
				
			Vec3 ray_normal = null;
			Vector3d ray_step = new Vector3d();
			
			// Narrows the rows to the implant's vertical range widened by 2 pixels, but only where
			// that limit is positive and tighter than the image.
			int limTop = (int)(m_MinLimY[1] * m_CurScale) - 2;
			int limBottom = (int)(m_MaxLimY[1] * m_CurScale) + 2;
			
			if (m_MinLimY[1] > 0.0 && limTop > top) {
				top = limTop;
			}
			if (m_MaxLimY[1] > 0.0 && limBottom < bottom) {
				bottom = limBottom;
			}
			
			Vector3d rayOrigin = new Vector3d();
			Vector3d rayDirection = new Vector3d();
			Vector3d hit = new Vector3d();
			
			final double fScale = 1.0 / curScale;
			// The spline has one entry per model unit along the panorama; each entry holds at
			// least the point at index 0 and a second point at index 2.
			double splineLen = m_SplineVec.size();
			
			int firstHit = -1;
			int lastHit = right;
			int k = 0;
			
			Vector3d up = new Vector3d(0.0, 0.0, 1.0);
			
			// sample the panorama spline per column and find the columns whose ray hits the implant bounds
			for (int x = left; x < right; x++) {
				double sx = x * fScale;
				// Linear interpolation between neighbouring spline entries, e.g. sx 3.25 gives
				// idx0 3, weight 0.75 for entry 3 and 0.25 for entry 4; columns without both
				// neighbours are not stored.
				int idx0 = (int) sx;
				int idx1 = idx0 + 1;
				
				if (idx0 >= 0 && idx0 < splineLen && idx1 >= 0 && idx1 < splineLen) {
					Vec3[] seg0 = m_SplineVec.get(idx0);
					Vec3[] seg1 = m_SplineVec.get(idx1);
					double w0 = idx1 - sx;
					double w1 = sx - idx0;
					double px = seg0[0].x * w0 + seg1[0].x * w1;
					double py = seg0[0].y * w0 + seg1[0].y * w1;
					double pz = seg0[0].z * w0 + seg1[0].z * w1;
					
					// The ray direction comes from the first stored column only and is reused for
					// all columns.
					if (ray_normal == null) {
						Vec3 diff = seg0[2].sub(seg0[0]);
						ray_normal = diff.scale(1.0 / diff.len());
						// z is flipped to match positions, which are stored as volumeSizeZ - pz -
						// 1.
						ray_normal.z = -ray_normal.z;
						ray_step.x = ray_normal.x * fScale;
						ray_step.y = ray_normal.y * fScale;
						ray_step.z = ray_normal.z * fScale;
					}
					
					pos[k++] = px;
					pos[k++] = py;
					// Same flip of z as the ray normal above.
					pos[k++] = volumeSizeZ - pz - 1.0;
					
					if (x > left) {
						// The spline tangent between this column and the one before it.
						Vector3d side = new Vector3d(pos[k - 3] - pos[k - 6], pos[k - 2] - pos[k - 5], pos[k - 1] - pos[k - 4]);
						// up × tangent gives a horizontal direction across the slab; it is
						// normalized and halved, so neighbouring slab rays lie half a unit apart.
						side.cross(up, side);
						side.normalize();
						envRayDirs[k - 3] = side.x / 2.0;
						envRayDirs[k - 2] = side.y / 2.0;
						envRayDirs[k - 1] = side.z / 2.0;
					}
					
					rayOrigin.x = px;
					rayOrigin.y = py;
					rayOrigin.z = volumeSizeZ - pz - 1.0;
					rayDirection.x = ray_normal.x;
					rayDirection.y = ray_normal.y;
					rayDirection.z = ray_normal.z;
					
					if (hitBoundingBox(m_MinB, m_MaxB, rayOrigin, rayDirection, hit)) {
						if (firstHit < 0) {
							firstHit = x;
						}
						lastHit = x;
					}
				}
			}
			
			// Copies the side step of the column before into the last stored column.
			envRayDirs[k - 3] = envRayDirs[k - 6];
			envRayDirs[k - 2] = envRayDirs[k - 5];
			envRayDirs[k - 1] = envRayDirs[k - 4];
			
			// Pads the hit range by 20 columns on each side so the edges of the implant are not
			// cut off.
			firstHit -= 20;
			lastHit += 20;
			
			// The buffer covers only the padded hit columns, clipped to the image.
			int start = Math.max(left, firstHit);
			int end = Math.min(right, lastHit);
			int xlen = end - start;
			int ylen = bottom - top;
			
			if (xlen <= 0 || ylen <= 0) return;
			
			if (buff != null && buff.getWidth() == xlen && buff.getHeight() == ylen) {
				Arrays.fill(rgb, 0);
			} else {
				buff = new BufferedImage(xlen, ylen, BufferedImage.TYPE_INT_ARGB);
				rgb = ImageTools.getArray24(buff);
			}
			
			// Moves each ray's start from the spline point down to row top, one ray step per
			// skipped row.
			double offX = top * ray_step.x;
			double offY = top * ray_step.y;
			double offZ = top * ray_step.z;
			
			final int sliceSize = m_ImpVoxSizeZ * m_ImpVoxSizeY;
			// Rounds half the thickness up: 2 voxels gives 1, so slab offsets -1, 0 and 1 are
			// sampled; 5 voxels gives 3 and seven rays.
			int halfThickness = (int)(m_PanThicknessInVoxels * 0.5 + 0.5);
			int maxHits = 0;
			
			// count the set voxels along each ray through the panorama slab
			for (int x = start; x < end; x++) {
				// Position index from the column offset from left, assuming one stored spline
				// sample per column.
				int p = (x - left) * 3;
				double baseX = pos[p] + offX;
				double baseY = pos[p + 1] + offY;
				double baseZ = pos[p + 2] + offZ;
				double sideX = envRayDirs[p];
				double sideY = envRayDirs[p + 1];
				double sideZ = envRayDirs[p + 2];
				
				// Each slab offset starts a parallel ray shifted sideways by slize times the side
				// step.
				for (int slize = -halfThickness; slize <= halfThickness; slize++) {
					double xr = baseX + slize * sideX;
					double yr = baseY + slize * sideY;
					double zr = baseZ + slize * sideZ;
					
					for (int y = top; y < bottom; y++) {
						// Full 3D mapping with the unscaled matrix, unlike the plane and sectional
						// drawings.
						int ix = (int)(m_AInIv.m00 * xr + m_AInIv.m01 * yr + m_AInIv.m02 * zr + m_AInIv.m03);
						if (ix >= 0 && ix < m_ImpVoxSizeX) {
							int iy = (int)(m_AInIv.m10 * xr + m_AInIv.m11 * yr + m_AInIv.m12 * zr + m_AInIv.m13);
							if (iy >= 0 && iy < m_ImpVoxSizeY) {
								int iz = (int)(m_AInIv.m20 * xr + m_AInIv.m21 * yr + m_AInIv.m22 * zr + m_AInIv.m23);
								if (iz >= 0 && iz < m_ImpVoxSizeZ) {
									int m = sliceSize * ix + m_ImpVoxSizeY * iz + iy;
									int m1 = m >> 3;
									int m2 = m & 7;
									if (m < 0) m2 = m2 != 0 ? m2 | ~7 : 0;
									
									if ((m_VoxelData[m1] & 0xff & m_MASK[m2]) > 0) {
										int n = (y - top) * xlen + (x - start);
										rgb[n]++;
										if (rgb[n] > maxHits) {
											maxHits = rgb[n];
										}
									}
								}
							}
						}
						// One ray step per image row, so row y samples the point (y - top) steps
						// below the ray start.
						xr += ray_step.x;
						yr += ray_step.y;
						zr += ray_step.z;
					}
				}
			}
			
			// map the hit counts to color and opacity
			if (maxHits > 0) {
				// A floor of 16 keeps sparse hits from being drawn at full strength.
				if (maxHits < 16) {
					maxHits = 16;
				}
				// Counts above half the maximum brighten the colour, counts up to half only raise
				// opacity.
				int halfHits = maxHits / 2;
				int red = (rgb5 & 0xff0000) >> 16;
				int green = (rgb5 & 0xff00) >> 8;
				int blue = (rgb5 & 0xff) >> 0;
				
				for (int i = 0; i < rgb.length; i++) {
					int hits = rgb[i];
					if (hits > 0) {
						if (hits > halfHits) {
							// Example: maxHits 16, halfHits 8, hits 12 gives add (4 * 2 * 128) / 8
							// = 128, so each channel gains 128 and is clamped at 255.
							int add = (hits - halfHits) * 2 * 128 / halfHits;
							int r = red + add;
							if (r > 255) {
								r = 255;
							}
							int g = green + add;
							if (g > 255) {
								g = 255;
							}
							int b = blue + add;
							if (b > 255) {
								b = 255;
							}
							// Brightened pixels get fixed alpha 0xc0, 192.
							rgb[i] = 0xc0000000 | r << 16 | g << 8 | b;
						} else {
							// Example: halfHits 8 and hits 4 gives alpha 127; hits 8 gives 255,
							// clamped to 192.
							int alpha = hits * 255 / halfHits;
							if (alpha > 192) {
								alpha = 192;
							}
							rgb[i] = alpha << 24;
							rgb[i] |= rgb5;
						}
					}
				}
			}
			
			// Pixels without hits stay 0, so the edge marking below finds the implant's outline.
			markBinaryEdge(rgb, buff.getWidth(), buff.getHeight());
			
			g2D.drawImage(buff, (int) (start + m_Translation.x * m_CurScale),
								(int) (top + m_Translation.y * m_CurScale), null);
			
			g2D.setComposite(prevComp);

			g2D.setStroke(new BasicStroke(1.0f));

			g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,	RenderingHints.VALUE_ANTIALIAS_ON);				
			
			if(showStick && !m_ShowExtension) {
				drawStick(g2D, curScale);				
			}
			
			drawSafetyShapes(g2D);			
			
			if(m_Activated && !ctrlPntsOnly) {
				drawCtrlPoints(g2D, curScale);
			}
			
			g2D.dispose();
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Draws each visible control point as an 8-pixel disc around its scaled, rounded position; the
	 * black outline is drawn before the white fill, which covers most of it.
	 */
	private void drawCtrlPoints(Graphics2D g2D, double curScale) 
	{
		g2D.setColor(Color.BLACK);
		g2D.setStroke(new BasicStroke(2f));

		if(m_CtrlPnt1.isVisible()) 
		{
			g2D.drawOval((int)(m_CtrlPnt1.m_X * curScale + 0.5)- 4,  (int)(m_CtrlPnt1.m_Y * curScale + 0.5) - 4, 8, 8);
			g2D.setColor(Color.WHITE);
			g2D.fillOval((int)(m_CtrlPnt1.m_X * curScale + 0.5)- 4,  (int)(m_CtrlPnt1.m_Y * curScale + 0.5) - 4, 8, 8);
		}
		
		if(m_CtrlPnt2.isVisible()) 
		{
			g2D.setColor(Color.BLACK);
			g2D.drawOval((int)(m_CtrlPnt2.m_X * curScale + 0.5)- 4,  (int)(m_CtrlPnt2.m_Y * curScale + 0.5) - 4, 8, 8);
			g2D.setColor(Color.WHITE);
			g2D.fillOval((int)(m_CtrlPnt2.m_X * curScale + 0.5)- 4,  (int)(m_CtrlPnt2.m_Y * curScale + 0.5) - 4, 8, 8);
		}

	}

	/**
	 * Draws the axis through both control points, extended by their spacing beyond each end, so
	 * the stick is three times their distance: points (10,10) and (10,20) give a line from (10,0)
	 * to (10,30) before scaling.
	 */
	private void drawStick(Graphics2D g2D, double curScale) 
	{
		if (m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible()) {
			double dx = (m_CtrlPnt2.m_X)-(m_CtrlPnt1.m_X);
			double dy = (m_CtrlPnt2.m_Y)-(m_CtrlPnt1.m_Y);

			g2D.drawLine(
					(int)((m_CtrlPnt1.m_X - dx) * curScale + 0.5), (int)((m_CtrlPnt1.m_Y - dy) * curScale + 0.5), 
					(int)((m_CtrlPnt2.m_X + dx) * curScale + 0.5), (int)((m_CtrlPnt2.m_Y + dy) * curScale + 0.5));
		}
	}

	/**
	 * Translate first, then scale, since the path and the translation are both in model units.
	 */
	private void drawCylinderShape(Graphics2D g2D, GeneralPath gp)
	{
		Shape transShape = m_TranslateTrans.createTransformedShape(gp);
		Shape scaledShape = m_ScaleTrans.createTransformedShape(transShape);
		
		Composite prevComp = g2D.getComposite();
		// Fills at 20 percent opacity, then restores the composite so only the fill is translucent
		// and the outline stays opaque.
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
		g2D.fill(scaledShape);
		g2D.setComposite(prevComp);
		
		g2D.setStroke(new BasicStroke(1.0f));
		g2D.draw(scaledShape);
	}
	
	/**
	 * Each safety area is drawn when it exists and is either switched on or in collision, so a
	 * collision shows it even while it is switched off.
	 */
	private void drawSafetyShapes(Graphics2D g2D) {
		
		if(m_ImplantSafetyShape != null && (m_ShowImplantSafetyArea || m_ImplantCollisionDetected)) {
			
			Shape transShape = m_TranslateTrans.createTransformedShape(m_ImplantSafetyShape);
			Shape scaledShape = m_ScaleTrans.createTransformedShape(transShape);
			
			Composite prevComp = g2D.getComposite();
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
			g2D.fill(scaledShape);
			g2D.setComposite(prevComp);
			
			g2D.setStroke(new BasicStroke(1.0f));
			
			// The red outline appears only on collision; otherwise the area is a fill without
			// outline.
			if(m_ImplantCollisionDetected) {
				g2D.setColor(Color.RED);
				g2D.draw(scaledShape);				
			}
		}
		
		// The nerve area is never filled, only outlined with a red dashed line, and the previous
		// colour is restored afterwards.
		if(m_NerveSafetyShape != null && (m_ShowNerveSafetyArea || m_NerveCollisionDetected)) {
			
			Shape transShape = m_TranslateTrans.createTransformedShape(m_NerveSafetyShape);
			Shape scaledShape = m_ScaleTrans.createTransformedShape(transShape);
			
			float[] dashArray = {2.0f};
			// Dash and gap of 2 pixels each, with round caps.
			g2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 2f, dashArray, 2f));

			Color prevCol = g2D.getColor();
			g2D.setColor(Color.RED);
			g2D.draw(scaledShape);
			g2D.setColor(prevCol);
		}
	}

	/**
	 * A null vector clears all control-point state; otherwise the vector must hold at least two
	 * points, taken from indices 0 and 1.
	 */
	@Override
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts) 
	{
		if(ctrlPnts == null) 
		{
			m_CtrlPnts = null;
			m_CtrlPnt1 = null;
			m_CtrlPnt2 = null;
			m_CtrlPntsSet = false;	
			m_AttachedPnt1 = null;
			m_AttachedPnt2 = null;
		} 
		else 
		{
			m_CtrlPnts = ctrlPnts;
			m_CtrlPnt1 = m_CtrlPnts.get(0);
			m_CtrlPnt2 = m_CtrlPnts.get(1);
			m_CtrlPntsSet = true;
			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;
		}
	}

    /**
     * Like setCtrlPoints above; in addition, for slice type 1 with no outline yet, builds a
     * rectangle of the given width centred on the segment between the control points as the
     * implant outline.
     */
    public void setCtrlPoints(Vector<PointProjection> ctrlPnts, double width) 
	{
		if(ctrlPnts == null) 
		{
			m_CtrlPnts = null;
			m_CtrlPnt1 = null;
			m_CtrlPnt2 = null;
			m_CtrlPntsSet = false;	
			m_AttachedPnt1 = null;
			m_AttachedPnt2 = null;
		} 
		else 
		{
			m_CtrlPnts = ctrlPnts;
			m_CtrlPnt1 = m_CtrlPnts.get(0);
			m_CtrlPnt2 = m_CtrlPnts.get(1);
			m_CtrlPntsSet = true;
			m_AttachedPnt1 = m_CtrlPnt1;
			m_AttachedPnt2 = m_CtrlPnt2;

			// build a rectangular cut line of the given width along the control points in the panoramic view
			if(hasCutLine() == false && m_SliceType == 1) {
		        double x0 = m_CtrlPnt1.m_X;
				double x1 = m_CtrlPnt2.m_X;
				
				double y0 = m_CtrlPnt1.m_Y;
				double y1 = m_CtrlPnt2.m_Y;

				// Half the width is offset to each side along the normal (-dir.y, dir.x) of the
				// control-point direction.
				double zHalf = width * 0.5;
			
				Vector2d dir = new Vector2d((x1-x0), (y1-y0));
				dir.normalize();
				
				Vector<Point2d> cutLinePoints = new Vector<Point2d>();
								
				// Example: points (0,0) and (0,10) with width 4 give dir (0,1) and corners (-2,0),
				// (2,0), (2,10), (-2,10) in this order.
				Point2d pt0 = new Point2d(x0 - dir.y * zHalf, y0 + dir.x * zHalf);
				Point2d pt0Prime = new Point2d(x0 + dir.y * zHalf, y0 - dir.x * zHalf);
				Point2d pt1Prime = new Point2d(x1 + dir.y * zHalf, y1 - dir.x * zHalf);
				Point2d pt1 = new Point2d(x1 - dir.y * zHalf, y1 + dir.x * zHalf);

				cutLinePoints.add(pt0);
				cutLinePoints.add(pt0Prime);
				cutLinePoints.add(pt1Prime);
				cutLinePoints.add(pt1);			

				addPoints(cutLinePoints);
			}			
		}		
	}

	/**
	 * Positions are in unscaled model coordinates, as set up in contains. With limit checking
	 * enabled, nothing moves unless the step keeps both control points inside the data.
	 */
	@Override
	public void move(Point eventPnt) 
	{
		// The step is measured from the previous event, which contains or the last move set.
		double moveInX = eventPnt.getX() - m_PrevPnt.getX();
		double moveInY = eventPnt.getY() - m_PrevPnt.getY();
		
		// A rejected step also leaves m_PrevPnt unchanged, so the next event is measured from the
		// last accepted point.
		if(m_LimitCheck && !movementInLimits(moveInX, moveInY)) {
			return;
		}

		// Re-links the attached points to the current control points before use.
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;

		// UPPER_ROTATE turns about control point 2 by the angle from control point 1 to the event;
		// the angle is always from the unchanged control points, so the preview reflects the whole
		// drag rather than adding up steps.
		if (m_Movement == UPPER_ROTATE) 
		{
			// No rotation when the event is exactly on the grabbed point, where the angle is zero.
			if (!(eventPnt.x == (int) m_AttachedPnt1.m_X && eventPnt.y == (int) m_AttachedPnt1.m_Y)) 
			{	
				m_ScaledRotateTrans = AffineTransform.getRotateInstance(
						getAngle(eventPnt, m_AttachedPnt2, m_AttachedPnt1), m_AttachedPnt2.m_X * m_CurScale, 	m_AttachedPnt2.m_Y * m_CurScale);
				m_NonScaledRotateTrans = AffineTransform.getRotateInstance(
						getAngle(eventPnt, m_AttachedPnt2, m_AttachedPnt1), m_AttachedPnt2.m_X, 	m_AttachedPnt2.m_Y);
				m_Moved = true;
			}
		} 
		else if (m_Movement == LOWER_ROTATE) 
		{
			// LOWER_ROTATE mirrors this: pivot at control point 1, angle from control point 2 to
			// the event.
			if (!(eventPnt.x == (int) m_AttachedPnt2.m_X && eventPnt.y == (int) m_AttachedPnt2.m_Y)) 
			{
				m_ScaledRotateTrans = AffineTransform.getRotateInstance(
						getAngle(eventPnt, m_CtrlPnt1, m_AttachedPnt2), 	m_AttachedPnt1.m_X * m_CurScale, 	m_AttachedPnt1.m_Y * m_CurScale);
				m_NonScaledRotateTrans = AffineTransform.getRotateInstance(
						getAngle(eventPnt, m_CtrlPnt1, m_AttachedPnt2), 	m_AttachedPnt1.m_X, 	m_AttachedPnt1.m_Y);
				m_Moved = true;
			}
		}	else if (m_Movement == 0) {
			// Translation moves the control points right away and adds to the translate transform,
			// whereas a rotation is only applied in getAttachedPoint.
			if (!eventPnt.equals(m_PrevPnt)) 
			{
				m_TranslateTrans.translate(moveInX, moveInY);
				m_Translation.x += moveInX;
				m_Translation.y += moveInY;

				m_AttachedPnt1.m_X += moveInX;
				m_AttachedPnt1.m_Y += moveInY;
				m_AttachedPnt2.m_X += moveInX;
				m_AttachedPnt2.m_Y += moveInY;
				m_Moved = true;
			}
		}
		
		// Stored for rotate modes as well, though only the translate step and the limit check use
		// it.
		m_PrevPnt = eventPnt;
	}

	// checks that both control points stay inside the data after the move
	protected boolean movementInLimits(double moveInX, double moveInY) 
	{
		// Without control points every step is allowed.
		boolean result = true;
		
		if(m_CtrlPntsSet) {
			
			// test first end
			double eX = m_CtrlPnt1.m_X + moveInX;
			double eY = m_CtrlPnt1.m_Y + moveInY;
			
			// Point 1 must lie in (0, size], point 2 below in [0, size); e.g. size 100, x 98 and a
			// step of 3 gives 101 and the step is refused.
			if(eX <= 0 || eX > m_XSize || eY <= 0 || eY > m_YSize) {
				result = false;
			}
			
			// Point 2 is tested only when point 1 passed.
			if(result) {
				eX = m_CtrlPnt2.m_X + moveInX;
				eY = m_CtrlPnt2.m_Y + moveInY;
				
				if(eX < 0 || eX >= m_XSize || eY < 0 || eY >= m_YSize) {
					result = false;				
				}
			}
		}
		
		return result;
	}
	
	@Override
	public boolean moved() 
	{
		return m_Moved;
	}

	/**
	 * Signed angle at prev from attachedPnt to pos; vecmath's angle is in [0, pi] and the sign
	 * comes from the 2D cross product, e.g. prev (0,0), attached (1,0), pos (0,1) gives cross 1
	 * and +pi/2.
	 */
	protected double getAngle(Point pos, PointProjection prev, PointProjection attachedPnt) 
	{
		double angle = 0;
		Vector2d vec0 = new Vector2d(attachedPnt.m_X, attachedPnt.m_Y);
		Vector2d vec1 = new Vector2d(pos.getX(), pos.getY());
		Point2d origin = new Point2d(prev.m_X, prev.m_Y);
		vec0.sub(origin);
		vec1.sub(origin);

		if ((vec0.x * vec1.y - vec1.x * vec0.y) > 0) 
			angle = vec0.angle(vec1);
		else
			angle = -1 * vec0.angle(vec1);

		return angle;
	}

	@Override
	public int getMovement()
	{
		return m_Movement;
	}

	@Override
	public int getId() 
	{
		return m_Id;
	}
	
	/**
	 * Ends a drag: for translate it returns point 1, already moved; for a rotation it applies the
	 * unscaled rotation to the grabbed point, and since each call transforms the point again, a
	 * second call would rotate it twice.
	 */
	@Override
	public PointProjection getAttachedPoint() 
	{
		if(m_Movement == 0) {
			m_CtrlPnt1 = m_AttachedPnt1;
			m_CtrlPnt2 = m_AttachedPnt2;
			return m_CtrlPnt1;
		}
		if (m_Movement == LOWER_ROTATE) {
			m_CtrlPnt2.transform(m_NonScaledRotateTrans);
			return m_CtrlPnt2;
		} else {
			m_CtrlPnt1.transform(m_NonScaledRotateTrans);
			return m_CtrlPnt1;
		}
	}
	
	@Override
	public Point2f getTranslation() 
	{
		return m_Translation;
	}
	
	/**
	 * Starts a drag and returns whether pnt grabs this implant; on a hit it sets the movement mode
	 * and the start point, and a locked implant is never grabbed.
	 */
	@Override
	public boolean contains(Point pnt, double curScale, int yPos) 
	{
		boolean contains = false;
		
		if(m_Lock) return contains;
				
		// Point 1 is tested first; if the click also hits point 2 (overlapping points) the whole
		// implant is translated instead of rotated.
		if (m_CtrlPntsSet && m_CtrlPnts.get(0).isVisible() && m_CtrlPnts.get(0).contains(pnt, curScale, yPos)) 
		{
			contains = true;
			if (m_CtrlPnts.get(1).contains(pnt, curScale, yPos)) 
			{
				m_Movement = 0;
			} 
			else 
			{
				m_Movement = UPPER_ROTATE;
			}
		} 
		else if (m_CtrlPntsSet && m_CtrlPnts.get(1).isVisible() &&  m_CtrlPnts.get(1).contains(pnt, curScale, yPos)) 
		{
			contains = true;
			if (m_CtrlPnts.get(0).contains(pnt, curScale, yPos)) 
			{
				m_Movement = 0;
			} 
			else 
			{
				m_Movement = LOWER_ROTATE;
			}
		} 
		else if (m_ImplantShape != null)
		{
			// Converts the screen point to model units; yPos is added to y for the shape test.
			double pntX = pnt.getX() / curScale;
			double pntY = pnt.getY() / curScale;
						
			if(m_ImplantShape.contains(pntX, pntY + yPos))
			{
				contains = true;
				m_Movement = 0;
				
				Rectangle2D bounds = m_ImplantShape.getBounds2D();
				
				// Example: bounds x from 10 to 30 and a grab at x 14 gives min(4, 16) = 4, then
				// narrowed by the y distances.
				m_MinDistance = (int)Math.min((pntX - bounds.getMinX()), (bounds.getMaxX() - pntX));
				m_MinDistance = (int)Math.min((pntY - bounds.getMinY()), m_MinDistance);
				m_MinDistance = (int)Math.min(m_MinDistance, (bounds.getMaxY() - pntY));
			}			
		} 
		
		if (contains) 
		{
			// Start point in unscaled coordinates, matching how move computes its steps.
			m_PrevPnt = new Point((int)(pnt.x / curScale),(int)(pnt.y / curScale) + yPos);
		}
		
		return contains;
	}
	
	/**
	 * Builds a closed rectangle 20 units wide (10 on each side) along the control-point axis into
	 * m_Bounds; does nothing without control points.
	 */
	protected void defineBounds() 
	{
		if(!m_CtrlPntsSet) return;
		
		Vector<Point2f> points = new Stack<Point2f>();
		
		double x0 = 0, x1 = 0, y0 = 0,y1 = 0;
		
		x0 = m_CtrlPnt1.m_X;
		x1 = m_CtrlPnt2.m_X;
		
		y0 = m_CtrlPnt1.m_Y;
		y1 = m_CtrlPnt2.m_Y;
		
		double len = m_CtrlPnt1.distance(m_CtrlPnt2);
		
		// The axis direction scaled to length 10, so (yn, -xn) and (-yn, xn) are 10-unit offsets
		// to each side.
		double xn = (x1 - x0) / len * 10.0;
		double yn = (y1 - y0) / len * 10.0;
		
		// edge at the first control point
		points.add(new Point2f((float)(x0 + yn),(float)(y0 - xn)));
		// Inserting at the front puts the minus-side corners before the plus-side ones, giving the
		// ring order x1-, x0-, x0+, x1+, which does not cross itself.
		points.add(0, new Point2f((float)(x0 - yn),(float)(y0 + xn)));

		// edge at the second control point
		points.add(new Point2f((float)(x1 + yn),(float)(y1 - xn)));		
		points.add(0, new Point2f((float)(x1 - yn),(float)(y1 + xn)));
		
		m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		Point2f point = points.get(0);	
		
		m_Bounds.moveTo(point.x, point.y);
		
		for(Point2f p : points) 
		{
			m_Bounds.lineTo(p.x, p.y);
		}
		
		m_Bounds.closePath();				
	}

	@Override
	public int getMinFrameDistance() 
	{
		return m_MinDistance;
		
	}
	
	@Override
	public int getType() {
		return m_Type;
	}

	@Override
	public boolean viewType() {
		return false;
	}
	
	@Override
	public String getValue() {
		return null;
	}
	
	@Override
	public int getAnnotationNumber() {
		return -1;
	}
	
	/**
	 * Makes each non-zero pixel that has a zero pixel among its eight neighbours fully opaque by
	 * setting its alpha byte; neighbours outside the buffer do not count, so buffer edges are not
	 * outlined, and since setting bits keeps a pixel non-zero the order of the scan does not
	 * change the result.
	 */
	protected void markBinaryEdge(int[] rgb, int w, int h) {

		boolean isBoundary;
		int n;
		
		for(int j=0; j<h; j++) {
			for(int i=0; i<w; i++) {
				
				isBoundary = false;
				
				n = j*w+i;
				
				// The bounds part of this test cannot fail inside the loops; only the zero test
				// skips pixels.
				if(j<0 || j>=h || i<0 || i>=w || rgb[n] == 0) continue;

				if(j-1>=0 && i-1>=0 && rgb[n-w-1] == 0) 
					isBoundary = true;
				else if(j-1>=0 && rgb[n-w] == 0) 
					isBoundary = true;
				else if(j-1>=0 && i+1<w && rgb[n-w+1] == 0) 
					isBoundary = true;
				else if(i-1>=0 && rgb[n-1] == 0) 
					isBoundary = true;					
				else if(i+1<w && rgb[n+1] == 0) 
					isBoundary = true;
				else if(j+1<h && i-1>=0 && rgb[n+w-1] == 0) 
					isBoundary = true;
				else if(j+1<h && rgb[n+w] == 0) 
					isBoundary = true;
				else if(j+1<h && i+1<w && rgb[n+w+1] == 0) 
					isBoundary = true;
				
				// Only the alpha byte is raised, so the colour of the pixel stays as it was.
				if(isBoundary) { 
					rgb[n] = rgb[n] | (0xff << 24);
				}				
			}
		}
	}
	
	/**
	 * Slab-based ray versus axis-aligned box test: picks the near face on each axis the origin
	 * lies outside, takes the largest entry distance as the hit plane, and checks the other two
	 * coordinates there; an origin inside the box is a hit at the origin.
	 */
	protected boolean hitBoundingBox(double boundsMin[], double boundsMax[], Vector3d rayOrigin, Vector3d rayDir, Vector3d hit) {

		boolean inside = true;

		dir[0] = rayDir.x;
		dir[1] = rayDir.y;
		dir[2] = rayDir.z;

		origin[0] = rayOrigin.x;
		origin[1] = rayOrigin.y;
		origin[2] = rayOrigin.z;

		/* Find candidate planes */
		for (int i = 0; i < 3; i++)
			if (origin[i] < boundsMin[i]) {
				// Outside on the low side, so the ray can only enter through the minimum face.
				quadrant[i] = 1;//RIGHT;
				candidatePlane[i] = boundsMin[i];
				inside = false;
			}
			else if (origin[i] > boundsMax[i]) {
				quadrant[i] = 0;//LEFT;
				candidatePlane[i] = boundsMax[i];
				inside = false;
			}
			else {
				quadrant[i] = 2;//MIDDLE;
			}

		/* Ray origin inside bounding box */
		if (inside) {
			hit.x = origin[0];
			hit.y = origin[1];
			hit.z = origin[2];
			return (true);
		}

		/* Calculate T distances to candidate planes */
		for (int i = 0; i < 3; i++)
			if (quadrant[i] != 2 && dir[i] != 0.)
				maxT[i] = (candidatePlane[i]-origin[i])/dir[i];
			else
				maxT[i] = -1.;

		/* Get largest of the maxT's for final choice of intersection */
		int whichPlane = 0;
		// The ray enters the box at the last face it crosses, the largest distance; -1 marks axes
		// with no candidate.
		for (int i = 1; i < 3; i++)
			if (maxT[whichPlane] < maxT[i])
				whichPlane = i;

		/* Check final candidate actually inside box */
		if (maxT[whichPlane] < 0.) return (false);
		// A hit behind the origin was already rejected; here the point on the chosen plane must
		// lie within the other two ranges.
		for (int i = 0; i < 3; i++)
			if (whichPlane != i) {
				coord[i] = origin[i] + maxT[whichPlane] * dir[i];
				if (coord[i] < boundsMin[i] || coord[i] > boundsMax[i])
					return (false);
			} else {
				coord[i] = candidatePlane[i];
			}

		hit.x = coord[0];
		hit.y = coord[1];
		hit.z = coord[2];

		return (true);
	}
	
	@Override
	public boolean activated() {
		return m_Activated;
	}

	@Override
	public boolean isROI3D() {
		return false;
	}
	
	@Override
	public boolean canScale() {
		return m_CanScale;
	}
	
	public boolean hasAbutment() {
		return false;
	}
}
