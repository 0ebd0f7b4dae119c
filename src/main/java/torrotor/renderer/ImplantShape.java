/*
 * Builds the Java 3D pieces used to draw a planned implant, abutment or surface overlay: a main
 * mesh (either supplied or a generated cylinder), a fixed-length axis line and, for implants,
 * optional extension and safety-area cylinders. Each constructor reads the model's two control
 * points and flips their z into the volume's frame. It sizes the meshes from the point distance
 * times the pixel size, then calls setOrientation to fill the placement transform, which needs the
 * main mesh and the axis scales to be set already. The renderer reads the shapes and the two
 * transforms through the getters. The changed methods compare a fresh model against the stored
 * state and report whether any compared property differs.
 */
package torrotor.renderer;

import java.awt.Color;
import java.util.LinkedList;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.AbutmentModel;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.SurfaceOverlayModel;

import sellemex.tools.RxMeshTools;

/**
 * Extends Shape3D, but no geometry is ever set on this object itself; the drawable pieces are the
 * separate Shape3D fields handed out by the getters.
 */
public class ImplantShape extends Shape3D {
    /**
     * Placement of the shapes in the scene, filled by setOrientation; the getter returns this same
     * object, so later setOrientation calls change what callers already hold.
     */
    Transform3D m_Transform = new Transform3D();
    /**
     * Geometry-level transform. For implants and abutments it is a quarter turn about x, which
     * turns the +y cylinder axis onto +z, plus a uniform scale of dataDim/pixelSize.
     */
    Transform3D m_GeometryTfx;
    GeometryArray implantGeom;
    Shape3D m_Shape;
    Shape3D m_Line;
    Shape3D m_Extension;
    Shape3D m_SafetyArea;
    String m_ShapeKey;
    Color3f m_Color3f;
    Color m_Color;
    /**
     * The two control points with z already flipped to maxZ - z - 1; the constructors keep
     * references to these same objects as start and end, and updateControlPoints edits them in
     * place.
     */
    private LinkedList<Point3d> m_CtrlPnts;
    private double m_PixelSize;
    private float m_OcclusalRadius;
    private float m_ApicalRadius;
    private double m_DataDim;
    /**
     * Axis rotation last applied by setOrientation, in radians; it starts at 0, so the first call
     * counts as a rotation change only for a non-zero model rotation.
     */
    private double m_AxisRotation;
    /**
     * Per-axis scales for x, y and z; setOrientation reads indices 0 to 2, so the model must
     * supply at least three values.
     */
    private double[] m_AxisScales;
    private int m_MaxZ;
    /**
     * Total length of the axis line; the line is centred on the implant with an equal overhang at
     * each end, so its span is always this value whatever the implant length.
     */
    private double m_LineLength = 40.0d;
    /**
     * Pi over two, used for the quarter turn in the geometry transform.
     */
    public static final double dPI_2 = 1.5707963267948966d;
    Point3f[] m_Coords;
    private boolean m_HasAbutment = false;
    private double m_SafetyAreaDiameter;
    private double m_ExtensionDiameter;
    private double m_ExtensionLength;

    public ImplantShape(ImplantModel implantModel, double pixelSize, double dataDim, int maxZ, Shape3D shape) {
        this.m_GeometryTfx = new Transform3D();
        this.m_DataDim = dataDim;
        this.m_AxisScales = implantModel.getAxisScales();
        this.m_MaxZ = maxZ;
        this.m_ShapeKey = implantModel.getSourceFile();
        this.m_CtrlPnts = new LinkedList<>();
        LinkedList ctrlPoints = implantModel.getCtrlPoints();
        // control points are stored with the z axis flipped
        Point3d ctrlPoint0 = (Point3d) ctrlPoints.get(0);
        // With maxZ 100, a point at z 10 becomes 89; changed applies the same mapping before
        // comparing.
        this.m_CtrlPnts.add(new Point3d(ctrlPoint0.x, ctrlPoint0.y, (this.m_MaxZ - ctrlPoint0.z) - 1.0d));
        Point3d ctrlPoint1 = (Point3d) ctrlPoints.get(1);
        this.m_CtrlPnts.add(new Point3d(ctrlPoint1.x, ctrlPoint1.y, (this.m_MaxZ - ctrlPoint1.z) - 1.0d));
        this.m_PixelSize = pixelSize;
        float cylinderDiameter = (float) implantModel.getCylinderDiameter();
        // Radius in the same units as the length below: half the diameter times the pixel size, so
        // a diameter of 8 and a pixel size of 0.5 give 2.0. Both ends get the same radius, so the
        // default mesh is a straight cylinder.
        this.m_OcclusalRadius = (cylinderDiameter / 2.0f) * ((float) this.m_PixelSize);
        this.m_ApicalRadius = (cylinderDiameter / 2.0f) * ((float) this.m_PixelSize);
        this.m_Color = implantModel.getColor();
        this.m_Color3f = new Color3f(implantModel.getColor());
        LineArray lineArray = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
        lineArray.setColor(0, this.m_Color3f);
        lineArray.setColor(1, this.m_Color3f);
        // end is the second control point and start the first; both are the stored objects, not
        // copies, and setOrientation receives end as its origin and start as its target.
        Point3d end = this.m_CtrlPnts.get(1);
        Point3d start = this.m_CtrlPnts.get(0);
        new Point3d();
        // The control-point distance in voxels times the pixel size becomes the cylinder height,
        // with the cylinder standing on +y from the local origin.
        double length = end.distance(start) * this.m_PixelSize;
        Point3f top = new Point3f(0.0f, (float) length, 0.0f);
        Point3f bottom = new Point3f(0.0f, 0.0f, 0.0f);
        this.m_ExtensionDiameter = implantModel.getExtensionDiameter_mm();
        this.m_ExtensionLength = implantModel.getExtensionLength_mm();
        this.m_SafetyAreaDiameter = implantModel.getSafetyAreaDiameter_mm();
        // A supplied mesh replaces the generated cylinder; it still gets the model colour below,
        // and its bounds drive setOrientation for scan-type models.
        if (shape != null) {
            this.m_Shape = shape;
        } else {
            this.m_Shape = RxMeshTools.createCylinderShape(top, bottom, this.m_OcclusalRadius, 2);
        }
        if (implantModel.canHaveExtension()) {
            // The extension continues the axis from the implant top upward by the extension
            // length, with half the extension diameter as its radius.
            this.m_Extension = RxMeshTools.createCylinderShape(new Point3f(0.0f, (float) (this.m_ExtensionLength + length), 0.0f), top, (float) (0.5d * this.m_ExtensionDiameter), 2);
            this.m_Extension.setAppearance(RxMeshTools.createImplantAppearance(this.m_Color, false));
        }
        if (implantModel.canHaveSafetyArea()) {
            // The safety cylinder starts the safety distance below the implant base and is the
            // safety-area length tall; with a length of 12 and a distance of 2 it runs from y = -2
            // to y = 10.
            Point3f safetyTop = new Point3f(0.0f, (float) (implantModel.getSafetyAreaLength_mm() - implantModel.getImplantSafetyDistance_mm()), 0.0f);
            // bottom is moved only after the implant cylinder and the extension were created with
            // it at the origin.
            bottom.y = (float) (-implantModel.getImplantSafetyDistance_mm());
            this.m_SafetyArea = RxMeshTools.createCylinderShape(safetyTop, bottom, (float) (0.5d * this.m_SafetyAreaDiameter), 2);
            // Java 3D allows geometry and appearance changes on a live or compiled shape only when
            // the matching capabilities were set beforehand, so they are set here at construction.
            this.m_SafetyArea.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
            this.m_SafetyArea.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
            this.m_SafetyArea.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
            this.m_SafetyArea.setAppearance(RxMeshTools.createImplantAppearance(this.m_Color, true));
        }
        // Must come after m_Shape and m_AxisScales are set, because the scan branch reads the mesh
        // bounds and the other branch reads the scales.
        setOrientation(end, start, implantModel);
        double implantLength = end.distance(start) * this.m_PixelSize;
        // Example: an implant length of 10 gives an overhang of 15, so the line runs from y = -15
        // to y = 25, 40 in total.
        double overhang = (this.m_LineLength - implantLength) / 2.0d;
        lineArray.setCoordinates(0, new double[]{0.0d, implantLength + overhang, 0.0d, 0.0d, -overhang, 0.0d});
        this.m_Line = new Shape3D(lineArray, RxMeshTools.createImplantAppearance(this.m_Color, false));
        this.m_Shape.setAppearance(RxMeshTools.createImplantAppearance(this.m_Color, false));
        // rotX resets the transform to a pure rotation, and setScale then keeps that rotation and
        // replaces only the scale, so this order matters; a pixel size of 0.25 and a dataDim of 1
        // give a scale of 4.
        this.m_GeometryTfx.rotX(dPI_2);
        this.m_GeometryTfx.setScale(this.m_DataDim / this.m_PixelSize);
        // Only the flag is recorded here; changed compares it with the model, so a toggled
        // abutment reports a change.
        if (implantModel.hasAbutment()) {
            this.m_HasAbutment = true;
        }
    }

    /**
     * Follows the implant constructor for an abutment model, but creates no safety area and leaves
     * the abutment flag false.
     */
    public ImplantShape(AbutmentModel abutmentModel, double pixelSize, double dataDim, int maxZ, Shape3D shape) {
        this.m_GeometryTfx = new Transform3D();
        this.m_DataDim = dataDim;
        this.m_AxisScales = abutmentModel.getAxisScales();
        this.m_MaxZ = maxZ;
        this.m_ShapeKey = abutmentModel.getSourceFile();
        this.m_CtrlPnts = new LinkedList<>();
        LinkedList ctrlPoints = abutmentModel.getCtrlPoints();
        Point3d ctrlPoint0 = (Point3d) ctrlPoints.get(0);
        this.m_CtrlPnts.add(new Point3d(ctrlPoint0.x, ctrlPoint0.y, (this.m_MaxZ - ctrlPoint0.z) - 1.0d));
        Point3d ctrlPoint1 = (Point3d) ctrlPoints.get(1);
        this.m_CtrlPnts.add(new Point3d(ctrlPoint1.x, ctrlPoint1.y, (this.m_MaxZ - ctrlPoint1.z) - 1.0d));
        this.m_PixelSize = pixelSize;
        float cylinderDiameter = (float) abutmentModel.getCylinderDiameter();
        this.m_OcclusalRadius = (cylinderDiameter / 2.0f) * ((float) this.m_PixelSize);
        this.m_ApicalRadius = (cylinderDiameter / 2.0f) * ((float) this.m_PixelSize);
        this.m_Color = abutmentModel.getColor();
        this.m_Color3f = new Color3f(abutmentModel.getColor());
        LineArray lineArray = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
        lineArray.setColor(0, this.m_Color3f);
        lineArray.setColor(1, this.m_Color3f);
        Point3d end = this.m_CtrlPnts.get(1);
        Point3d start = this.m_CtrlPnts.get(0);
        new Point3d();
        double length = end.distance(start) * this.m_PixelSize;
        Point3f top = new Point3f(0.0f, (float) length, 0.0f);
        Point3f bottom = new Point3f(0.0f, 0.0f, 0.0f);
        if (shape != null) {
            this.m_Shape = shape;
        } else {
            this.m_Shape = RxMeshTools.createCylinderShape(top, bottom, this.m_OcclusalRadius, 2);
        }
        if (abutmentModel.canHaveExtension()) {
            this.m_Extension = RxMeshTools.createCylinderShape(new Point3f(0.0f, (float) (this.m_ExtensionLength + length), 0.0f), top, (float) (0.5d * this.m_ExtensionDiameter), 2);
            this.m_Extension.setAppearance(RxMeshTools.createImplantAppearance(this.m_Color, false));
        }
        setOrientation(end, start, abutmentModel);
        double implantLength = end.distance(start) * this.m_PixelSize;
        double overhang = (this.m_LineLength - implantLength) / 2.0d;
        lineArray.setCoordinates(0, new double[]{0.0d, implantLength + overhang, 0.0d, 0.0d, -overhang, 0.0d});
        this.m_Line = new Shape3D(lineArray, RxMeshTools.createImplantAppearance(this.m_Color, false));
        this.m_Shape.setAppearance(RxMeshTools.createImplantAppearance(this.m_Color, false));
        this.m_GeometryTfx.rotX(1.5707963267948966d);
        this.m_GeometryTfx.setScale(this.m_DataDim / this.m_PixelSize);
    }

    /**
     * Follows the same steps for a surface overlay, but builds the cylinder directly along +z, so
     * the geometry transform below gets only the scale and no quarter turn.
     */
    public ImplantShape(SurfaceOverlayModel surfaceOverlayModel, double pixelSize, double dataDim, int maxZ, Shape3D shape) {
        this.m_GeometryTfx = new Transform3D();
        this.m_DataDim = dataDim;
        this.m_AxisScales = surfaceOverlayModel.getAxisScales();
        this.m_MaxZ = maxZ;
        this.m_ShapeKey = surfaceOverlayModel.getSourceFile();
        this.m_CtrlPnts = new LinkedList<>();
        LinkedList ctrlPoints = surfaceOverlayModel.getCtrlPoints();
        Point3d ctrlPoint0 = (Point3d) ctrlPoints.get(0);
        this.m_CtrlPnts.add(new Point3d(ctrlPoint0.x, ctrlPoint0.y, (this.m_MaxZ - ctrlPoint0.z) - 1.0d));
        Point3d ctrlPoint1 = (Point3d) ctrlPoints.get(1);
        this.m_CtrlPnts.add(new Point3d(ctrlPoint1.x, ctrlPoint1.y, (this.m_MaxZ - ctrlPoint1.z) - 1.0d));
        this.m_PixelSize = pixelSize;
        float cylinderDiameter = (float) surfaceOverlayModel.getCylinderDiameter();
        float radius = (cylinderDiameter / 2.0f) * ((float) this.m_PixelSize);
        this.m_ApicalRadius = (cylinderDiameter / 2.0f) * ((float) this.m_PixelSize);
        this.m_Color = surfaceOverlayModel.getColor();
        this.m_Color3f = new Color3f(surfaceOverlayModel.getColor());
        LineArray lineArray = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
        lineArray.setColor(0, this.m_Color3f);
        lineArray.setColor(1, this.m_Color3f);
        Point3d end = this.m_CtrlPnts.get(1);
        Point3d start = this.m_CtrlPnts.get(0);
        double length = end.distance(start) * this.m_PixelSize;
        // Unlike the other constructors, the height lies on z here, which matches the absence of
        // rotX in this geometry transform.
        Point3f top = new Point3f(0.0f, 0.0f, (float) length);
        Point3f bottom = new Point3f(0.0f, 0.0f, 0.0f);
        if (shape != null) {
            this.m_Shape = shape;
        } else {
            this.m_Shape = RxMeshTools.createCylinderShape(top, bottom, radius, 3);
        }
        setOrientation(end, start, surfaceOverlayModel);
        double implantLength = end.distance(start) * this.m_PixelSize;
        double overhang = (this.m_LineLength - implantLength) / 2.0d;
        lineArray.setCoordinates(0, new double[]{0.0d, implantLength + overhang, 0.0d, 0.0d, -overhang, 0.0d});
        this.m_Line = new Shape3D(lineArray, RxMeshTools.createImplantAppearance(this.m_Color, false));
        this.m_Shape.setAppearance(RxMeshTools.createImplantAppearance(this.m_Color, false));
        // Overlays never carry an abutment.
        this.m_HasAbutment = false;
        this.m_GeometryTfx.setScale(this.m_DataDim / this.m_PixelSize);
    }

    /**
     * Overwrites the stored points in place, and a null argument leaves that point unchanged.
     * Values are stored as given, without the z flip the constructors apply. changed compares the
     * stored points with flipped model points, so callers must pass points already in the flipped
     * frame for that comparison to match. Transforms and shapes are not recomputed here.
     */
    public void updateControlPoints(Point3d first, Point3d second) {
        if (first != null) {
            this.m_CtrlPnts.get(0).set(first.x, first.y, first.z);
        }
        if (second != null) {
            this.m_CtrlPnts.get(1).set(second.x, second.y, second.z);
        }
    }

    public Shape3D getImplantShape3D() {
        return this.m_Shape;
    }

    public Shape3D getLineShape3D() {
        return this.m_Line;
    }

    /**
     * Null unless the implant model allowed an extension when this shape was built.
     */
    public Shape3D getExtensionShape3D() {
        return this.m_Extension;
    }

    /**
     * Null unless the implant model allowed a safety area; it is always null for abutments and
     * overlays.
     */
    public Shape3D getSafetyAreaShape3D() {
        return this.m_SafetyArea;
    }

    public Transform3D getImplantTfx() {
        return this.m_Transform;
    }

    public Transform3D getGeometryTfx() {
        return this.m_GeometryTfx;
    }

    /**
     * Returns true at the first difference from the built state, checking the point count, each
     * coordinate beyond 1e-6, the source file, the radii, colour, axis rotation, abutment flag and
     * the extension and safety-area sizes.
     */
    public boolean changed(ImplantModel implantModel, double pixelSize) {
        LinkedList<Point3d> ctrlPoints = implantModel.getCtrlPoints();
        // The display diameter is divided by the pixel size here, then halved and multiplied by
        // the stored pixel size below before being compared exactly with the stored radii.
        float displayDiameter_mm = (float) (implantModel.getDisplayDiameter_mm() / pixelSize);
        float displayDiameter_mm2 = (float) (implantModel.getDisplayDiameter_mm() / pixelSize);
        Color color = implantModel.getColor();
        String sourceFile = implantModel.getSourceFile();
        double axisRotation = implantModel.getAxisRotation();
        boolean hasAbutment = implantModel.hasAbutment();
        if (ctrlPoints.size() != this.m_CtrlPnts.size()) {
            return true;
        }
        for (int index = 0; index < ctrlPoints.size(); index++) {
            Point3d current = this.m_CtrlPnts.get(index);
            Point3d other = ctrlPoints.get(index);
            // The model's z is mapped through maxZ - z - 1 before comparing, because the stored
            // points are kept in the flipped frame.
            if (Math.abs(current.x - other.x) > 1.0E-6d || Math.abs(current.y - other.y) > 1.0E-6d || Math.abs(current.z - ((this.m_MaxZ - other.z) - 1.0d)) > 1.0E-6d) {
                return true;
            }
        }
        // Passes only when both keys are null or both are equal strings, so a null on one side
        // alone counts as a change.
        if ((this.m_ShapeKey == null || this.m_ShapeKey.equals(sourceFile)) && (this.m_ShapeKey != null || sourceFile == null)) {
            // Floats and doubles are compared with ==, so any difference, however small, reports a
            // change.
            return (this.m_OcclusalRadius == (displayDiameter_mm / 2.0f) * ((float) this.m_PixelSize) && this.m_ApicalRadius == (displayDiameter_mm2 / 2.0f) * ((float) this.m_PixelSize) && this.m_Color.equals(color) && this.m_AxisRotation == axisRotation && hasAbutment == this.m_HasAbutment && this.m_ExtensionDiameter == implantModel.getExtensionDiameter_mm() && this.m_ExtensionLength == implantModel.getExtensionLength_mm() && this.m_SafetyAreaDiameter == implantModel.getSafetyAreaDiameter_mm()) ? false : true;
        }
        return true;
    }

    /**
     * Same test as for implants, minus the abutment, extension and safety-area checks.
     */
    public boolean changed(SurfaceOverlayModel surfaceOverlayModel, double pixelSize) {
        LinkedList<Point3d> ctrlPoints = surfaceOverlayModel.getCtrlPoints();
        float displayDiameter_mm = (float) (surfaceOverlayModel.getDisplayDiameter_mm() / pixelSize);
        float displayDiameter_mm2 = (float) (surfaceOverlayModel.getDisplayDiameter_mm() / pixelSize);
        Color color = surfaceOverlayModel.getColor();
        String sourceFile = surfaceOverlayModel.getSourceFile();
        double axisRotation = surfaceOverlayModel.getAxisRotation();
        if (ctrlPoints.size() != this.m_CtrlPnts.size()) {
            return true;
        }
        for (int index = 0; index < ctrlPoints.size(); index++) {
            Point3d current = this.m_CtrlPnts.get(index);
            Point3d other = ctrlPoints.get(index);
            if (Math.abs(current.x - other.x) > 1.0E-6d || Math.abs(current.y - other.y) > 1.0E-6d || Math.abs(current.z - ((this.m_MaxZ - other.z) - 1.0d)) > 1.0E-6d) {
                return true;
            }
        }
        if ((this.m_ShapeKey == null || this.m_ShapeKey.equals(sourceFile)) && (this.m_ShapeKey != null || sourceFile == null)) {
            return (this.m_OcclusalRadius == (displayDiameter_mm / 2.0f) * ((float) this.m_PixelSize) && this.m_ApicalRadius == (displayDiameter_mm2 / 2.0f) * ((float) this.m_PixelSize) && this.m_Color.equals(color) && this.m_AxisRotation == axisRotation) ? false : true;
        }
        return true;
    }

    /**
     * Fills m_Transform in one of two ways. Ordinary models get a rotation that turns the local z
     * axis toward target - origin, spun about that axis and scaled per axis, and placed at origin
     * times dataDim. Intra-oral scans and segmented teeth start from the model's rendering matrix,
     * and re-anchor and spin it only when the mesh axis has moved or the rotation changed.
     */
    public void setOrientation(Point3d origin, Point3d target, OverlayModel overlayModel) {
        boolean rotationChanged = false;
        // The new rotation is recorded first; both branches read the field, and only the scan
        // branch uses the flag.
        if (this.m_AxisRotation != overlayModel.getAxisRotation()) {
            this.m_AxisRotation = overlayModel.getAxisRotation();
            rotationChanged = true;
        }
        if (!overlayModel.isIOScan() && !overlayModel.isSegmentedTooth()) {
            Vector3f zAxis = new Vector3f(0.0f, 0.0f, 1.0f);
            Vector3f direction = new Vector3f((float) (target.x - origin.x), (float) (target.y - origin.y), (float) (target.z - origin.z));
            direction.normalize();
            float angle = direction.angle(zAxis);
            Vector3f axis = new Vector3f();
            // The cross product is the axis that turns z onto the direction. It vanishes when the
            // two are parallel or opposite, so x is used there: an angle of 0 then gives no turn,
            // and an angle of pi turns z to -z.
            axis.cross(zAxis, direction);
            if (axis.length() < 1.0E-6d) {
                axis.set(1.0f, 0.0f, 0.0f);
            }
            AxisAngle4f axisAngle4f = new AxisAngle4f(axis.x, axis.y, axis.z, angle);
            Transform3D rotation = new Transform3D();
            rotation.setRotation(axisAngle4f);
            Matrix3d matrix = new Matrix3d();
            rotation.get(matrix);
            Matrix3d spin = new Matrix3d();
            spin.rotZ(this.m_AxisRotation);
            // Multiplying on the right applies the spin before the alignment turn, so the spin is
            // about the implant's own local z axis.
            matrix.mul(matrix, spin);
            double scaleX = this.m_AxisScales[0];
            double scaleY = this.m_AxisScales[1];
            double scaleZ = this.m_AxisScales[2];
            Matrix3d scale = new Matrix3d();
            scale.m00 = scaleX;
            scale.m11 = scaleY;
            scale.m22 = scaleZ;
            // Scale is applied first, in local axes, so the final matrix is turn times spin times
            // scale.
            matrix.mul(matrix, scale);
            this.m_Transform.setRotationScale(matrix);
            // setRotationScale replaced only the upper 3x3 part, so the translation is set
            // separately; it puts the local origin at the origin point in data units.
            this.m_Transform.setTranslation(new Vector3f((float) (origin.x * this.m_DataDim), (float) (origin.y * this.m_DataDim), (float) (origin.z * this.m_DataDim)));
            return;
        }
        // A missing matrix is treated as identity.
        Matrix4d renderingMatrix = overlayModel.getRenderingMatrix();
        if (renderingMatrix == null) {
            renderingMatrix = new Matrix4d();
            renderingMatrix.setIdentity();
        }
        this.m_Transform.set(renderingMatrix);
        // The mesh's own bounding box; the centres of its bottom and top faces along z stand for
        // the two ends of the mesh axis.
        BoundingBox boundingBox = new BoundingBox(this.m_Shape.getBounds());
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        boundingBox.getLower(lower);
        boundingBox.getUpper(upper);
        double width = upper.x - lower.x;
        double height = upper.y - lower.y;
        double depth = upper.z - lower.z;
        Point3d bottomCenter = new Point3d((0.5d * width) + lower.x, (0.5d * height) + lower.y, lower.z);
        Point3d topCenter = new Point3d((0.5d * width) + lower.x, (0.5d * height) + lower.y, upper.z);
        // Both axis ends are carried into scene space by the rendering matrix before they are
        // compared with the control points.
        this.m_Transform.transform(bottomCenter);
        this.m_Transform.transform(topCenter);
        Point3d scaledOrigin = new Point3d(origin);
        // Control points are in voxels; scaling by the pixel size brings them into the mesh's
        // units for the comparison.
        scaledOrigin.scale(this.m_PixelSize);
        Point3d scaledTarget = new Point3d(target);
        scaledTarget.scale(this.m_PixelSize);
        double distance = bottomCenter.distance(scaledOrigin);
        // The step is skipped when the transformed bottom centre lies within 1e-4 of the scaled
        // origin, the top centre lies within about 2e-4 of the scaled target, and the rotation did
        // not change; the rendering matrix set above then stays as it is.
        if (Math.abs(distance - topCenter.distance(scaledTarget)) < 1.0E-4d && distance < 1.0E-4d && !rotationChanged) {
            return;
        }
        Vector3d axisDirection = new Vector3d();
        // The spin axis is the mesh axis after the rendering matrix, from the bottom centre to the
        // top centre.
        axisDirection.sub(topCenter, bottomCenter);
        axisDirection.normalize();
        new Transform3D();
        Transform3D toOrigin = new Transform3D();
        toOrigin.setTranslation(new Vector3d(-bottomCenter.x, -bottomCenter.y, -bottomCenter.z));
        Matrix4d toOriginMatrix = new Matrix4d();
        toOrigin.get(toOriginMatrix);
        Transform3D toTarget = new Transform3D();
        toTarget.setTranslation(new Vector3d(scaledOrigin.x, scaledOrigin.y, scaledOrigin.z));
        Matrix4d toTargetMatrix = new Matrix4d();
        toTarget.get(toTargetMatrix);
        AxisAngle4f axisAngle = new AxisAngle4f((float) axisDirection.x, (float) axisDirection.y, (float) axisDirection.z, (float) this.m_AxisRotation);
        Transform3D spin = new Transform3D();
        spin.setRotation(axisAngle);
        Matrix4d spinMatrix = new Matrix4d();
        spin.get(spinMatrix);
        // Built right to left: the rendering matrix is applied first, then the transformed bottom
        // centre is moved to the world origin, spun about the mesh axis by the full axis rotation,
        // and moved to the scaled origin point.
        Matrix4d result = new Matrix4d(toOriginMatrix);
        result.mul(spinMatrix, result);
        result.mul(toTargetMatrix, result);
        result.mul(result, renderingMatrix);
        this.m_Transform.set(result);
    }
}
