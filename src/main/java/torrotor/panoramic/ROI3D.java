/*
 * Keeps a 3D box or ellipsoid region of interest as eight world corners and builds, edits,
 * measures and draws it on axial, coronal and sagittal slice views. A finishing add*Point click,
 * setCtrlPoints and each corner-changing move write the corners and call update2DElements. That
 * call rebuilds per-view corner copies, edge lengths, handles and labels, and empties the slice
 * cache. visibleOnSlice must then run for a plane and slice, since the hit tests and drawOnImage
 * do nothing without its cached outline. A hit test stores what was grabbed in m_Movement,
 * m_AttachedIndex and m_PrevPnt for the matching move method.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import belsatec.res.ResBase;

import torrotor.implant.RotationMatrix;
import torrotor.panoramic.tools.RxMathTools3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanel;
import torrotor.ui.Vec3;

import sellemex.tools.PointProjection;

/**
 *
 *  Class to handle 3D ROI 2D elements
 *
 */
public class ROI3D extends ROI2D {

    /**
     * Movement codes stored in m_Movement when a corner handle is grabbed on the sagittal (X),
     * coronal (Y) or axial (Z) view; drawOnImage and the three move methods compare m_Movement
     * against them to decide what a drag does.
     */
    public static final int POINT_TRANSLATION_X = 6;
    public static final int POINT_TRANSLATION_Y = 7;
    public static final int POINT_TRANSLATION_Z = 8;

    /**
     * Supplies the per-direction rotation matrices, base vectors, cross position and plane and box
     * transforms used to go between the world corners and the plane-local copies.
     */
    private CubeOrientation m_CO;

    /**
     * Set by update2DElements when the box edge along a view's normal is parallel to that view's
     * base vector; only then are that view's handles visible, and the cut line is drawn solid
     * instead of dotted.
     */
    private boolean m_IsParallelA, m_IsParallelS, m_IsParallelC;

    private AffineTransform m_ScaleTrans = new AffineTransform();
    /**
     * Three-decimal format for the volume strings, which are shown in cm³.
     */
    protected DecimalFormat m_VolumeFormat = new DecimalFormat("0.000");

    /**
     * Text labels for the sagittal, coronal and axial views; update2DElements creates them with
     * indices 0, 1 and 2, and drawOnImage compares m_AttachedIndex with that index to highlight a
     * dragged label.
     */
    public Label2D m_LabelS, m_LabelC, m_LabelA;

    /**
     * Four corner handles per view in plane-local 2D coordinates, created once in
     * update2DElements. Axial handles are corners 0, 1, 2, 3 as (x,y); sagittal are 0, 3, 6, 5 as
     * (y,z); coronal are 0, 1, 4, 5 as (x,z). Handle index i is the i-th corner of its list.
     */
    protected Vector<PointProjection> m_CtrlPntProjectionA = new Vector<PointProjection>();
    protected Vector<PointProjection> m_CtrlPntProjectionC = new Vector<PointProjection>();
    protected Vector<PointProjection> m_CtrlPntProjectionS = new Vector<PointProjection>();
    
    /**
     * World corners. In every plane-local copy, corner 0 is the low corner, 0→1 runs along x, 0→3
     * along y and 0→5 along z, with 2, 4, 6 and 7 completing the box. Until the first click or
     * setCtrlPoints the slots are null.
     */
    private Point3d m_CtrlPnts3D[] = new Point3d[8];
    /**
     * Plane-local copies of the corners for the axial (A), coronal (C) and sagittal (S) views.
     * update2DElements rebuilds them from the world corners, and the move methods edit them
     * directly before recomputing the world corners from them.
     */
    private Point3d m_CtrlPnts3DA[] = null;
    private Point3d m_CtrlPnts3DC[] = null;
    private Point3d m_CtrlPnts3DS[] = null;

    /**
     * Edge lengths in voxels from corner 0 to corners 1, 3 and 5; they are multiplied by
     * m_PixelSize for the displayed sizes and for the volume.
     */
    protected double m_XDim, m_YDim, m_ZDim;
    private String m_StrVol;

    /**
     * Voxel count along z from setDataDimensions, and the largest rounded corner z from
     * updateLimits.
     */
    private int m_ZSize, m_MaxZ;

    private boolean m_FirstX = true;
    private boolean m_FirstY = true;
    private boolean m_FirstZ = true;

    /**
     * Half the thickness of the box a first click creates, and the minimum in-plane side a second
     * click must span. With 5.0, a first click gives a 10-voxel-deep box, and a second click
     * closer than 10 voxels to corner 0 is ignored.
     */
    private double m_MinDepth = 5.0;
    
    /**
     * Flipped by each setActivated(true). When on, the label shows the mean, standard deviation
     * and range rows, and region ROIs also show their volume and size rows.
     */
    private boolean m_BigMode = false;
    private Stroke m_DotStroke;

    /**
     * Seed point of a region ROI in world coordinates. update2DElements refreshes its per-view 2D
     * projections, and handle drags are refused if they would pull a corner past it.
     */
    private Point3d m_SeedPoint;   
    private Point2d m_SeedPointA, m_SeedPointC, m_SeedPointS;
    
    private Color m_RegionColor;
    private String m_StrRegionVol;
    /**
     * Region volume in voxels; updateLabel turns it into cm³ with the pixel size.
     */
    private int m_RegionVol;
    
    private int m_GlobalThreshold;
    private int m_LocalThreshold;
    private int m_FilterOptions;
    
    /**
     * Cut-line outlines keyed by plane name plus slice number, e.g. "Z37". visibleOnSlice fills
     * the table, the hit tests and drawOnImage read it, and each update2DElements replaces it with
     * an empty table.
     */
    private Hashtable<String,Vector<Point2d>> m_CutLineCache= new Hashtable<String,Vector<Point2d>>();
    
    /**
     * Pending x shift in slice units, recorded by convertLabelPnt when a label at its default spot
     * is moved to the right of the shape. The next label drag on that view applies it once in
     * place of the drag's x change.
     */
    private double m_LabelShiftAX;
    private double m_LabelShiftSX;
    private double m_LabelShiftCX;

    
    /**
     * Stores the orientation helper and builds the dotted stroke, 1 pixel wide with a 2-on, 2-off
     * dash, used for cut lines on views that are not square to the box.
     */
    public ROI3D(Stroke stroke, Color color, boolean shadow, double pixelSize, String moduleKey, int type, CubeOrientation co) {
        super(stroke,color,shadow,pixelSize,moduleKey,type);
        m_CO = co;
        m_Type = type;
        float dash1[] = {2.f};
        m_DotStroke = new BasicStroke(1.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_BEVEL,2.0f,dash1,2.0f);
    }

    @Override
    @SuppressWarnings("unused")
    public void setDataDimensions(int xSize, int ySize, int zSize) {
        // Voxel counts per axis. pointInLimits accepts 0 ≤ coordinate < size, so these must be set
        // before any point is added or every click is rejected.
        m_XSize = xSize;
        m_YSize = ySize;
        m_ZSize = zSize;
    }

    @Override
    public void setActivated(boolean activated) {
        // Each activation flips m_BigMode, so activating twice returns to the short label;
        // deactivating always clears it.
        if (activated) m_BigMode = !m_BigMode;
        else m_BigMode = false;
        m_Activated = activated;
    }

    /**
     * No-op overrides: the corners are built by addAxialPoint, addSagittalPoint and
     * addCoronalPoint instead of the 2D point methods.
     */
    @Override
    @SuppressWarnings("unused")
    public void addPoint(Point p, int name, int movement) {}

    @Override
    @SuppressWarnings("unused")
    public void addPoint(Point p) {}

    @Override
    @SuppressWarnings("unused")
    public void addPoint(double x, double y, Label2D l) {}

    /**
     * Set control points
     */ 
    public void setCtrlPoints(Point3d[] cps) {
        // Keeps the given array itself, not a copy. All eight corners must be non-null, because
        // update2DElements measures edges between them; m_Done lets visibleOnSlice and drawOnImage
        // work.
        m_CtrlPnts3D = cps;
        updateLimits();
        m_Done = true;
        update2DElements();
    }
    
    /**
     * Set other things when viewpoint is changed
     */
    public void viewPointChanged() {
        // Recomputes the plane-local corners, handles and labels from the world corners through
        // the current orientation, and empties the slice cache.
        update2DElements();
    }
    
    /**
     * Get control points
     */ 
    public Point3d[] getCtrlPoints() {
        // An array clone is shallow: the caller gets a new array but the same Point3d objects, so
        // changing those points alters this ROI without refreshing its bounds or caches.
        return m_CtrlPnts3D.clone();
    }

    /**
     * Two-click construction from the axial view. A negative orientation mirrors the click, so x
     * 30 in a 512-wide volume becomes 482. The first click stores a zero-width box 2·m_MinDepth
     * deep around z. The second sets the in-plane rectangle and a depth equal to the chosen side.
     */
    public void addAxialPoint(int x, int y, int z, int xOrientation, int yOrientation, boolean dim3) {
        if (xOrientation < 0) x = m_XSize - x;
        if (yOrientation < 0) y = m_YSize - y;
        // Clicks outside the volume are ignored and change no state.
        if (!pointInLimits(x,y,z)) return;
        // Points are built in the axial frame and passed through rotatePnt to get the world
        // corners.
        RotationMatrix rm = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);
        if (m_First) {
            // Both depth faces must lie inside the volume; otherwise the click is dropped and
            // m_First stays set.
            if (!pointInLimits(x,y,z - m_MinDepth)) return;
            if (!pointInLimits(x,y,z + m_MinDepth)) return;
            if (m_CtrlPnts3DA == null) m_CtrlPnts3DA = new Point3d[8];
            // Corners 0–3 form the near face at z − m_MinDepth and 4–7 the far face at z +
            // m_MinDepth, all at the clicked (x,y).
            for (int i=0;i<4;i++) {
                Point3d p = new Point3d(x, y, z - m_MinDepth);
                m_CtrlPnts3DA[i] = p;
                m_CtrlPnts3D[i] = rm.rotatePnt(p);
            }
            for (int i=4;i<8;i++) {
                Point3d p = new Point3d(x, y, z + m_MinDepth);
                m_CtrlPnts3DA[i] = p;
                m_CtrlPnts3D[i] = rm.rotatePnt(p);
            }
            m_First = false;
        } else {
            Point3d pd = new Point3d(x,y,z);
            Point3d p1 = m_CtrlPnts3DA[0];
            // A second click within 2·m_MinDepth of corner 0 is ignored, and m_First is already
            // false, so a later click can still finish the box.
            if (pd.distance(p1) < (2.0*m_MinDepth)) return;
            double minX = Math.min(p1.x,x);
            double minY = Math.min(p1.y,y);
            double dx,dy;
            // With a mirrored axis the side is measured from corner 2, the opposite in-plane
            // corner, instead of corner 0.
            if (xOrientation > 0) {
                dx = Math.abs(p1.x - x);
            } else {
                dx = Math.abs(m_CtrlPnts3DA[2].x - x);
            }
            if (yOrientation > 0) {
                dy = Math.abs(p1.y - y);
            } else {
                dy = Math.abs(m_CtrlPnts3DA[2].y - y);
            }
            // Sides shorter than m_MinDepth are rejected.
            if (dx < m_MinDepth || dy < m_MinDepth) return;
            double minDiff;
            // Example: corner 0 at (100,100,45), click at (140,130,50), positive orientations, so
            // dx is 40 and dy is 30. Without dim3, minDiff is 30 and the box spans x 100–140, y
            // 100–130, z 35–65. With dim3, both sides become 40 and z spans 30–70, making a cube.
            if (dim3) {
                minDiff = Math.max(dx,dy);
                dx=minDiff;dy=minDiff;
            } else {
                minDiff = Math.min(dx,dy);
            }
            // Half the chosen side gives the depth on each side of the clicked z.
            minDiff = 0.5*minDiff;
            // The far in-plane corner must be inside the volume at both depth faces, or the click
            // is dropped.
            if (!pointInLimits(minX+dx,minY+dy,z-minDiff)) {
                return;
            }
            if (!pointInLimits(minX+dx,minY+dy,z+minDiff)) {
                return;
            }
            // Corners follow the shared layout: 0 (minX,minY), 1 (maxX,minY), 2 (maxX,maxY) and 3
            // (minX,maxY) on the near face, with 5, 4, 7 and 6 above them on the far face.
            Point3d p = new Point3d(minX,minY,z-minDiff);
            m_CtrlPnts3D[0] = rm.rotatePnt(p);
            p = new Point3d(minX,minY,z+minDiff);
            m_CtrlPnts3D[5] = rm.rotatePnt(p);
            p = new Point3d(minX+dx,minY,z-minDiff);
            m_CtrlPnts3D[1] = rm.rotatePnt(p);
            p = new Point3d(minX+dx,minY,z+minDiff);
            m_CtrlPnts3D[4] = rm.rotatePnt(p);
            p = new Point3d(minX+dx,minY+dy,z-minDiff);
            m_CtrlPnts3D[2] = rm.rotatePnt(p);
            p = new Point3d(minX+dx,minY+dy,z+minDiff);
            m_CtrlPnts3D[7] = rm.rotatePnt(p);
            p = new Point3d(minX,minY+dy,z-minDiff);
            m_CtrlPnts3D[3] = rm.rotatePnt(p);
            p = new Point3d(minX,minY+dy,z+minDiff);
            m_CtrlPnts3D[6] = rm.rotatePnt(p);
            // Marks the box finished, then refreshes the rounded bounds and the per-view data.
            m_Done = true;
            updateLimits();
            update2DElements();
        }
    }

    /**
     * Same two-click construction as addAxialPoint, in the sagittal frame: the clicked plane spans
     * y and z, and the depth runs along x.
     */
    public void addSagittalPoint(int x, int y, int z, int yOrientation, int zOrientation, boolean dim3) {
        if (yOrientation < 0) y = m_YSize - y;
        if (zOrientation < 0) z = m_ZSize - z;
        if (!pointInLimits(x,y,z)) return;
        RotationMatrix rm = m_CO.getRotationMatrix(CubeOrientation.DIR_X);
        if (m_First) {
            if (!pointInLimits(x-m_MinDepth,y,z)) return;
            if (!pointInLimits(x+m_MinDepth,y,z)) return;
            if (m_CtrlPnts3DS == null) m_CtrlPnts3DS = new Point3d[8];
            for (int i=0;i<8;i++) {
                // Corners 0, 3, 6 and 5, the ones the sagittal handles use, form the x −
                // m_MinDepth face; the rest form the x + m_MinDepth face.
                if (i == 0 || i == 3 || i == 6 || i == 5) {
                    Point3d p = new Point3d(x-m_MinDepth,y,z);
                    m_CtrlPnts3DS[i] = p;
                    m_CtrlPnts3D[i] = rm.rotatePnt(p);
                } else {
                    Point3d p = new Point3d(x+m_MinDepth,y,z);
                    m_CtrlPnts3DS[i] = p;
                    m_CtrlPnts3D[i] = rm.rotatePnt(p);
                }
            }
            m_First = false;
        } else {
            Point3d pd = new Point3d(x,y,z);
            Point3d p1 = m_CtrlPnts3DS[0];
            if (pd.distance(p1) < (2.0*m_MinDepth)) return;
            double minY = Math.min(p1.y,y);
            double minZ = Math.min(p1.z,z);
            double dy,dz;
            if (yOrientation > 0) {
                dy = Math.abs(p1.y - y);
            } else {
                // Corner 6 is the opposite corner of that face, used when an axis is mirrored.
                dy = Math.abs(m_CtrlPnts3DS[6].y - y);
            }
            if (zOrientation > 0) {
                dz = Math.abs(p1.z - z);
            } else {
                dz = Math.abs(m_CtrlPnts3DS[6].z - z);
            }
            if (dy < m_MinDepth || dz < m_MinDepth) return;
            double minDiff;
            if (dim3) {
                minDiff = Math.max(dy,dz);
                dy=minDiff;dz=minDiff;
            } else {
                minDiff = Math.min(dy,dz);
            }
            minDiff = 0.5*minDiff;
            // The far-corner test uses 2·minDiff along both y and z. With dim3 that equals both
            // sides; otherwise it equals the shorter side.
            if (!pointInLimits(x-minDiff,minY+2.0*minDiff,minZ+2.0*minDiff)) {
                return;
            }
            if (!pointInLimits(x+minDiff,minY+2.0*minDiff,minZ+2.0*minDiff)) {
                return;
            }
            // Sagittal layout: 0 is (x−,minY,minZ) and 1 its x+ twin, 3 and 2 are at minY+dy, 6
            // and 7 are at both maxima, and 5 and 4 are at minZ+dz.
            Point3d p = new Point3d(x-minDiff,minY,minZ);
            m_CtrlPnts3D[0] = rm.rotatePnt(p);
            p = new Point3d(x+minDiff,minY,minZ);
            m_CtrlPnts3D[1] = rm.rotatePnt(p);
            p = new Point3d(x-minDiff,minY+dy,minZ);
            m_CtrlPnts3D[3] = rm.rotatePnt(p);
            p = new Point3d(x+minDiff,minY+dy,minZ);
            m_CtrlPnts3D[2] = rm.rotatePnt(p);
            p = new Point3d(x-minDiff,minY+dy,minZ+dz);
            m_CtrlPnts3D[6] = rm.rotatePnt(p);
            p = new Point3d(x+minDiff,minY+dy,minZ+dz);
            m_CtrlPnts3D[7] = rm.rotatePnt(p);
            p = new Point3d(x-minDiff,minY,minZ+dz);
            m_CtrlPnts3D[5] = rm.rotatePnt(p);
            p = new Point3d(x+minDiff,minY,minZ+dz);
            m_CtrlPnts3D[4] = rm.rotatePnt(p);
            m_Done = true;
            updateLimits();
            update2DElements();
        }
    }

    /**
     * Coronal counterpart: the clicked plane spans x and z, and the depth runs along y. Corners 0,
     * 1, 5 and 4 form the y − m_MinDepth face, and corner 4 is the opposite corner used with
     * mirrored axes.
     */
    public void addCoronalPoint(int x, int y, int z, int xOrientation, int zOrientation, boolean dim3) {
        if (xOrientation < 0) x = m_XSize - x;
        if (zOrientation < 0) z = m_ZSize - z;
        if (!pointInLimits(x,y,z)) return;
        RotationMatrix rm = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);
        if (m_First) {
            if (!pointInLimits(x,y-m_MinDepth,z)) return;
            if (!pointInLimits(x,y+m_MinDepth,z)) return;
            if (m_CtrlPnts3DC == null) m_CtrlPnts3DC = new Point3d[8];
            for (int i=0;i<8;i++) {
                if (i == 0 || i == 1 || i == 5 || i == 4) {
                    Point3d p = new Point3d(x,y-m_MinDepth,z);
                    m_CtrlPnts3DC[i] = p;
                    m_CtrlPnts3D[i] = rm.rotatePnt(p);
                } else {
                    Point3d p = new Point3d(x,y+m_MinDepth,z);
                    m_CtrlPnts3DC[i] = p;
                    m_CtrlPnts3D[i] = rm.rotatePnt(p);
                }
            }
            m_First = false;
        } else {
            Point3d pd = new Point3d(x,y,z);
            Point3d p1 = m_CtrlPnts3DC[0];
            if (pd.distance(p1) < (2.0*m_MinDepth)) return;
            double minX = Math.min(p1.x,x);
            double minZ = Math.min(p1.z,z);
            double dx,dz;
            if (xOrientation > 0) {
                dx = Math.abs(p1.x - x);
            } else {
                dx = Math.abs(m_CtrlPnts3DC[4].x - x);
            }
            if (zOrientation > 0) {
                dz = Math.abs(p1.z - z);
            } else {
                dz = Math.abs(m_CtrlPnts3DC[4].z - z);
            }
            if (dx < m_MinDepth || dz < m_MinDepth) return;
            double minDiff;
            if (dim3) {
                minDiff = Math.max(dx,dz);
                dx=minDiff;dz=minDiff;
            } else {
                minDiff = Math.min(dx,dz);
            }
            minDiff = 0.5*minDiff;
            if (!pointInLimits(minX+2.0*minDiff,y-minDiff,minZ+2.0*minDiff)) {
                return;
            }
            if (!pointInLimits(minX+2.0*minDiff,y+minDiff,minZ+2.0*minDiff)) {
                return;
            }
            // Coronal layout: 0 is (minX,y−,minZ) with 3 as its y+ twin, 1 and 2 are at minX+dx, 4
            // and 7 are at both maxima, and 5 and 6 are at minZ+dz.
            Point3d p = new Point3d(minX,y-minDiff,minZ);
            m_CtrlPnts3D[0] = rm.rotatePnt(p);
            p = new Point3d(minX,y+minDiff,minZ);
            m_CtrlPnts3D[3] = rm.rotatePnt(p);
            p = new Point3d(minX+dx,y-minDiff,minZ);
            m_CtrlPnts3D[1] = rm.rotatePnt(p);
            p = new Point3d(minX+dx,y+minDiff,minZ);
            m_CtrlPnts3D[2] = rm.rotatePnt(p);
            p = new Point3d(minX+dx,y-minDiff,minZ+dz);
            m_CtrlPnts3D[4] = rm.rotatePnt(p);
            p = new Point3d(minX+dx,y+minDiff,minZ+dz);
            m_CtrlPnts3D[7] = rm.rotatePnt(p);
            p = new Point3d(minX,y-minDiff,minZ+dz);
            m_CtrlPnts3D[5] = rm.rotatePnt(p);
            p = new Point3d(minX,y+minDiff,minZ+dz);
            m_CtrlPnts3D[6] = rm.rotatePnt(p);
            m_Done = true;
            updateLimits();
            update2DElements();
        }
    }      
    
    /**
     * Central refresh after any corner change. It rebuilds the three plane-local corner sets with
     * unrotatePnt, projects the seed point, measures the edges, empties the cut-line cache, places
     * handles and labels, and rebuilds the label text. Every cached outline is dropped here, so
     * visibleOnSlice has to run again before drawing or hit testing.
     */
    public void update2DElements() {
        int counter=0;
        RotationMatrix rm = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);
        counter=0;
        // The plane copies are allocated on first use; later calls put new points into the same
        // arrays.
        if (m_CtrlPnts3DA == null) m_CtrlPnts3DA = new Point3d[8];
        for (Point3d p : m_CtrlPnts3D) {
            m_CtrlPnts3DA[counter] = rm.unrotatePnt(p);
            counter++;
        }
        rm = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);
        counter=0;
        if (m_CtrlPnts3DC == null) m_CtrlPnts3DC = new Point3d[8];
        for (Point3d p : m_CtrlPnts3D) {
            m_CtrlPnts3DC[counter] = rm.unrotatePnt(p);
            counter++;
        }         
        rm = m_CO.getRotationMatrix(CubeOrientation.DIR_X);
        counter=0;
        if (m_CtrlPnts3DS == null) m_CtrlPnts3DS = new Point3d[8];
        for (Point3d p : m_CtrlPnts3D) {
            m_CtrlPnts3DS[counter] = rm.unrotatePnt(p);
            counter++;
        }
        // Each view keeps the seed's two in-plane coordinates: axial (x,y), coronal (x,z) and
        // sagittal (y,z).
        if (m_SeedPoint != null) {
            rm = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);
            Point3d seedPoint = rm.unrotatePnt(m_SeedPoint);
            m_SeedPointA = new Point2d (seedPoint.x,seedPoint.y);
            rm = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);
            seedPoint = rm.unrotatePnt(m_SeedPoint);
            m_SeedPointC = new Point2d (seedPoint.x,seedPoint.z);
            rm = m_CO.getRotationMatrix(CubeOrientation.DIR_X);
            seedPoint = rm.unrotatePnt(m_SeedPoint);
            m_SeedPointS = new Point2d (seedPoint.y,seedPoint.z);            
        }
        
        m_XDim = m_CtrlPnts3D[0].distance(m_CtrlPnts3D[1]);
        m_YDim = m_CtrlPnts3D[0].distance(m_CtrlPnts3D[3]);  
        m_ZDim = m_CtrlPnts3D[0].distance(m_CtrlPnts3D[5]); 
        // A fresh table discards every outline computed for the previous geometry.
        m_CutLineCache = new Hashtable<String,Vector<Point2d>>();
        
        PointProjection dp;
        // Handles are created only once. All three vectors are filled together, so checking the
        // axial one covers all three; each gets its index 0–3 and the same shape settings.
        if (m_CtrlPntProjectionA.isEmpty()) {
            dp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionA.add(dp);
            dp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionA.add(dp);
            dp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionA.add(dp);
            dp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionA.add(dp);
            
            dp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionS.add(dp);
            dp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionS.add(dp);
            dp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionS.add(dp);
            dp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionS.add(dp);
            
            dp = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionC.add(dp);
            dp = new PointProjection(1, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionC.add(dp);
            dp = new PointProjection(2, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionC.add(dp);
            dp = new PointProjection(3, 10, PointProjection.RECTANGLE, 10);
            m_CtrlPntProjectionC.add(dp);
            
        }

        // The depth edge 0→5 is compared with the Z base vector to decide axial handle visibility.
        // The same vector is then reused to test edge 0→1 against X for sagittal and edge 0→3
        // against Y for coronal.
        Vector3d diff = new Vector3d();
        diff.sub(m_CtrlPnts3D[5],m_CtrlPnts3D[0]);      
        m_IsParallelA = RxMathTools3D.parallel(diff,m_CO.getBaseVec(CubeOrientation.DIR_Z));
        
        m_CtrlPntProjectionA.get(0).set(m_CtrlPnts3DA[0].x,m_CtrlPnts3DA[0].y);
        m_CtrlPntProjectionA.get(1).set(m_CtrlPnts3DA[1].x,m_CtrlPnts3DA[1].y);
        m_CtrlPntProjectionA.get(2).set(m_CtrlPnts3DA[2].x,m_CtrlPnts3DA[2].y);
        m_CtrlPntProjectionA.get(3).set(m_CtrlPnts3DA[3].x,m_CtrlPnts3DA[3].y); 
              
        for (PointProjection vp : m_CtrlPntProjectionA) vp.setVisible(m_IsParallelA);
            
        diff.sub(m_CtrlPnts3D[1],m_CtrlPnts3D[0]);      
        m_IsParallelS = RxMathTools3D.parallel(diff,m_CO.getBaseVec(CubeOrientation.DIR_X));
        
        m_CtrlPntProjectionS.get(0).set(m_CtrlPnts3DS[0].y,m_CtrlPnts3DS[0].z);
        m_CtrlPntProjectionS.get(1).set(m_CtrlPnts3DS[3].y,m_CtrlPnts3DS[3].z);
        m_CtrlPntProjectionS.get(2).set(m_CtrlPnts3DS[6].y,m_CtrlPnts3DS[6].z);
        m_CtrlPntProjectionS.get(3).set(m_CtrlPnts3DS[5].y,m_CtrlPnts3DS[5].z);        
                
        for (PointProjection vp : m_CtrlPntProjectionS) vp.setVisible(m_IsParallelS);
        
        diff.sub(m_CtrlPnts3D[3],m_CtrlPnts3D[0]);      
        m_IsParallelC = RxMathTools3D.parallel(diff,m_CO.getBaseVec(CubeOrientation.DIR_Y));
        
        m_CtrlPntProjectionC.get(0).set(m_CtrlPnts3DC[0].x,m_CtrlPnts3DC[0].z);
        m_CtrlPntProjectionC.get(1).set(m_CtrlPnts3DC[1].x,m_CtrlPnts3DC[1].z);
        m_CtrlPntProjectionC.get(2).set(m_CtrlPnts3DC[4].x,m_CtrlPnts3DC[4].z);
        m_CtrlPntProjectionC.get(3).set(m_CtrlPnts3DC[5].x,m_CtrlPnts3DC[5].z);         
        
        for (PointProjection vp : m_CtrlPntProjectionC) vp.setVisible(m_IsParallelC);
                        
        // Labels are created only when none exist, so labels passed to setLabels are kept. Each
        // label is anchored to its view's first handle, which is corner 0.
        if (m_LabelA == null) {
            m_LabelS = new Label2D(Label2D.TEXT,0,m_ModuleKey);
            m_LabelC = new Label2D(Label2D.TEXT,1,m_ModuleKey);
            m_LabelA = new Label2D(Label2D.TEXT,2,m_ModuleKey);
        }
      
        m_LabelA.setPoint1(m_CtrlPntProjectionA.firstElement());
        m_LabelS.setPoint1(m_CtrlPntProjectionS.firstElement());
        m_LabelC.setPoint1(m_CtrlPntProjectionC.firstElement());
        
        // Rebuilds the text with the new edge lengths.
        updateLabel();
    }

    /**
     * Intersects an axis-aligned plane at the given slice with the box in the matching plane-local
     * frame, keeping the two in-plane coordinates of each intersection point. The plane passes
     * through the cross position with one coordinate replaced by the slice. A null intersection
     * yields an empty list, which visibleOnSlice treats as not visible.
     */
    private Vector<Point2d> createCubeCutLinePoints(String planeName,int slice) {
        Vector<Point2d> out = new Vector<Point2d>();
        if (planeName == "Z" && m_CtrlPnts3DA != null) {
            Vector3d normal = new Vector3d(0.0,0.0,1.0);
            Point3d beginPnt = new Point3d(m_CO.getCrossPosition());
            beginPnt.z = slice;
            Vector<Point3d> pnts = RxMathTools3D.intersectionOfPlaneAndCube(beginPnt,normal,m_CtrlPnts3DA);
            if (pnts != null) for (Point3d p : pnts) out.add(new Point2d(p.x,p.y));
        }        
        
        if (planeName == "Y" && m_CtrlPnts3DC != null) {
            Vector3d normal = new Vector3d(0.0,1.0,0.0);
            Point3d beginPnt = new Point3d(m_CO.getCrossPosition());
            beginPnt.y = slice;
            Vector<Point3d> pnts = RxMathTools3D.intersectionOfPlaneAndCube(beginPnt,normal,m_CtrlPnts3DC);
            if (pnts != null) for (Point3d p : pnts) out.add(new Point2d(p.x,p.z));
        }
     
        if (planeName == "X" && m_CtrlPnts3DS != null) {
            Vector3d normal = new Vector3d(1.0,0.0,0.0);
            Point3d beginPnt = new Point3d(m_CO.getCrossPosition());
            beginPnt.x = slice;
            Vector<Point3d> pnts = RxMathTools3D.intersectionOfPlaneAndCube(beginPnt,normal,m_CtrlPnts3DS);
            if (pnts != null) for (Point3d p : pnts) out.add(new Point2d(p.y,p.z));
        }
     
        return out;
    }
    
    /**
     * Builds a transform from the slice plane into the box's own frame and lets RxMathTools3D
     * intersect that plane with the ellipsoid defined by the world corners. An empty list comes
     * back when the plane name matches none of X, Y and Z, when the plane copy is missing, or when
     * the helper returns null.
     */
    private Vector<Point2d> createEllipsoidCutLinePoints(String planeName,int slice) {
        Vector<Point2d> out = null;
        if (planeName.equals("Z") && m_CtrlPnts3DA != null) {
            Matrix4d boxTf = m_CO.getBoxInWorldTf(m_CtrlPnts3D);
            Matrix4d invBoxTf = new Matrix4d(boxTf);
            invBoxTf.invert();
            Matrix4d planeTf = m_CO.getPlaneInWorldTfx(CubeOrientation.DIR_Z,slice);
            Matrix4d tranTf = new Matrix4d();
            // The order matters: invBoxTf × planeTf carries plane coordinates into box
            // coordinates, and the reversed product is a different transform.
            tranTf.mul(invBoxTf,planeTf);
            out = RxMathTools3D.intersectionOfPlaneAndEllipsoid(tranTf,m_CtrlPnts3D);
        }        
        
        if (planeName.equals("Y") && m_CtrlPnts3DC != null) {
            Matrix4d planeTf = m_CO.getPlaneInWorldTfx(CubeOrientation.DIR_Y,slice);
            Matrix4d boxTf = m_CO.getBoxInWorldTf(m_CtrlPnts3D);
            Matrix4d invBoxTf = new Matrix4d(boxTf);
            invBoxTf.invert();
            Matrix4d tranTf = new Matrix4d();
            tranTf.mul(invBoxTf,planeTf);
            out = RxMathTools3D.intersectionOfPlaneAndEllipsoid(tranTf,m_CtrlPnts3D);
        }
     
        if (planeName.equals("X") && m_CtrlPnts3DS != null) {
            Matrix4d planeTf = m_CO.getPlaneInWorldTfx(CubeOrientation.DIR_X,slice);
            Matrix4d boxTf = m_CO.getBoxInWorldTf(m_CtrlPnts3D);
            Matrix4d invBoxTf = new Matrix4d(boxTf);
            invBoxTf.invert();
            Matrix4d tranTf = new Matrix4d();
            tranTf.mul(invBoxTf,planeTf);
            out = RxMathTools3D.intersectionOfPlaneAndEllipsoid(tranTf,m_CtrlPnts3D);
        }
        
        if (out == null) {
            out = new Vector<Point2d>();
        }

        return out;
    }    
    
    /**
     * Rounds every corner to the nearest voxel (12.4 → 12, 12.6 → 13) and keeps the minimum and
     * maximum per axis, with corner 0 seeding all six bounds. contains and movementInLimits rely
     * on these bounds.
     */
    protected void updateLimits() {
        for (int i=0;i<m_CtrlPnts3D.length;i++) {
            Point3d cp = m_CtrlPnts3D[i];
            int xi = (int)(cp.x + 0.5);
            int yi = (int)(cp.y + 0.5); 
            int zi = (int)(cp.z + 0.5);
            if (i == 0) {
                m_MaxX=xi;m_MinX=xi;
                m_MaxY=yi;m_MinY=yi;
                m_MaxZ=zi;m_MinZ=zi;
            } else {
                if (xi < m_MinX) m_MinX = xi;
                else if (xi > m_MaxX) m_MaxX = xi;
                if (yi < m_MinY) m_MinY = yi;
                else if (yi > m_MaxY) m_MaxY = yi;                  
                if (zi < m_MinZ) m_MinZ = zi;
                else if (zi > m_MaxZ) m_MaxZ = zi;           
            }
        }
    } 
    
    
    /**
     * Reports whether the shape crosses the given slice and, as a side effect, caches the outline
     * that drawOnImage and the hit tests need. A cached key answers true at once. Empty outlines
     * are not cached, so they are recomputed on every call. Before the box is finished the answer
     * is always false.
     */
    public boolean visibleOnSlice(String planeName, int slice) {
        int counter=0;
        String cacheTag = planeName+slice;
        Vector<Point2d> pnts = null;
        if (!m_Done) return false;
        if (m_CutLineCache.containsKey(cacheTag)) return true;
        // Types CUBE_ROI, CUBE_REGION_ROI and FREE_REGION_ROI are boxes. Every other type is
        // treated as an ellipsoid.
        if (m_Type==CUBE_ROI || m_Type==CUBE_REGION_ROI || m_Type==FREE_REGION_ROI) {
            pnts = createCubeCutLinePoints(planeName,slice);
        } else {
            pnts = createEllipsoidCutLinePoints(planeName,slice);
        }
        if (pnts.isEmpty()) return false;
        m_CutLineCache.put(cacheTag,pnts);
        return true;
    }    
    
    /**
     * Returns the live corner 0 object, not a copy.
     */
    public Point3d getCornerPoint() {
        return m_CtrlPnts3D[0];
    }

    public double getXDim() {
        return m_XDim;
    }

    public double getYDim() {
        return m_YDim;
    }
 
    public double getZDim() {
        return m_ZDim;
    }    

    public Vector3d getXVec() {
        // Unit direction of edge 0→1, the axis along which m_XDim is measured.
        Vector3d out = new Vector3d(m_CtrlPnts3D[1]);
        out.sub(m_CtrlPnts3D[0]);
        out.normalize();
        return out;
    }

    public Vector3d getYVec() {
        // Unit direction of edge 0→3, the axis along which m_YDim is measured.
        Vector3d out = new Vector3d(m_CtrlPnts3D[3]);
        out.sub(m_CtrlPnts3D[0]);
        out.normalize();
        return out;
    }

    public Vector3d getZVec() {
        // Unit direction of edge 0→5, the axis along which m_ZDim is measured.
        Vector3d out = new Vector3d(m_CtrlPnts3D[5]);
        out.sub(m_CtrlPnts3D[0]);
        out.normalize();
        return out;
    }    
 
    /**
     * Inside test on voxel coordinates: each value must satisfy 0 ≤ c < size, so with m_XSize 512,
     * an x of 511.9 passes and 512 fails.
     */
    protected boolean pointInLimits(double x, double y, double z) {
        boolean out = true;
        if (x < 0 || x >= m_XSize) out = false;
        if (y < 0 || y >= m_YSize) out = false;
        if (z < 0 || z >= m_ZSize) out = false;
        return out;
    }    

    /**
     * Let calling class set the statistics into 3D ROI
     */ 
    @Override
    public void setStatistics(double mean, double std, int min, int max) {
        // The statistics rows appear on the label until the next corner or body move, which clears
        // m_PrintStats. m_Moved is reset here and set again by each such move.
        m_Mean = mean;
        m_Std = std;
        m_Min = min;
        m_Max = max;
        m_PrintStats = true;
        m_Moved = false;
        updateLabel();
    }
    
    @Override
    public double getMean() {
        return m_Mean;
    }
    
    @Override
    public double getStd() {
        return m_Std;
    }
 
    @Override
    public int getMin() {
        return m_Min;
    } 
    
    @Override
    public int getMax() {
        return m_Max;
    }     
    
    /**
     * Box types multiply the three edge lengths; the other types use π/6 times that product.
     * Example: edges of 40, 30 and 30 voxels at pixel size 0.2 give 36000 × 0.008 = 288 for a box
     * and about 150.8 for an ellipsoid.
     */
    private double calculateVolume() {
        double out;
        if (m_Type == CUBE_ROI || m_Type == CUBE_REGION_ROI || m_Type == FREE_REGION_ROI) {
            out = m_XDim*m_YDim*m_ZDim*m_PixelSize*m_PixelSize*m_PixelSize;
        } else {
            out = m_XDim*m_YDim*m_ZDim*Math.PI/6.0*m_PixelSize*m_PixelSize*m_PixelSize;
        }
        return out;
    }
    
    @Override
    protected String getGeomValue() {
        return m_StrVol;
    }

    @Override
    protected void updateLabel() {
        int maxLen=0;
           
        // The volume is divided by 1000 and labelled cm³, so 288 becomes "Vol 0.288 cm³". Each
        // string's length is compared so that m_StrLongest ends up holding the longest, which sets
        // the label box width.
        m_StrVol = "Vol "+m_VolumeFormat.format(calculateVolume()/1000.0)+" cm\u00b3";
        int tLen = m_StrVol.length();
        if (tLen > maxLen) {
            maxLen = tLen;
            m_StrLongest = m_StrVol;
        }
        // Width, height and depth are the 0→1, 0→3 and 0→5 edges in pixel-size units.
        m_StrWH = "w " + m_ValueFormat.format(m_XDim*m_PixelSize)+" h "+m_ValueFormat.format(m_YDim*m_PixelSize)+" d "+m_ValueFormat.format(m_ZDim*m_PixelSize);
        tLen = m_StrWH.length();
        if (tLen > maxLen) {
            maxLen = tLen;
            m_StrLongest = m_StrWH;
        }
        m_StrMean = ResBase.L_AVERAGE + " "+m_ValueFormat.format(m_Mean);
        tLen = m_StrMean.length();
        if (tLen > maxLen) {
            maxLen = tLen;
            m_StrLongest = m_StrMean;
        }   
        m_StrStd = ResBase.L_STD_DEV + " "+m_ValueFormat.format(m_Std);
        tLen = m_StrStd.length();
        if (tLen > maxLen) {
            maxLen = tLen;
            m_StrLongest = m_StrStd;
        }   
        m_StrRange = "R ["+m_Min+","+m_Max+"]";
        tLen = m_StrRange.length();
        if (tLen > maxLen) {
            maxLen = tLen;
            m_StrLongest = m_StrRange;
        }
        // Region ROIs add their grown volume, converted from voxels the same way as the box
        // volume.
        if (regionROI()) {
                m_StrRegionVol = "Region vol " + m_VolumeFormat.format(m_RegionVol*m_PixelSize*m_PixelSize*m_PixelSize/1000.0)+" cm\u00b3";
            tLen = m_StrRegionVol.length();
            if (tLen > maxLen) {
                tLen = maxLen;
                m_StrLongest = m_StrRegionVol;
            }            
        }
    } 
      
    /**
     * Point mode checks the target point itself. Body mode shifts the rounded bounds by the offset
     * and keeps a 2-voxel margin; for example, MinX 10 and offset −8.6 give (int)(1.9) − 2 = −1,
     * so the move is refused.
     */
    protected boolean movementInLimits(double x, double y, double z, boolean point) {
        boolean out = true;
        if (point) out = pointInLimits(x,y,z);
        else {
            int xMin = (int)(m_MinX+x+0.5)-2;
            int xMax = (int)(m_MaxX+x+0.5)+2; 
            int yMin = (int)(m_MinY+y+0.5)-2; 
            int yMax = (int)(m_MaxY+y+0.5)+2; 
            int zMin = (int)(m_MinZ+z+0.5)-2; 
            int zMax = (int)(m_MaxZ+z+0.5)+2; 
            if (xMin < 0 || xMax >= m_XSize) return false;
            if (yMin < 0 || yMax >= m_YSize) return false; 
            if (zMin < 0 || zMax >= m_ZSize) return false; 
        }
        return out;
    }
    
    /**
     * Closes the cached outline into a path and tests the point, which must already be in slice
     * coordinates. The cache never stores an empty list, so the first point always exists.
     */
    private boolean bodyContains(Point p, double zoom, Vector<Point2d>pnts) {
        double px = p.x;
        double py = p.y;
        GeneralPath gp = new GeneralPath();
        int counter=0;
        for (Point2d p1 : pnts) {
            if (counter == 0) {
                gp.moveTo(p1.x,p1.y);
            } else {
                gp.lineTo(p1.x,p1.y);
            }
            counter++;
        }          
        Point2d p1 = pnts.get(0);
        gp.lineTo(p1.x,p1.y);
        if (gp.contains(px, py)) return true;
        return false;
    }    
  
    /**
     * Axial hit test in priority order: the label with the raw screen point, then the visible
     * handles after mirroring, then the body outline after also dividing by zoom. It records
     * m_Movement, m_AttachedIndex and m_PrevPnt for axialMove. Without a cached outline for the
     * slice it reports no hit.
     */
    public boolean axialContains(Point p, double zoom, int xOri, int yOri, int slice, boolean movePnts) {
        String cacheTag = "Z"+slice;
        Vector<Point2d> pnts = null;
        if (!m_CutLineCache.containsKey(cacheTag)) return false;
        pnts = m_CutLineCache.get(cacheTag);        
        boolean contains = false;
        // −1 means nothing is grabbed, and the move methods then do nothing.
        m_Movement = -1;
        if (m_LabelA.contains(p, zoom, 0)) {
            m_AttachedIndex = m_LabelA.getIndex();
            contains = true;
            m_Movement = VALUE_TRANSLATION;
        }
        Point p2 = new Point(p.x,p.y);
        // Mirrors the click in screen units for flipped axes; for example, XSize 500, zoom 2 and
        // p.x 300 give 700.
        if (xOri < 0) p2.x = (int) ((m_XSize * zoom)) - p.x;
        if (yOri < 0) p2.y = (int) ((m_YSize * zoom)) - p.y;
        // For region ROIs, handles can be grabbed only when movePnts is set. A body hit marks the
        // ROI attached without choosing a movement, so it cannot be dragged as a whole.
        if (regionROI()) {
            if (!contains) {
                if (movePnts) {
                    // Every visible handle is tested without stopping, so where handles overlap,
                    // the last one hit wins.
                    for (PointProjection dp:m_CtrlPntProjectionA) {
                        if (dp.isVisible()) {
                            if (dp.contains(p2,zoom,0)) {
                                m_AttachedIndex = dp.getIndex();
                                contains = true;
                                m_Movement = POINT_TRANSLATION_Z;
                            }
                        }
                    }
                }
            }
            // Converts to slice coordinates, so 700 at zoom 2 becomes 350. m_PrevPnt is taken from
            // this converted point for every kind of hit.
            p2.x=(int)(p2.x/zoom);p2.y=(int)(p2.y/zoom);                    
            if (!contains && bodyContains(p2,zoom,pnts)) contains = true;
        } else {
            if (!contains) {
                for (PointProjection dp:m_CtrlPntProjectionA) {
                    if (dp.isVisible()) {
                        if (dp.contains(p2,zoom,0)) {
                            m_AttachedIndex = dp.getIndex();
                            contains = true;
                            m_Movement = POINT_TRANSLATION_Z;
                        }
                    }
                }   
            }
            p2.x=(int)(p2.x/zoom);p2.y=(int)(p2.y/zoom);
            if (!contains && bodyContains(p2,zoom,pnts)) {
                contains = true;
                m_Movement=TRANSLATION;
            }
        }

        if (contains) {
            m_PrevPnt = p2;
            m_Attached = true;
        }
        return contains;        
    }
    
    /**
     * Sagittal version of axialContains: it mirrors with the y and z sizes, tests m_LabelS and the
     * sagittal handles, and sets POINT_TRANSLATION_X for a handle hit.
     */
    public boolean sagittalContains(Point p, double zoom, int yOri, int zOri, int slice, boolean movePnts) {
        String cacheTag = "X"+slice;
        Vector<Point2d> pnts = null;
        if (!m_CutLineCache.containsKey(cacheTag)) return false;
        pnts = m_CutLineCache.get(cacheTag);  
        boolean contains = false;
        m_Movement = -1;
        if (m_LabelS.contains(p, zoom, 0)) {
            m_AttachedIndex = m_LabelS.getIndex();
            contains = true;
            m_Movement = VALUE_TRANSLATION;
        }
        Point p2 = new Point(p.x,p.y);
        if (yOri < 0) p2.x = (int)(m_YSize*zoom) - p.x;
        if (zOri < 0) p2.y = (int)(m_ZSize*zoom) - p.y;        
        if (regionROI()) {
            if (!contains) {
                if (movePnts) {
                    for (PointProjection dp:m_CtrlPntProjectionS) {
                        if (dp.isVisible()) {
                            if (dp.contains(p2,zoom,0)) {
                                m_AttachedIndex = dp.getIndex();
                                contains = true;
                                m_Movement = POINT_TRANSLATION_X;
                            }
                        }
                    }   
                }
            }
            p2.x=(int)(p2.x/zoom);p2.y=(int)(p2.y/zoom);                    
            if (!contains && bodyContains(p2,zoom,pnts)) contains = true;
        } else {        
            if (!contains) {
                for (PointProjection dp:m_CtrlPntProjectionS) {
                    if (dp.isVisible()) {
                        if (dp.contains(p2,zoom,0)) {
                            m_AttachedIndex = dp.getIndex();
                            contains = true;
                            m_Movement = POINT_TRANSLATION_X;
                        }
                    }
                }   
            }
            p2.x=(int)(p2.x/zoom);p2.y=(int)(p2.y/zoom);
            if (!contains && bodyContains(p2,zoom,pnts)) {
                contains = true;
                m_Movement=TRANSLATION;
            }
        }

        if (contains) {
            m_PrevPnt = p2;
            m_Attached = true;
        }
        return contains;        
    }

    /**
     * Coronal version of axialContains: it mirrors with the x and z sizes, tests m_LabelC and the
     * coronal handles, and sets POINT_TRANSLATION_Y for a handle hit.
     */
    public boolean coronalContains(Point p, double zoom, int xOri, int zOri, int slice, boolean movePnts) {
        String cacheTag = "Y"+slice;
        Vector<Point2d> pnts = null;
        if (!m_CutLineCache.containsKey(cacheTag)) return false;
        pnts = m_CutLineCache.get(cacheTag);          
        boolean contains = false;
        m_Movement = -1;
        if (m_LabelC.contains(p, zoom, 0)) {
            m_AttachedIndex = m_LabelC.getIndex();
            contains = true;
            m_Movement = VALUE_TRANSLATION;
        }  
        Point p2 = new Point(p.x,p.y);
        if (xOri < 0) p2.x = (int) ((m_XSize * zoom)) - p.x;
        if (zOri < 0) p2.y = (int) ((m_ZSize * zoom)) - p.y;        
        if (regionROI()) {
            if (!contains) {
                if (movePnts) {
                    for (PointProjection dp:m_CtrlPntProjectionC) {
                        if (dp.isVisible()) {
                            if (dp.contains(p2,zoom,0)) {
                                m_AttachedIndex = dp.getIndex();
                                contains = true;
                                m_Movement = POINT_TRANSLATION_Y;
                            }
                        }
                    }   
                }
            }
            p2.x=(int)(p2.x/zoom);p2.y=(int)(p2.y/zoom);                    
            if (!contains && bodyContains(p2,zoom,pnts)) contains = true;
        } else {        
            if (!contains) {
                for (PointProjection dp:m_CtrlPntProjectionC) {
                    if (dp.isVisible()) {
                        if (dp.contains(p2,zoom,0)) {
                            m_AttachedIndex = dp.getIndex();
                            contains = true;
                            m_Movement = POINT_TRANSLATION_Y;
                        }
                    }
                }   
            }
            p2.x=(int)(p2.x/zoom);p2.y=(int)(p2.y/zoom);
            if (!contains && bodyContains(p2,zoom,pnts)) {
                contains = true;
                m_Movement=TRANSLATION;
            }
        }

        if (contains) {
            m_PrevPnt = p2;
            m_Attached = true;
        }
        return contains;        
    }    
    
    /**
     * Inclusive test against the rounded bounds from updateLimits, which form the axis-aligned box
     * around the corners rather than the shape itself.
     */
    public boolean contains(double x, double y, double z) {
        if (m_MinX <= x && m_MaxX >= x) {
            if (m_MinY <= y && m_MaxY >= y) {
                if (m_MinZ <= z && m_MaxZ >= z) return true;
            }
        }
        return false;
    }

    /**
     * Applies one drag step on the sagittal view according to m_Movement. TRANSLATION shifts the
     * whole ROI in y and z, POINT_TRANSLATION_X resizes through the grabbed handle, and
     * VALUE_TRANSLATION moves the label. p must be in the same slice coordinates the hit test
     * stored in m_PrevPnt.
     */
    public void sagittalMove(Point p) {
        if (m_Movement == TRANSLATION) {
            if (!p.equals(m_PrevPnt)) {
                // On the sagittal view, screen x is volume y and screen y is volume z.
                double diffY = p.getX()-m_PrevPnt.getX();
                double diffZ = p.getY()-m_PrevPnt.getY();
                boolean ok = true;
                if (m_LimitCheck) ok = movementInLimits(0.0,diffY,diffZ,false);
                if (ok) {
                    m_PrintStats = false;
                    // The bounds shift by the offsets truncated toward zero (2.7 becomes 2), while
                    // the corners get the exact difference.
                    int mOff = (int)(diffY);
                    int nOff = (int)(diffZ);
                    m_MinY += mOff;
                    m_MaxY += mOff;
                    m_MinZ += nOff;
                    m_MaxZ += nOff;
                    RotationMatrix rm = m_CO.getRotationMatrix(CubeOrientation.DIR_X);
                    // The sagittal copy is edited, and each world corner is recomputed from it
                    // with rotatePoint.
                    for (int i=0;i<8;i++) {
                        m_CtrlPnts3DS[i].y += diffY;
                        m_CtrlPnts3DS[i].z += diffZ;
                        m_CtrlPnts3D[i] = rm.rotatePoint(m_CtrlPnts3DS[i]);
                    }
                    update2DElements();
                    m_Moved = true;                   
                }
            }
        } else if (m_Movement == POINT_TRANSLATION_X || m_Movement == VALUE_TRANSLATION) {
            if (!p.equals(m_PrevPnt)) {
                boolean ok = true;
                if (m_LimitCheck) {
                    // In handle and label mode, the limit check tests the pointer position itself,
                    // with x fixed at 0.
                    ok = movementInLimits(0.0,
                            p.getX(),p.getY(),true);
                }
                if (ok) {
                    double diffY = p.getX()-m_PrevPnt.getX();
                    double diffZ = p.getY()-m_PrevPnt.getY();
                    
                    if (m_Movement == POINT_TRANSLATION_X) {
                        m_PrintStats = false;
                        PointProjection slv0 = m_CtrlPntProjectionS.get(0);
                        PointProjection slv1 = m_CtrlPntProjectionS.get(1);
                        PointProjection slv3 = m_CtrlPntProjectionS.get(3);   
                                           
                        // Face height (0→3) and depth (0→5) in the sagittal frame.
                        double height = m_CtrlPnts3DS[0].distance(m_CtrlPnts3DS[3]);
                        double depth = m_CtrlPnts3DS[0].distance(m_CtrlPnts3DS[5]);
                        
                        // Refuses a step that would leave either side shorter than 4 voxels.
                        // Handle 0 sits at the low corner, so a positive step shrinks its sides:
                        // height 20 with diffY 17 leaves 3, and the step is dropped. These returns
                        // skip the m_PrevPnt update, so the next step is measured from the last
                        // accepted point.
                        if (m_AttachedIndex == 0 && (height - diffY < 4.0 || depth - diffZ < 4.0)) {
                            return;
                        } else if (m_AttachedIndex == 1 && (height + diffY < 4.0 || depth - diffZ < 4.0)) {
                            return;
                        } else if (m_AttachedIndex == 2 && (height + diffY < 4.0 || depth + diffZ < 4.0)) {
                            return;
                        } else if (m_AttachedIndex == 3 && (height - diffY < 4.0 || depth + diffZ < 4.0)) {
                            return;
                        }
                        
                        // A region ROI's handle may not cross its seed point. Handle 0 must stay
                        // at or below the seed on both axes and handle 2 at or above it. Handle 1
                        // stays at or above in y and at or below in z, and handle 3 the reverse.
                        if (regionROI()) {
                            if (m_SeedPoint != null) {
                                double sy = m_SeedPoint.y;
                                double sz = m_SeedPoint.z;
                                PointProjection slv2b = m_CtrlPntProjectionS.get(2);   
                                if (m_AttachedIndex == 0 && (slv0.m_X + diffY > sy || slv0.m_Y + diffZ > sz)) {
                                    return;
                                } else if (m_AttachedIndex == 1 && (slv1.m_X + diffY < sy || slv1.m_Y + diffZ > sz)) {
                                    return;
                                } else if (m_AttachedIndex == 2 && (slv2b.m_X + diffY < sy || slv2b.m_Y + diffZ < sz)) {
                                    return;
                                } else if (m_AttachedIndex == 3 && (slv3.m_X + diffY > sy || slv3.m_Y + diffZ < sz)) {
                                    return;
                                }
                            }
                        }
                        
                        // The grabbed corner and its twin across x take the full drag. The two
                        // unit edge directions out of the grabbed corner are scaled by
                        // |drag|·cos(angle) and |drag|·cos(π/2 − angle) and added to the two
                        // neighbouring corner pairs. The pair diagonal to the grabbed one is not
                        // touched, which anchors the face there.
                        Vector3d sagVectorP = new Vector3d(0.0,diffY,diffZ);
                        double newUV = sagVectorP.length();
                        if (m_AttachedIndex == 0) {
                            Vector3d sagVector1 = new Vector3d(m_CtrlPnts3DS[0]); 
                            sagVector1.sub(m_CtrlPnts3DS[5]);
                            sagVector1.normalize(); 
                            Vector3d sagVector2 = new Vector3d(m_CtrlPnts3DS[0]);
                            sagVector2.sub(m_CtrlPnts3DS[3]);
                            sagVector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(sagVector1.y,sagVector1.z),new Vector2d(diffY,diffZ));
                            double angle2 = Math.PI/2.0-angle;
                            sagVector1.scale(newUV*Math.cos(angle));
                            sagVector2.scale(newUV*Math.cos(angle2));
                            m_CtrlPnts3DS[0].add(sagVectorP);
                            m_CtrlPnts3DS[1].add(sagVectorP);
                            m_CtrlPnts3DS[5].add(sagVector2);
                            m_CtrlPnts3DS[4].add(sagVector2);
                            m_CtrlPnts3DS[3].add(sagVector1);
                            m_CtrlPnts3DS[2].add(sagVector1);
                        } else if (m_AttachedIndex == 1) {
                            Vector3d sagVector1 = new Vector3d(m_CtrlPnts3DS[3]); 
                            sagVector1.sub(m_CtrlPnts3DS[0]);
                            sagVector1.normalize(); 
                            Vector3d sagVector2 = new Vector3d(m_CtrlPnts3DS[3]);
                            sagVector2.sub(m_CtrlPnts3DS[6]);
                            sagVector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(sagVector1.y,sagVector1.z),new Vector2d(diffY,diffZ));
                            double angle2 = Math.PI/2.0-angle;
                            sagVector1.scale(newUV*Math.cos(angle));
                            sagVector2.scale(newUV*Math.cos(angle2));
                            m_CtrlPnts3DS[3].add(sagVectorP);
                            m_CtrlPnts3DS[2].add(sagVectorP);
                            m_CtrlPnts3DS[0].add(sagVector2);
                            m_CtrlPnts3DS[1].add(sagVector2);
                            m_CtrlPnts3DS[6].add(sagVector1);
                            m_CtrlPnts3DS[7].add(sagVector1);
                        } else if (m_AttachedIndex == 2) {
                            Vector3d sagVector1 = new Vector3d(m_CtrlPnts3DS[6]); 
                            sagVector1.sub(m_CtrlPnts3DS[3]);
                            sagVector1.normalize(); 
                            Vector3d sagVector2 = new Vector3d(m_CtrlPnts3DS[6]);
                            sagVector2.sub(m_CtrlPnts3DS[5]);
                            sagVector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(diffY,diffZ),new Vector2d(sagVector2.y,sagVector2.z));
                            double angle2 = Math.PI/2.0-angle;
                            sagVector1.scale(newUV*Math.cos(angle2));
                            sagVector2.scale(newUV*Math.cos(angle));
                            m_CtrlPnts3DS[6].add(sagVectorP);
                            m_CtrlPnts3DS[7].add(sagVectorP);
                            m_CtrlPnts3DS[3].add(sagVector2);
                            m_CtrlPnts3DS[2].add(sagVector2);
                            m_CtrlPnts3DS[5].add(sagVector1);
                            m_CtrlPnts3DS[4].add(sagVector1);
                        } else if (m_AttachedIndex == 3) {
                            Vector3d sagVector1 = new Vector3d(m_CtrlPnts3DS[5]); 
                            sagVector1.sub(m_CtrlPnts3DS[0]);
                            sagVector1.normalize(); 
                            Vector3d sagVector2 = new Vector3d(m_CtrlPnts3DS[5]);
                            sagVector2.sub(m_CtrlPnts3DS[6]);
                            sagVector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(diffY,diffZ),new Vector2d(sagVector1.y,sagVector1.z));
                            double angle2 = Math.PI/2.0-angle;
                            sagVector1.scale(newUV*Math.cos(angle));
                            sagVector2.scale(newUV*Math.cos(angle2));
                            m_CtrlPnts3DS[5].add(sagVectorP);
                            m_CtrlPnts3DS[4].add(sagVectorP);
                            m_CtrlPnts3DS[0].add(sagVector2);
                            m_CtrlPnts3DS[1].add(sagVector2);
                            m_CtrlPnts3DS[6].add(sagVector1);
                            m_CtrlPnts3DS[7].add(sagVector1);
                        }
                        // World corners are rebuilt from the edited sagittal copy, followed by the
                        // bounds, per-view data and text.
                        RotationMatrix rm = m_CO.getRotationMatrix(CubeOrientation.DIR_X);
                        for (int i=0;i<8;i++) m_CtrlPnts3D[i] = rm.rotatePoint(m_CtrlPnts3DS[i]);
                        updateLimits();
                        update2DElements();
                        updateLabel();
                        m_Moved = true;
                    } else {
                        // A pending label shift replaces this step's x change once; a shift of 150
                        // moves the label 150 to the right whatever the drag was, and is then
                        // cleared.
                        double xChange=0;
                        if (m_LabelShiftSX != 0.0) {
                            xChange = m_LabelS.m_X + m_LabelShiftSX; 
                            m_LabelShiftSX = 0.0;
                        } else {
                            xChange = m_LabelS.m_X + diffY;
                        }
                        double yChange = m_LabelS.m_Y + diffZ; 
                        m_LabelS.set(xChange,yChange);
                        m_TextMove = true;
                    }
                }
            }
        }          
        // Every event ends here except for the early returns above.
        m_PrevPnt = p;
    }

    /**
     * Coronal version of sagittalMove: screen x is volume x and screen y is volume z. The handles
     * are coronal corners 0, 1, 4 and 5, each moving with its y twin (0/3, 1/2, 4/7, 5/6).
     */
    public void coronalMove(Point p) {
        if (m_Movement == TRANSLATION) {
            if (!p.equals(m_PrevPnt)) {
                double diffX = p.getX()-m_PrevPnt.getX();
                double diffZ = p.getY()-m_PrevPnt.getY();
                boolean ok = true;
                if (m_LimitCheck) ok = movementInLimits(diffX,0.0,diffZ,false);
                if (ok) {
                    m_PrintStats = false;
                    int mOff = (int)(diffX);
                    int nOff = (int)(diffZ);
                    m_MinX += mOff;
                    m_MaxX += mOff;
                    m_MinZ += nOff;
                    m_MaxZ += nOff;
                    RotationMatrix rm = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);
                    for (int i=0;i<8;i++) {
                        m_CtrlPnts3DC[i].x += diffX;
                        m_CtrlPnts3DC[i].z += diffZ;
                        m_CtrlPnts3D[i] = rm.rotatePoint(m_CtrlPnts3DC[i]);
                    }
                    update2DElements();
                    m_Moved = true;                   
                }
            }
        } else if (m_Movement == POINT_TRANSLATION_Y || m_Movement == VALUE_TRANSLATION) {
            if (!p.equals(m_PrevPnt)) {
                boolean ok = true;
                if (m_LimitCheck) {
                    ok = movementInLimits(p.getX(),0.0,
                            p.getY(),true);
                }
                if (ok) {
                    double diffX = p.getX()-m_PrevPnt.getX();
                    double diffZ = p.getY()-m_PrevPnt.getY();
                    if (m_Movement == POINT_TRANSLATION_Y) {
                        m_PrintStats = false;
                        PointProjection clv0 = m_CtrlPntProjectionC.get(0);
                        PointProjection clv1 = m_CtrlPntProjectionC.get(1);
                        PointProjection clv3 = m_CtrlPntProjectionC.get(3);                       
                        // Face length (0→1) and depth (0→5) in the coronal frame, checked with the
                        // same 4-voxel minimum and seed rules as the sagittal case.
                        double length = m_CtrlPnts3DC[0].distance(m_CtrlPnts3DC[1]);
                        double depth = m_CtrlPnts3DC[0].distance(m_CtrlPnts3DC[5]);
                        
                        if (m_AttachedIndex == 0 && (length - diffX < 4.0 || depth - diffZ < 4.0)) {
                            return;
                        } else if (m_AttachedIndex == 1 && (length + diffX < 4.0 || depth - diffZ < 4.0)) {
                            return;
                        } else if (m_AttachedIndex == 2 && (length + diffX < 4.0 || depth + diffZ < 4.0)) {
                            return;
                        } else if (m_AttachedIndex == 3 && (length - diffX < 4.0 || depth + diffZ < 4.0)) {
                            return;
                        }
                        
                        if (regionROI()) {
                            if (m_SeedPoint != null) {
                                double sx = m_SeedPoint.x;
                                double sz = m_SeedPoint.z;
                                PointProjection clv2b = m_CtrlPntProjectionC.get(2);                               
                                if (m_AttachedIndex == 0 && (clv0.m_X + diffX > sx || clv0.m_Y + diffZ > sz)) {
                                    return;
                                } else if (m_AttachedIndex == 1 && (clv1.m_X + diffX < sx || clv1.m_Y + diffZ > sz)) {
                                    return;
                                } else if (m_AttachedIndex == 2 && (clv2b.m_X + diffX < sx || clv2b.m_Y + diffZ < sz)) {
                                    return;
                                } else if (m_AttachedIndex == 3 && (clv3.m_X + diffX > sx || clv3.m_Y + diffZ < sz)) {
                                    return;
                                }
                            }
                        }
                       
                        // The drag length scales the edge components given to the two corner pairs
                        // that neighbour the grabbed one; the diagonal pair is left unchanged.
                        Vector3d cvectorP = new Vector3d(diffX,0.0,diffZ);
                        double newW = cvectorP.length();
                        if (m_AttachedIndex == 0) {
                            Vector3d cvector1 = new Vector3d(m_CtrlPnts3DC[0]); 
                            cvector1.sub(m_CtrlPnts3DC[5]);
                            cvector1.normalize(); 
                            Vector3d cvector2 = new Vector3d(m_CtrlPnts3DC[0]);
                            cvector2.sub(m_CtrlPnts3DC[1]);
                            cvector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(cvector1.x,cvector1.z),new Vector2d(diffX,diffZ));
                            double angle2 = Math.PI/2.0-angle;
                            cvector1.scale(newW*Math.cos(angle));
                            cvector2.scale(newW*Math.cos(angle2));
                            m_CtrlPnts3DC[0].add(cvectorP);
                            m_CtrlPnts3DC[3].add(cvectorP);
                            m_CtrlPnts3DC[5].add(cvector2);
                            m_CtrlPnts3DC[6].add(cvector2);
                            m_CtrlPnts3DC[1].add(cvector1);
                            m_CtrlPnts3DC[2].add(cvector1);
                        } else if (m_AttachedIndex == 1) {
                            Vector3d cvector1 = new Vector3d(m_CtrlPnts3DC[1]); 
                            cvector1.sub(m_CtrlPnts3DC[4]);
                            cvector1.normalize(); 
                            Vector3d cvector2 = new Vector3d(m_CtrlPnts3DC[1]);
                            cvector2.sub(m_CtrlPnts3DC[0]);
                            cvector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(cvector2.x,cvector2.z),new Vector2d(diffX,diffZ));
                            double angle2 = Math.PI/2.0-angle;
                            cvector1.scale(newW*Math.cos(angle2));
                            cvector2.scale(newW*Math.cos(angle));
                            m_CtrlPnts3DC[1].add(cvectorP);
                            m_CtrlPnts3DC[2].add(cvectorP);
                            m_CtrlPnts3DC[4].add(cvector2);
                            m_CtrlPnts3DC[7].add(cvector2);
                            m_CtrlPnts3DC[0].add(cvector1);
                            m_CtrlPnts3DC[3].add(cvector1);
                        } else if (m_AttachedIndex == 2) {
                            Vector3d cvector1 = new Vector3d(m_CtrlPnts3DC[4]); 
                            cvector1.sub(m_CtrlPnts3DC[5]);
                            cvector1.normalize(); 
                            Vector3d cvector2 = new Vector3d(m_CtrlPnts3DC[4]);
                            cvector2.sub(m_CtrlPnts3DC[1]);
                            cvector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(diffX,diffZ),new Vector2d(cvector1.x,cvector1.z));
                            double angle2 = Math.PI/2.0-angle;
                            cvector1.scale(newW*Math.cos(angle));
                            cvector2.scale(newW*Math.cos(angle2));
                            m_CtrlPnts3DC[4].add(cvectorP);
                            m_CtrlPnts3DC[7].add(cvectorP);
                            m_CtrlPnts3DC[5].add(cvector2);
                            m_CtrlPnts3DC[6].add(cvector2);
                            m_CtrlPnts3DC[1].add(cvector1);
                            m_CtrlPnts3DC[2].add(cvector1);
                        } else if (m_AttachedIndex == 3) {
                            Vector3d cvector1 = new Vector3d(m_CtrlPnts3DC[5]); 
                            cvector1.sub(m_CtrlPnts3DC[0]);
                            cvector1.normalize(); 
                            Vector3d cvector2 = new Vector3d(m_CtrlPnts3DC[5]);
                            cvector2.sub(m_CtrlPnts3DC[4]);
                            cvector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(cvectorP.x,cvectorP.z),new Vector2d(cvector1.x,cvector1.z));
                            double angle2 = Math.PI/2.0-angle;
                            cvector1.scale(newW*Math.cos(angle));
                            cvector2.scale(newW*Math.cos(angle2));
                            m_CtrlPnts3DC[5].add(cvectorP);
                            m_CtrlPnts3DC[6].add(cvectorP);
                            m_CtrlPnts3DC[0].add(cvector2);
                            m_CtrlPnts3DC[3].add(cvector2);
                            m_CtrlPnts3DC[4].add(cvector1);
                            m_CtrlPnts3DC[7].add(cvector1);
                        }
                        // World corners are rebuilt from the edited coronal copy before the
                        // bounds, per-view data and text are refreshed.
                        RotationMatrix rm = m_CO.getRotationMatrix(CubeOrientation.DIR_Y);
                        for (int i=0;i<8;i++) m_CtrlPnts3D[i] = rm.rotatePoint(m_CtrlPnts3DC[i]);
                        updateLimits();
                        update2DElements();
                        updateLabel();
                        m_Moved = true;
                    } else {
                        double xChange=0;
                        if (m_LabelShiftCX != 0.0) {
                            xChange = m_LabelC.m_X + m_LabelShiftCX; 
                            m_LabelShiftCX = 0.0;
                        } else {
                            xChange = m_LabelC.m_X + diffX;
                        }
                        double yChange = m_LabelC.m_Y + diffZ; 
                        m_LabelC.set(xChange,yChange);
                        m_TextMove = true;
                    }
                }
            }
        } 
        m_PrevPnt = p;
    }
    
    /**
     * Axial version of sagittalMove: screen x and y are volume x and y. The handles are corners
     * 0–3 of the near face, each moving with its twin on the far face (0/5, 1/4, 2/7, 3/6).
     */
    public void axialMove(Point p) {
        if (m_Movement == TRANSLATION) {
            if (!p.equals(m_PrevPnt)) {
                double diffX = p.getX()-m_PrevPnt.getX();
                double diffY = p.getY()-m_PrevPnt.getY();
                boolean ok = true;
                if (m_LimitCheck) ok = movementInLimits(diffX,diffY,0.0,false);
                if (ok) {
                    m_PrintStats = false;
                    int mOff = (int)(diffX);
                    int nOff = (int)(diffY);
                    m_MinX += mOff;
                    m_MaxX += mOff;
                    m_MinY += nOff;
                    m_MaxY += nOff;
                    RotationMatrix rm = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);
                    for (int i=0;i<8;i++) {
                        m_CtrlPnts3DA[i].x += diffX;
                        m_CtrlPnts3DA[i].y += diffY;
                        m_CtrlPnts3D[i] = rm.rotatePoint(m_CtrlPnts3DA[i]);
                    }
                    update2DElements();
                    m_Moved = true;                   
                }
            }
        } else if (m_Movement == POINT_TRANSLATION_Z || m_Movement == VALUE_TRANSLATION) {
            if (!p.equals(m_PrevPnt)) {
                boolean ok = true;
                if (m_LimitCheck) {
                    ok = movementInLimits(p.getX(),p.getY(),
                            0.0,true);
                }
                if (ok) {
                    double diffX = p.getX()-m_PrevPnt.getX();
                    double diffY = p.getY()-m_PrevPnt.getY();  
                    if (m_Movement == POINT_TRANSLATION_Z) {
                        m_PrintStats = false;
                        PointProjection alv0 = m_CtrlPntProjectionA.get(0);
                        PointProjection alv1 = m_CtrlPntProjectionA.get(1);
                        PointProjection alv3 = m_CtrlPntProjectionA.get(3);
                        // Face length 0→1 and height 0→3 are used for the 4-voxel minimum.
                        double length = m_CtrlPnts3DA[0].distance(m_CtrlPnts3DA[1]);
                        double height = m_CtrlPnts3DA[0].distance(m_CtrlPnts3DA[3]);

                        if (m_AttachedIndex == 0 && (length - diffX < 4.0 || height - diffY < 4.0)) {
                            return;
                        } else if (m_AttachedIndex == 1 && (length + diffX < 4.0 || height - diffY < 4.0)) {
                            return;
                        } else if (m_AttachedIndex == 2 && (length + diffX < 4.0 || height + diffY < 4.0)) {
                            return;
                        } else if (m_AttachedIndex == 3 && (length - diffX < 4.0 || height + diffY < 4.0)) {
                            return;
                        }
                        
                        if (regionROI()) {
                            if (m_SeedPoint != null) {
                                double sx = m_SeedPoint.x;
                                double sy = m_SeedPoint.y;
                                PointProjection alv2b = m_CtrlPntProjectionA.get(2); 
                                if (m_AttachedIndex == 0 && (alv0.m_X + diffX > sx || alv0.m_Y + diffY > sy)) {
                                    return;
                                } else if (m_AttachedIndex == 1 && (alv1.m_X + diffX < sx || alv1.m_Y + diffY > sy)) {
                                    return;
                                } else if (m_AttachedIndex == 2 && (alv2b.m_X + diffX < sx || alv2b.m_Y + diffY < sy)) {
                                    return;
                                } else if (m_AttachedIndex == 3 && (alv3.m_X + diffX > sx || alv3.m_Y + diffY < sy)) {
                                    return;
                                }
                            }
                        }
                        
                        // Drag vector in the axial plane. Its length scales the edge components
                        // given to the two neighbouring corner pairs, and the diagonal pair stays
                        // fixed.
                        Vector3d avectorP = new Vector3d(diffX,diffY,0.0);
                        double newW = avectorP.length();
                        if (m_AttachedIndex == 0) {
                            Vector3d avector1 = new Vector3d(m_CtrlPnts3DA[0]); 
                            avector1.sub(m_CtrlPnts3DA[1]);
                            avector1.normalize(); 
                            Vector3d avector2 = new Vector3d(m_CtrlPnts3DA[0]);
                            avector2.sub(m_CtrlPnts3DA[3]);
                            avector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(avectorP.x,avectorP.y),new Vector2d(avector1.x,avector1.y));
                            double angle2 = Math.PI/2.0-angle;
                            avector2.scale(newW*Math.cos(angle2));
                            avector1.scale(newW*Math.cos(angle));
                            m_CtrlPnts3DA[0].add(avectorP);
                            m_CtrlPnts3DA[5].add(avectorP);
                            m_CtrlPnts3DA[1].add(avector2);
                            m_CtrlPnts3DA[4].add(avector2);
                            m_CtrlPnts3DA[3].add(avector1);
                            m_CtrlPnts3DA[6].add(avector1);
                        } else if (m_AttachedIndex == 1) {
                            Vector3d avector1 = new Vector3d(m_CtrlPnts3DA[1]); 
                            avector1.sub(m_CtrlPnts3DA[0]);
                            avector1.normalize(); 
                            Vector3d avector2 = new Vector3d(m_CtrlPnts3DA[1]);
                            avector2.sub(m_CtrlPnts3DA[2]);
                            avector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(avector1.x,avector1.y),new Vector2d(avectorP.x,avectorP.y));
                            double angle2 = Math.PI/2.0-angle;
                            avector2.scale(newW*Math.cos(angle2));
                            avector1.scale(newW*Math.cos(angle));
                            m_CtrlPnts3DA[1].add(avectorP);
                            m_CtrlPnts3DA[4].add(avectorP);
                            m_CtrlPnts3DA[0].add(avector2);
                            m_CtrlPnts3DA[5].add(avector2);
                            m_CtrlPnts3DA[2].add(avector1);
                            m_CtrlPnts3DA[7].add(avector1);
                        } else if (m_AttachedIndex == 2) {
                            Vector3d avector1 = new Vector3d(m_CtrlPnts3DA[2]); 
                            avector1.sub(m_CtrlPnts3DA[1]);
                            avector1.normalize(); 
                            Vector3d avector2 = new Vector3d(m_CtrlPnts3DA[2]);
                            avector2.sub(m_CtrlPnts3DA[3]);
                            avector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(avector1.x,avector1.y),new Vector2d(avectorP.x,avectorP.y));
                            double angle2 = Math.PI/2.0-angle;
                            avector2.scale(newW*Math.cos(angle2));
                            avector1.scale(newW*Math.cos(angle));
                            m_CtrlPnts3DA[2].add(avectorP);
                            m_CtrlPnts3DA[7].add(avectorP);
                            m_CtrlPnts3DA[3].add(avector1);
                            m_CtrlPnts3DA[6].add(avector1);
                            m_CtrlPnts3DA[1].add(avector2);
                            m_CtrlPnts3DA[4].add(avector2);
                        } else if (m_AttachedIndex == 3) {
                            Vector3d avector1 = new Vector3d(m_CtrlPnts3DA[3]); 
                            avector1.sub(m_CtrlPnts3DA[0]);
                            avector1.normalize(); 
                            Vector3d avector2 = new Vector3d(m_CtrlPnts3DA[3]);
                            avector2.sub(m_CtrlPnts3DA[2]);
                            avector2.normalize();
                            double angle = RxMathTools3D.clockwiseAngle(new Vector2d(avectorP.x,avectorP.y),new Vector2d(avector1.x,avector1.y));
                            double angle2 = Math.PI/2.0-angle;
                            avector2.scale(newW*Math.cos(angle2));
                            avector1.scale(newW*Math.cos(angle));
                            m_CtrlPnts3DA[3].add(avectorP);
                            m_CtrlPnts3DA[6].add(avectorP);
                            m_CtrlPnts3DA[0].add(avector2);
                            m_CtrlPnts3DA[5].add(avector2);
                            m_CtrlPnts3DA[2].add(avector1);
                            m_CtrlPnts3DA[7].add(avector1);
                        }  
                        // World corners are rebuilt from the edited axial copy before the bounds,
                        // per-view data and text are refreshed.
                        RotationMatrix rm = m_CO.getRotationMatrix(CubeOrientation.DIR_Z);
                        for (int i=0;i<8;i++) m_CtrlPnts3D[i] = rm.rotatePoint(m_CtrlPnts3DA[i]);
                        updateLimits();
                        update2DElements();
                        updateLabel();
                        m_Moved = true;
                    } else {
                        double xChange=0;
                        if (m_LabelShiftAX != 0.0) {
                            xChange = m_LabelA.m_X + m_LabelShiftAX; 
                            m_LabelShiftAX = 0.0;
                        } else {
                            xChange = m_LabelA.m_X + diffX;
                        }
                        double yChange = m_LabelA.m_Y + diffY; 
                        m_LabelA.set(xChange,yChange);
                        m_TextMove = true;
                    }
                }
            }
        } 
        m_PrevPnt = p;
    }
    
    /**
     * Packs each label's 2D position into a 3D point and fills the axis normal to that view with
     * the box's extent along it: sagittal uses MaxX − MinX, coronal MaxY − MinY and axial MaxZ −
     * MinZ. Slots are ordered sagittal, coronal, axial.
     */
    public Point3d[] getLabelPosArray() {
        Point3d[] out = new Point3d[3];
        Point3d temp = m_LabelS.getPositionPnt();
        out[0] = new Point3d(m_MaxX-m_MinX,temp.x,temp.y);
        temp = m_LabelC.getPositionPnt();
        out[1] = new Point3d(temp.x,m_MaxY-m_MinY,temp.y);
        temp = m_LabelA.getPositionPnt();
        out[2] = new Point3d(temp.x,temp.y,m_MaxZ-m_MinZ);   
        return out;
    }
    
    /**
     * Arguments are in sagittal, coronal, axial order, matching getLabelPosArray. update2DElements
     * keeps these labels, because it creates new ones only when m_LabelA is null.
     */
    public void setLabels(Label2D label1,Label2D label2,Label2D label3) {
        m_LabelA = label3;
        m_LabelC = label2;
        m_LabelS = label1;
    }
    
    @Override
    public void updateLabelPositions() {
        // Each label recomputes its own position, so all three labels must already exist.
        m_LabelA.updatePosition();
        m_LabelS.updatePosition();
        m_LabelC.updatePosition();
    }

    /**
     * Draws the ROI on one slice view: the cached cut line, the handles while editing, the seed
     * dot, a translucent label box with a leader line, and the label text. A negative origoX or
     * origoY mirrors that axis, and printScale turns slice units into pixels. Nothing is drawn
     * before the box is finished or without visibleOnSlice's outline for this plane and slice.
     */
    public void drawOnImage(Graphics2D g, int origoX, int origoY,boolean printMode, double printScale,boolean first,String planeName, int slice,double region) {
        if (!m_Done) return;
        // Print output always uses the panel's print scale and ignores the passed value.
        if (printMode) printScale = SlicePanel.m_PrintScale;
        m_ScaleTrans.setToIdentity();
        m_ScaleTrans.scale(printScale,printScale);
        int pnlWidth=0,pnlHeight=0;
        GeneralPath gp = null;
        Label2D activeL = null;
        Vector projPnts = null;
        int slvIndex=0;
        boolean isParallel=false;
        int mIndex=0;
        double curveDiff = 1.0;
        Point2d seedPoint = null;
        String cacheTag = planeName + slice;
        Vector<Point2d> cutPoints = null;
        if (!m_CutLineCache.containsKey(cacheTag)) return;
        cutPoints = m_CutLineCache.get(cacheTag);
        // Per-view setup: the panel size in voxels, the view's label and handles, the label index
        // 0, 1 or 2 used for highlighting, and whether the view is square to the box.
        if (planeName.equals("X")) {
            pnlWidth = m_YSize;
            pnlHeight = m_ZSize;
            activeL = m_LabelS;
            projPnts = m_CtrlPntProjectionS;
            slvIndex=0;
            isParallel= m_IsParallelS;
            // mIndex 1 means a handle of this view is being dragged, so only the grabbed handle
            // gets the attached colour.
            if (m_Movement == POINT_TRANSLATION_X) mIndex = 1;
            // For the ellipsoid types (SPHERE_ROI and SPHERE_REGION_ROI) curveDiff is the squared
            // normalised offset of the slice from the centre along the depth axis. Example: XDim
            // 40, MinX 100 and slice 110 give ((20+100-110)/20)² = 0.25.
            if (m_Type == SPHERE_ROI || m_Type == SPHERE_REGION_ROI) {
                curveDiff = Math.pow((0.5*m_XDim + (double)m_MinX - (double)slice)/(0.5*m_XDim),2.0);                
            } 
            seedPoint = m_SeedPointS;
       } else if (planeName.equals("Y")) {
            pnlWidth = m_XSize;
            pnlHeight = m_ZSize;            
            activeL = m_LabelC;
            projPnts = m_CtrlPntProjectionC;
            slvIndex=1;      
            isParallel= m_IsParallelC;
            if (m_Movement == POINT_TRANSLATION_Y) mIndex = 1;
            if (m_Type == SPHERE_ROI || m_Type == SPHERE_REGION_ROI) {
                curveDiff = Math.pow((0.5*m_YDim + (double)m_MinY - (double)slice)/(0.5*m_YDim),2.0);
            } 
            seedPoint = m_SeedPointC;
        } else if (planeName.equals("Z")) {
            pnlWidth = m_XSize;
            pnlHeight = m_YSize;
            activeL = m_LabelA;
            projPnts = m_CtrlPntProjectionA;
            slvIndex=2;
            isParallel= m_IsParallelA;
            if (m_Movement == POINT_TRANSLATION_Z) mIndex = 1;
            if (m_Type == SPHERE_ROI || m_Type == SPHERE_REGION_ROI) {
                curveDiff = Math.pow((0.5*m_ZDim + (double)m_MinZ - (double)slice)/(0.5*m_ZDim),2.0);
            } 
            seedPoint = m_SeedPointA;
        }
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Font ftemp = g.getFont(),f=null;
            f = ftemp.deriveFont(Font.BOLD,SlicePanel.m_MeasurementLabelSize);
            g.setFont(f);
            // A pass with first false draws in white. Otherwise the ROI colour is used, or the
            // edit colour while the ROI is activated.
            if (first == false) {
                g.setColor(Color.WHITE);
            } else {
                if (m_Done && !m_Activated) {
                    g.setColor(m_Color);
                } else {
                    g.setColor(m_EditColor);
                }
            }

            gp = createCutLine(cutPoints,origoX,origoY,printScale,pnlWidth,pnlHeight,curveDiff);
            // A solid line is drawn when the view is square to the box, and a dotted one
            // otherwise.
            if (isParallel) {
                g.setStroke(m_Stroke);
	    } else {
                 g.setStroke(m_DotStroke);
	    }
            g.draw(gp);
            g.setStroke(m_Stroke);     
            int counter=0;
            int x=0,y=0, x1, y1;
            Vector2d[] gpArray = new Vector2d[projPnts.size()];
            Vector2d[] lastArray = new Vector2d[projPnts.size()];
            // Walks the four handles in order and draws the visible ones while editing on screen,
            // a 2.5 black outline under a 1.5 coloured one. It also records edges: gpArray[k] is a
            // handle and lastArray[k] the one before it, so with the closing step the slots hold
            // edges 0–1, 1–2, 2–3 and 3–0.
            for (Object projection : projPnts) {
                PointProjection np = (PointProjection) projection;
                Point p = convertPnt(origoX,origoY,pnlWidth,pnlHeight,printScale,np);
                x1 = p.x; y1 = p.y;
                if (np.isVisible()) {                    
                    Point lvp = convertPnt(origoX,origoY,pnlWidth,pnlHeight,printScale,np);
                    if (m_Activated && !printMode) {
                        // draw control points
                        Shape shape = np.getShape(lvp.x, lvp.y);
                        g.setColor(Color.BLACK);
                        g.setStroke(new BasicStroke(2.5f));
                        g.draw(shape);

                        // During a body translation every handle is highlighted; during a handle
                        // drag only the grabbed index is.
                        if (m_Attached) {
                            if (m_Movement == TRANSLATION) g.setColor(m_AttachedColor);
                            else if (mIndex != 0 && counter == m_AttachedIndex) g.setColor(m_AttachedColor);
                            else g.setColor(m_PntColor);
                        } else {
                            g.setColor(m_PntColor);
                        }
                        g.setStroke(new BasicStroke(1.5f));
                        g.draw(shape);
                    }
                } 
                if (counter != 0) {                        
                    gpArray[counter-1] = new Vector2d(x1,y1);
                    lastArray[counter-1] = new Vector2d(x,y);
                }
                x=x1;y=y1;
                counter++;
            }
            
            // A region seed is shown as a 4-pixel red dot while editing.
            if (m_Activated && !printMode && regionROI() && seedPoint != null) {
                Point p = convertPnt(origoX,origoY,pnlWidth,pnlHeight,
                        printScale,seedPoint.x,seedPoint.y);
                g.setColor(Color.RED);
                g.fillOval(p.x-2,p.y-2, 4, 4);
                g.setColor(Color.BLACK);
            }
            
            // Closes the edge list: the last slot runs from the final handle back to handle 0.
            gpArray[gpArray.length-1] = new Vector2d(x,y);
            lastArray[lastArray.length-1] = lastArray[0];
            // The label box width comes from the longest label string.
            Rectangle2D sz = g.getFontMetrics().getStringBounds(m_StrLongest, g);
            // define the position of the text using class Label2D
            Point lp = convertLabelPnt(origoX,origoY,pnlWidth,pnlHeight,
                    printScale,activeL,(int)(sz.getWidth()+0.5),(int)(2.0*sz.getHeight()+0.5),gp.getBounds(),planeName);
            //draw the text in black & 1/2 transparent white color
            int textHeight = g.getFontMetrics().getAscent();
            // Box height in font heights: region ROIs use 7 rows in big mode or 3 otherwise, minus
            // 9. Other ROIs use 5 rows minus 8 when statistics are shown in big mode, or 2 rows
            // minus 2 otherwise, plus 3. A font height of 15 with statistics in big mode gives 70.
            if (regionROI()) sz.setRect(lp.x-3,lp.y+1,sz.getWidth()+5,(m_BigMode?7:3)*sz.getHeight()-9);
            else sz.setRect(lp.x-3,lp.y+1,sz.getWidth()+5,
                    (m_PrintStats?(m_BigMode?5*sz.getHeight()-8:2.0*sz.getHeight()-2):2.0*sz.getHeight()-2)+3);
            g.setStroke(new BasicStroke(1.0f));
            if (first == false) {
                g.setColor(new Color(255,255,255,128));               
            } else {
                g.setColor(new Color(m_Color.getRed(), m_Color.getGreen(), m_Color.getBlue(),128)); 
            }
            // The leader line is drawn only when the label centre lies outside the outline's
            // bounds and its two end points are more than 10 pixels apart.
            Point[] minPnts = getMinPoints(sz,gpArray,lastArray,gp.getBounds(),sz);
            if (minPnts != null) {
                Point p1 = minPnts[0];
                Point p2 = minPnts[1];
                double dist = 0;
                if (p1 != null) dist = Math.sqrt((double)((p1.x-p2.x)*(p1.x-p2.x)+(p1.y-p2.y)*(p1.y-p2.y)));
                if (dist > 10.0) g.drawLine(p1.x,p1.y,p2.x,p2.y);
            }
            g.drawRoundRect((int)sz.getX(),(int)sz.getY(),
                (int)(sz.getWidth()),(int)(sz.getHeight()),6,6);
            activeL.setDrawRect(new Rectangle((int)sz.getX(),(int)sz.getY(),
                (int)(sz.getWidth()),(int)(sz.getHeight())));            
            
            // Text is drawn twice: a black copy offset by one pixel, then the coloured text on top
            // of it.
            lp.y += 2;
            g.setColor(Color.BLACK);
            // Geometry rows are always shown for plain ROIs, and for region ROIs only in big mode.
            if ((regionROI() && m_BigMode) || !regionROI()) {
                g.drawString(getGeomValue(),lp.x+1,lp.y+textHeight+1);
                g.drawString(m_StrWH,lp.x+1,lp.y+2*textHeight+1);
            }
            // Statistics rows need setStatistics since the last move. In short mode, a region ROI
            // lists its region volume and area on rows 1 and 2 instead.
            if (m_PrintStats) {
                if (m_BigMode) {
                    g.drawString(m_StrMean,lp.x+1,lp.y+3*textHeight+1); 
                    g.drawString(m_StrStd,lp.x+1,lp.y+4*textHeight+1);
                    g.drawString(m_StrRange,lp.x+1,lp.y+5*textHeight+1);  
                    if (regionROI() && m_StrRegionVol != null)  g.drawString(m_StrRegionVol,lp.x+1,lp.y+6*textHeight+1);
                    if (regionROI() && region > 0) {
                        g.drawString(String.format(Locale.US, "Region area %.0f mm\u00B2",region),lp.x+1,lp.y+7*textHeight+1);
                    }                
                } else {
                    if (regionROI() && m_StrRegionVol != null)  g.drawString(m_StrRegionVol,lp.x+1,lp.y+1*textHeight+1);
                    if (regionROI() && region > 0) {
                        g.drawString(String.format(Locale.US, "Region area %.0f mm\u00B2",region),lp.x+1,lp.y+2*textHeight+1);
                    }
                }
            }
            // The text takes the attached colour while this view's label is being dragged.
            if (m_Attached && m_Movement == VALUE_TRANSLATION && m_AttachedIndex == slvIndex) g.setColor(m_AttachedColor);
            else g.setColor(m_TextColor);
            if ((regionROI() && m_BigMode) || !regionROI()) {
                g.drawString(getGeomValue(),lp.x,lp.y+textHeight);
                g.drawString(m_StrWH,lp.x,lp.y+2*textHeight);
            }
            if (m_PrintStats) {
                if (m_BigMode) {
                    g.drawString(m_StrMean,lp.x,lp.y+3*textHeight); 
                    g.drawString(m_StrStd,lp.x,lp.y+4*textHeight);
                    g.drawString(m_StrRange,lp.x,lp.y+5*textHeight);
                    if (regionROI() && m_StrRegionVol != null)  g.drawString(m_StrRegionVol,lp.x,lp.y+6*textHeight);
                    if (regionROI() && region > 0) {
                        g.drawString(String.format(Locale.US, "Region area %.0f mm\u00B2",region),lp.x,lp.y+7*textHeight);
                    }                        
                } else {
                    if (regionROI() && m_StrRegionVol != null)  g.drawString(m_StrRegionVol,lp.x,lp.y+1*textHeight);
                    if (regionROI() && region > 0) {
                        g.drawString(String.format(Locale.US, "Region area %.0f mm\u00B2",region),lp.x,lp.y+2*textHeight);
                    }
                }
            }
            g.setFont(ftemp);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }  
    
    /**
     * Finds the two end points of the leader line. The outcode of the label centre against the
     * outline bounds gives the side the label is on, checked in the order top, left, bottom,
     * right; a centre inside gives null. For box types, the side selects an edge index (0 top, 3
     * left, 2 bottom, 1 right) for ROI2D's getMinPoints.
     */
    protected Point[] getMinPoints(Rectangle2D sz,Vector2d[] gpArray,Vector2d[] lastArray,Rectangle2D gpBound,Rectangle2D bound) {
        int minIndex=0;
        boolean isBoxType = false;
        if (m_Type == CUBE_ROI || m_Type == CUBE_REGION_ROI || m_Type == FREE_REGION_ROI) {
            isBoxType = true;
        }
        int outCode=0;
        if (isBoxType) 
            outCode = gpBound.outcode(bound.getCenterX(), bound.getCenterY());
        else 
            outCode = new Rectangle2D.Double(gpBound.getX(),gpBound.getY(),gpBound.getWidth(),gpBound.getHeight())
                .outcode(bound.getCenterX(), bound.getCenterY());
        
        if (outCode == 0) return null;
        Point[] midPnts=null;
        double x=0,y=0;
        // For ellipsoids, the shape end is where a ray from the outline centre toward the label
        // meets the ellipse of the bounds. val is the angle from +x, replaced by 2π − val when the
        // ray points down the screen. A label straight below gives 3π/2 and the point (cx, cy +
        // h/2); straight right gives 0 and (cx + w/2, cy).
        if (!isBoxType) {
            double radHalf = Math.PI/2.0;
            double rad = 2.0*Math.PI;
            Vec3 vec = new Vec3(bound.getCenterX()-gpBound.getCenterX(),
                    bound.getCenterY()-gpBound.getCenterY(),0.0);
            vec = vec.scale(1.0/vec.len());
            double val = vec.angle(new Vec3(1.0,0.0,0.0));
            if (vec.angle(new Vec3(0.0,-1.0,0.0)) > radHalf) val = rad-val;
            midPnts = new Point[2];
            midPnts[1] = new Point((int)(0.5*gpBound.getWidth()*Math.cos(val)+gpBound.getCenterX()),(int)
                    (gpBound.getCenterY()-0.5*gpBound.getHeight()*Math.sin(val)));                  
        }

        // The label end is the middle of the label box edge facing the shape, for example the
        // bottom centre when the label is above.
        if ((outCode & Rectangle.OUT_TOP) == Rectangle.OUT_TOP) { 
            minIndex=0;
            if (!isBoxType) {
                midPnts[0] = new Point((int)(bound.getCenterX()),(int)(bound.getMaxY()));
            }
        } else if ((outCode & Rectangle.OUT_LEFT) == Rectangle.OUT_LEFT) {
            minIndex=3; 
            if (!isBoxType) {
                midPnts[0] = new Point((int)(bound.getMaxX()),(int)(bound.getCenterY()));
            }
        } else if ((outCode & Rectangle.OUT_BOTTOM) == Rectangle.OUT_BOTTOM) {
            minIndex=2;
            if (!isBoxType) {
                midPnts[0] = new Point((int)(bound.getCenterX()),(int)(bound.getMinY())); 
            }
        } else if ((outCode & Rectangle.OUT_RIGHT) == Rectangle.OUT_RIGHT) {
            minIndex=1;
            if (!isBoxType) {
                midPnts[0] = new Point((int)(bound.getMinX()),(int)(bound.getCenterY()));
            }
        }  
        if (isBoxType) {
            if (gpArray[minIndex] != null) {
                midPnts = super.getMinPoints(sz,gpArray,lastArray,minIndex);
            } 
        }
        return midPnts;
    }
    
    /**
     * Returns the label's top-left pixel, normally left of and above the anchor by the string size
     * plus a 16 or 4 pixel gap. A label still at its default spot that would fall off the top left
     * is moved to the right of the outline. The jump, (outline width + strW + 32)/printScale, is
     * stored for the next label drag on that view. The result is then mirrored and clamped 4
     * pixels inside the panel.
     */
    protected Point convertLabelPnt(int origoX, int origoY, int pnlWidth, int pnlHeight, 
            double printScale, Label2D tl, int strW,int strH, RectangularShape sz,String planeName) {
        Point tp = new Point();
        double x = tl.m_X, y = tl.m_Y;
        int minX = 4;
        // For example, panel width 500, scale 1 and strW 120 give maxX 376.
        int maxX = (int)(pnlWidth*printScale+0.5) - strW - 4;
        int minY = 4;
        int maxY = (int)(pnlHeight*printScale+0.5) - strH - 4;
        x = x*printScale-strW-16.0;
        y = y*printScale-strH-4.0;
        if (tl.defaultPosition() && x < minX && y < minY) {
            if (sz != null) {
                x = tl.m_X*printScale + sz.getWidth() + 16.0;
                if (planeName.equals("Z")) {
                    m_LabelShiftAX = (sz.getWidth() + strW + 32.0)/printScale;
                } else if (planeName.equals("X")) {
                    m_LabelShiftSX = (sz.getWidth() + strW + 32.0)/printScale;
                } else if (planeName.equals("Y")) {
                    m_LabelShiftCX = (sz.getWidth() + strW + 32.0)/printScale;
                }
            }
        }
        // Mirroring is done in slice units and then scaled back to pixels.
        if (origoX<0) x = (pnlWidth - x/printScale)*printScale;
        if (origoY<0) y = (pnlHeight - y/printScale)*printScale;
        if (x < minX) x = minX;
        if (x > maxX) x = maxX;
        if (y < minY) y = minY;
        if (y > maxY) y = maxY;
        tp.x = (int)(x + 0.5);
        tp.y = (int)(y + 0.5);
        return tp;
    }

    @Override
    public int getType() {
        return m_Type;
    }

    /**
     * Turns a plain type into its region counterpart: CUBE_ROI becomes CUBE_REGION_ROI and
     * SPHERE_ROI becomes SPHERE_REGION_ROI. Other types are left unchanged.
     */
    public void toRegion() {
        if (m_Type == CUBE_ROI) m_Type=CUBE_REGION_ROI;
        else if (m_Type == SPHERE_ROI) m_Type=SPHERE_REGION_ROI;
    }

    public void setRegionColor(Color c) {
        m_RegionColor = c;
    }

    public Color getRegionColor() {
        return m_RegionColor;
    }
    
    public int getGlobalThreshold() {
        return m_GlobalThreshold;
    }

    public void setGlobalThreshold(int threshold) {
        m_GlobalThreshold = threshold;
    }

    public int getLocalThreshold() {
        return m_LocalThreshold;
    }

    public void setLocalThreshold(int threshold) {
        m_LocalThreshold = threshold;
    }
    
    public int getFilterOptions() {
        return m_FilterOptions;
    }

    public void setFilterOptions(int fo) {
        m_FilterOptions = fo;
    }    
    
    /**
     * The seed's per-view projections are refreshed only by the next update2DElements, so drawing
     * uses the old projections until then.
     */
    public void setSeedPoint(Point3d p) {
        m_SeedPoint = p;
    }

    public Point3d getSeedPoint() {
        return m_SeedPoint;
    }

    public void setRegionVolume(int vol) {
        // Region volume in voxels; the label text is rebuilt at once.
        m_RegionVol = vol;
        updateLabel();
    }
        
    public int getRegionVolume() {
        return m_RegionVol;
    }
    
    @Override
    public void setValue(String val) {};
    
    @Override
    public String getValue() {
        // Returns the volume in pixel-size units cubed, formatted with m_ValueFormat, without the
        // division by 1000 that the label applies.
        return m_ValueFormat.format(calculateVolume());
    }
    
    public double getVolume() {
        return calculateVolume();
    }    

    /**
     * Turns outline points into a closed pixel path. Each coordinate is mirrored when its origin
     * value is negative, then scaled and rounded to whole pixels. An empty outline gives an empty
     * path.
     */
    private GeneralPath createCutLine(Vector<Point2d> pnts,int origoX, int origoY,double printScale,int pnlWidth,int pnlHeight,double curveDiff) {
        GeneralPath gp = new GeneralPath();
        
        if (pnts.isEmpty()) return gp;
        double[] ax = new double[pnts.size()];
        double[] ay = new double[pnts.size()];
        for (int ctr=0;ctr<pnts.size();ctr++) {
            Point2d p = pnts.get(ctr);
            if (origoX<0)  ax[ctr] = (int)((pnlWidth-p.x)*printScale+0.5);
            else ax[ctr] = (int)(p.x*printScale+0.5);
            if (origoY<0) ay[ctr] = (int)((pnlHeight-p.y)*printScale+0.5);
            else ay[ctr] = (int)(p.y*printScale+0.5);
            if (ctr == 0) gp.moveTo(ax[ctr],ay[ctr]);
            else gp.lineTo(ax[ctr],ay[ctr]);
       }
        gp.lineTo(ax[0],ay[0]);
        return gp;
    }      
    
    private Point convertPnt(int oX, int oY,int planeWidth,int planeHeight, double trY, PointProjection p1) {
        Point f2 = new Point();
       
        // Maps a handle from slice units to pixels, with optional mirroring: width 400, m_X 100,
        // scale 1.5 and oX < 0 give (400 − 100) × 1.5 = 450.
        if (oX < 0) f2.x = (int)((planeWidth - p1.m_X)*trY+0.5);
        else f2.x = (int)(p1.m_X*trY+0.5);
        if (oY < 0) f2.y = (int)((planeHeight - p1.m_Y)*trY+0.5);
        else f2.y = (int)(p1.m_Y*trY+0.5);  
        return f2;
    }

    private Point convertPnt(int oX, int oY,int planeWidth,int planeHeight, double trY, double x, double y) {
        Point f2 = new Point();
       
        // Same mapping for raw coordinates, used for the seed point.
        if (oX < 0) f2.x = (int)((planeWidth - x)*trY+0.5);
        else f2.x = (int)(x*trY+0.5);
        if (oY < 0) f2.y = (int)((planeHeight - y)*trY+0.5);
        else f2.y = (int)(y*trY+0.5);  
        return f2;
    }
    
    /**
     * Region ROIs are types CUBE_REGION_ROI, SPHERE_REGION_ROI and FREE_REGION_ROI. They get a
     * seed point, a region volume and the region-style label.
     */
    public boolean regionROI() {
        if (m_Type == CUBE_REGION_ROI || m_Type == SPHERE_REGION_ROI || m_Type == FREE_REGION_ROI) return true;
        else return false;
    }  

    @Override
    public boolean isROI3D() {
        return true;
    }
}
