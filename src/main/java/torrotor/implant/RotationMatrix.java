/*
 * Holds one rigid placement: a 3x3 rotation built from three axis vectors, its inverse, a render
 * matrix with the third row negated, and two anchors, the reference center and the current center.
 * setRotation fills the matrices and the two flags, and setCenter or the five-argument setRotation
 * move the anchors; until setRotation installs other axes, the matrices stay identity (render: z
 * negated). The rotate methods map p to R(p - refCenter) + center, the unrotate methods map back
 * with the inverse and the anchors swapped, and the rend methods also mirror the rotated z about
 * the reference center's z. rotateVecPoints3D applies one Operation to nested lists and then flips
 * z. rotateImplantPoint reads none of the matrices or centers and only overwrites xRot and yRot.
 */
package torrotor.implant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.panoramic.tools.RxMatrixImplant;
import torrotor.ui.Vec3;

public class RotationMatrix {
    /**
     * Target anchor, added after rotating and subtracted before unrotating. The one-argument
     * constructor makes it the same object as m_RefCenter, so mutating one changes both until
     * setCenter or setRotation assigns a different object.
     */
    Vector3d m_Center = new Vector3d();
    /**
     * Source anchor, subtracted before rotating and added after unrotating; its z is also the
     * mirror plane used by flip and by the rend methods.
     */
    Vector3d m_RefCenter = new Vector3d();
    /**
     * Reference axes. setRotation takes its identity branch only when the given axes equal these
     * exactly, component by component.
     */
    Vector3d m_RefX = new Vector3d(1, 0, 0);
    Vector3d m_RefY = new Vector3d(0, 1, 0);
    Vector3d m_RefZ = new Vector3d(0, 0, 1);
    /**
     * Columns are the x1, y1, z1 axes passed to setRotation, so it carries each unit axis onto the
     * matching given axis.
     */
    public Matrix3d m_RotationMatrix = new Matrix3d();
    public Matrix3d m_UnrotationMatrix = new Matrix3d();
    /**
     * Kept equal to m_RotationMatrix with its third row negated; starting as diag(1,1,-1) keeps
     * that relation in the identity state.
     */
    public Matrix3d m_RendRotationMatrix = new Matrix3d(1,0,0, 0,1,0, 0,0,-1);

    /**
     * Written only by rotateImplantPoint, which replaces the objects on each call and leaves them
     * inverted.
     */
    public RxMatrixImplant xRot = new RxMatrixImplant();
    public RxMatrixImplant yRot = new RxMatrixImplant();
    public RxMatrixImplant zRot = new RxMatrixImplant();

    /**
     * After each setRotation this is true when the axes differ from the reference or the center
     * changed in that call; otherwise the identity branch leaves it false.
     */
    private boolean m_RotationSet = false;
    /**
     * True when a setRotation kept the reference axes but moved the center. The non-identity
     * branch clears it; the identity branch with an unchanged center leaves the old value.
     */
    private boolean m_OnlyTranslated = false;
    private boolean m_CCWRotationSet = false;
    /**
     * Both anchors start at the origin as separate objects and both matrices as identity, so
     * rotate and unrotate return copies of their inputs until setRotation or setCenter runs.
     */
    public RotationMatrix() {
        m_RotationMatrix.setIdentity();
        m_UnrotationMatrix.setIdentity();
    }

    public RotationMatrix(Vector3d center) {
        m_RefCenter = center;
        m_Center = m_RefCenter;

        m_RotationMatrix.setIdentity();
        m_UnrotationMatrix.setIdentity();
    }

    /**
     * Getters return the live fields, not copies. Holders see later in-place updates from
     * setRotation's non-identity branch, but not the new objects its identity branch assigns.
     */
    public Matrix3d getRotationMatrix() {
        return m_RotationMatrix;
    }

    public Matrix3d getUnrotationMatrix() {
        return m_UnrotationMatrix;
    }

    public Matrix3d getRendrotationMatrix() {
        return m_RendRotationMatrix;
    }

    /**
     * Replaces only the target anchor; matrices and both flags stay as they are.
     */
    public void setCenter(Vector3d center) {
        m_Center = center;
    }
    public boolean rotationSet() {
        return m_RotationSet;
    }

    public boolean onlyTranslated() {
        return m_OnlyTranslated;
    }

    public Vector3d getCenter() {
        return m_Center;
    }

    public Vector3d getRefCenter() {
        return m_RefCenter;
    }

    /**
     * Finds a rotation about x and then about y relating the side from start to end with the
     * direction to pointToRotate, then applies both inverses to that direction. Returns null when
     * pointToRotate equals end. Reads no matrix or anchor field but replaces xRot and yRot.
     */
    public Point3d rotateImplantPoint(Point3d start, Point3d pointToRotate,
                                      Point3d end, boolean positiveYRotation) {
        // nothing to rotate when the point coincides with the end point
        if( pointToRotate.equals(end)) {
            return null;
        }
        // reference axes
        Vector3d  xAxis = new Vector3d(1,0,0);
        Vector3d  yAxis = new Vector3d(0,1,0);
        //  side of implant
        Vector3d  zInverse = new Vector3d(end);
        // Both vectors are taken relative to start. A zero-length side or point makes the division
        // below 1/0, and the scaled components become NaN.
        zInverse.sub(new Vector3d(start));
        //  rotation point
        Vector3d  point = new Vector3d(pointToRotate);
        point.sub(new Vector3d(start));
        //  that are needed to compute angle between point and side
        Vector3d  zInverseNorm = new Vector3d(zInverse);
        zInverseNorm.scale( 1d /zInverse.length());

        Vector3d  pointNorm = new Vector3d(point);
        pointNorm.scale( 1d /point.length());
        // Despite its name this is the cosine between the side and the point direction. It is used
        // only in the test against -0.995, which means the two point in almost opposite ways.
        double  angle =
            zInverseNorm.x*pointNorm.x +
            zInverseNorm.y*pointNorm.y +
            zInverseNorm.z*pointNorm.z;

        int rotateLeft = 0;
        int rotateDown = 0;

        double pi_half = Math.PI/2;

        // the angle between vector z of the implant and the axis x and y
        // of the scene graph
        double angleX = xAxis.angle( zInverse);
        double angleY = yAxis.angle( zInverse);
        double angleRotX;

        // some tests and corrections for precision problems and well defined results
        if( (angleX == pi_half) && (angleY == pi_half))
        {
            // define a small but not zero rotation
            angleRotX = 0.0001;
        }
        else
        {
            // rotateLeft is set whenever angleY reaches pi/2, and also for x <= 0, y > 0, negative
            // rotation and a nearly opposite point. rotateDown equals positiveYRotation when
            // angleX reaches pi/2 and its negation otherwise.
            if( angleX >= pi_half)
            {
                if( angleY >= pi_half)
                { // y >= pi/2
                    rotateLeft = 1;
                    if( positiveYRotation) {
                        rotateDown = 1;
                    }
                }
                else if( positiveYRotation) {
                    rotateDown = 1;
                }
                else if( angle < -0.995d) {
                    rotateLeft = 1;
                }
            }
            else { // x < pi/2
                if( angleY >= pi_half)
                { // y >= pi/2
                    rotateLeft = 1;
                    if( !positiveYRotation) {
                        rotateDown = 1;
                    }
                }
                else if( !positiveYRotation) {
                    rotateDown = 1;
                }
            }

            // get angle only in the y z plane. use acos to be sure the value is between 0 and Pi
            angleRotX = (zInverse.y == 0 && zInverse.z == 0) ? 0.0001 : Math.acos( zInverse.z/ Math.sqrt( zInverse.y*zInverse.y + zInverse.z*zInverse.z));
            // Negated for rotateLeft, so a side with a negative y component turns the opposite way
            // about x.
            if (rotateLeft == 1) {
                angleRotX *= -1d;
            }
        }


        Vector3d  transposZInverse = new Vector3d();
        xRot = new RxMatrixImplant();
        xRot.rotX( angleRotX);
        // xRot is applied by hand through its m_ entries, carrying the side into transposZInverse.
        // angleRotY is then the unsigned angle between that vector and the unnormalised point
        // direction.
        transposZInverse.x = xRot.m_00*zInverse.x+xRot.m_01*zInverse.y+xRot.m_02*zInverse.z;
        transposZInverse.y = xRot.m_10*zInverse.x+xRot.m_11*zInverse.y+xRot.m_12*zInverse.z;
        transposZInverse.z = xRot.m_20*zInverse.x+xRot.m_21*zInverse.y+xRot.m_22*zInverse.z;

        double angleRotY = transposZInverse.angle( point);

        // Only the sign changes here, so the y rotation's magnitude does not depend on
        // positiveYRotation.
        if( rotateDown == 1)
            angleRotY *= -1;

        yRot = new RxMatrixImplant();
        yRot.rotY( angleRotY);

        // Both are inverted in place before use, so the point receives yRot's inverse first and
        // xRot's inverse second; the inverted objects stay in the public fields after return.
        yRot.invert();
        xRot.invert();

        Point3d tempPoint3D = new Point3d();
        Point3d result3D = new Point3d();
        tempPoint3D.x = yRot.m_00*point.x+yRot.m_01*point.y+yRot.m_02*point.z;
        tempPoint3D.y = yRot.m_10*point.x+yRot.m_11*point.y+yRot.m_12*point.z;
        tempPoint3D.z = yRot.m_20*point.x+yRot.m_21*point.y+yRot.m_22*point.z;
        result3D.x = xRot.m_00*tempPoint3D.x+xRot.m_01*tempPoint3D.y+xRot.m_02*tempPoint3D.z;
        result3D.y = xRot.m_10*tempPoint3D.x+xRot.m_11*tempPoint3D.y+xRot.m_12*tempPoint3D.z;
        result3D.z = xRot.m_20*tempPoint3D.x+xRot.m_21*tempPoint3D.y+xRot.m_22*tempPoint3D.z;

        // start is not added back, so the result is in start-relative coordinates.
        return result3D;
    }

    /**
     * Runs the four-argument form first and then replaces the source anchor, so the flags reflect
     * only the axes and newCenter, never refCenter. Always returns null.
     */
    public Point3d setRotation(Vector3d x1, Vector3d y1, Vector3d z1,
            Vector3d newCenter, Vector3d refCenter) {

        this.setRotation(x1, y1, z1, newCenter);
        m_RefCenter = refCenter;

        return null;
    }

    /**
     * Builds all three matrices from the axes and installs newCenter. Always returns null.
     */
    public Point3d setRotation(Vector3d x1, Vector3d y1, Vector3d z1,
            Vector3d newCenter) {
        if (m_RefX.equals(x1) && m_RefY.equals(y1) && m_RefZ.equals(z1)) {
            m_RotationMatrix = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
            m_UnrotationMatrix = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
            m_RendRotationMatrix = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, -1);
            m_RotationSet = false;
        } else {
            Matrix3d m_base = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
            // Columns are x1, y1, z1. With x1 = (0,1,0), y1 = (-1,0,0), z1 = (0,0,1) the rows are
            // (0,-1,0), (1,0,0), (0,0,1), and (1,0,0) maps to (0,1,0), a quarter turn about z.
            Matrix3d current = new Matrix3d(x1.x, y1.x, z1.x, x1.y, y1.y, z1.y,
                    x1.z, y1.z, z1.z);
            // Same as current with the third row negated; this is what makes the rend methods
            // mirror z.
            Matrix3d currentInv = new Matrix3d(x1.x, y1.x, z1.x, x1.y, y1.y,
                    z1.y, -x1.z, -y1.z, -z1.z);

            // m_base is the identity and stays so after inversion, so both products below equal
            // current and currentInv.
            m_base.invert();

            // mul writes into the existing objects, while the identity branch assigns new ones.
            m_RotationMatrix.mul(current, m_base);
            m_RendRotationMatrix.mul(currentInv, m_base);
            m_UnrotationMatrix = new Matrix3d(m_RotationMatrix);
            // javax.vecmath throws SingularMatrixException here if the three axes are linearly
            // dependent, after the two products above have already been stored.
            m_UnrotationMatrix.invert();

            m_RotationSet = true;
            m_OnlyTranslated = false;
        }

        // manage center
        if (!m_Center.equals(newCenter)) {
            m_Center = newCenter;
            if (m_RotationSet == false) {
                m_OnlyTranslated = true;
            }
            m_RotationSet = true;
        }

        return null;
    }

    /**
     * Rotates entries 0 to 2 by the matrix alone, with no anchor subtracted or added. An array of
     * exactly four gets entry 3 replaced by a fresh copy of m_Center. Fewer than three entries
     * throw ArrayIndexOutOfBoundsException; for longer arrays, entries from index 3 on stay the
     * input's objects.
     */
    public Vec3[] rotateVecs(Vec3[] inputPoints) {
        // clone is shallow, but each rotated entry is a new Vec3, so the input's entries are left
        // unchanged.
        Vec3[] resultPoints = inputPoints.clone();
        double tempX, tempY, tempZ;
        double x, y, z;

        for (int i = 0; i < 3; i++) {

            x = resultPoints[i].x;
            y = resultPoints[i].y;
            z = resultPoints[i].z;

            tempX = m_RotationMatrix.m00 * x + m_RotationMatrix.m01 * y
                    + m_RotationMatrix.m02 * z;
            tempY = m_RotationMatrix.m10 * x + m_RotationMatrix.m11 * y
                    + m_RotationMatrix.m12 * z;
            tempZ = m_RotationMatrix.m20 * x + m_RotationMatrix.m21 * y
                    + m_RotationMatrix.m22 * z;
            resultPoints[i] = new Vec3(tempX, tempY, tempZ);
        }

        x = m_Center.x;
        y = m_Center.y;
        z = m_Center.z;

        if (inputPoints.length == 4) {
            resultPoints[3] = new Vec3(x, y, z);
        }

        return resultPoints;
    }

    /**
     * Returns null for null input; otherwise one new array per input array, in the same order.
     */
    public ArrayList<Vec3[]> rotateVecPoints(ArrayList<Vec3[]> inputPoints) {
        if( inputPoints == null) {
            return null;
        }

        ArrayList<Vec3[]> resultPoints = new ArrayList<Vec3[]>(inputPoints.size());
        for (int i = 0; i < inputPoints.size(); i++) {

            resultPoints.add(rotateVecPoint(inputPoints.get(i)));
        }
        return resultPoints;
    }

    /**
     * Maps every entry, whatever the length, to R(p - m_RefCenter) + m_Center. Example: with
     * identity R, ref (1,0,0) and center (5,0,0), point (2,0,0) becomes (6,0,0).
     */
    public Vec3[] rotateVecPoint(Vec3[] inputPointsVec) {
        Vec3[] resultPoints = inputPointsVec.clone();
        double tempX, tempY, tempZ;
        double x, y, z;
        for (int i = 0; i < inputPointsVec.length; i++) {


            x = resultPoints[i].x - m_RefCenter.x;
            y = resultPoints[i].y - m_RefCenter.y;
            z = resultPoints[i].z - m_RefCenter.z; // in delta referentials

            tempX = m_RotationMatrix.m00 * x + m_RotationMatrix.m01 * y
                    + m_RotationMatrix.m02 * z + m_Center.x;
            tempY = m_RotationMatrix.m10 * x + m_RotationMatrix.m11 * y
                    + m_RotationMatrix.m12 * z + m_Center.y;
            tempZ = m_RotationMatrix.m20 * x + m_RotationMatrix.m21 * y
                    + m_RotationMatrix.m22 * z + m_Center.z;

            resultPoints[i] = new Vec3(tempX, tempY, tempZ); // new point with back referentials
        }

        return resultPoints;
    }

    /**
     * Inline form of unrotateVecPoint limited to entries 0 to 2 of each array; any further entries
     * stay the input's objects. Returns null for null input.
     */
    public ArrayList<Vec3[]> unrotateVecPoints(ArrayList<Vec3[]> inputPoints) {
        if (inputPoints == null) {
            return null;
        }
        ArrayList<Vec3[]> resultPoints = new ArrayList<Vec3[]>(inputPoints.size());
        for (int i = 0; i < inputPoints.size(); i++) {

            Vec3[] resultPointsVec = inputPoints.get(i).clone();
            double x, y, z, tempX, tempY, tempZ;
            for (int i2 = 0; i2 < 3; i2++) {


                x = resultPointsVec[i2].x - m_Center.x;
                y = resultPointsVec[i2].y - m_Center.y;
                z = resultPointsVec[i2].z - m_Center.z;

                tempX = m_UnrotationMatrix.m00 * x + m_UnrotationMatrix.m01 * y
                        + m_UnrotationMatrix.m02 * z + m_RefCenter.x;
                tempY = m_UnrotationMatrix.m10 * x + m_UnrotationMatrix.m11 * y
                        + m_UnrotationMatrix.m12 * z + m_RefCenter.y;
                tempZ = m_UnrotationMatrix.m20 * x + m_UnrotationMatrix.m21 * y
                        + m_UnrotationMatrix.m22 * z + m_RefCenter.z;
                resultPointsVec[i2] = new Vec3(tempX, tempY, tempZ);
            }
            resultPoints.add(resultPointsVec);
        }
        return resultPoints;
    }

    /**
     * Inverse of rotateVecPoint over every entry: R^-1(p - m_Center) + m_RefCenter. With the
     * example above, (6,0,0) returns to (2,0,0).
     */
    public Vec3[] unrotateVecPoint(Vec3[] inputPointsVec) {
        Vec3[] resultPoints = inputPointsVec.clone();
        double tempX, tempY, tempZ;
        double x, y, z;
        for (int i = 0; i < inputPointsVec.length; i++) {


            x = resultPoints[i].x - m_Center.x;
            y = resultPoints[i].y - m_Center.y;
            z = resultPoints[i].z - m_Center.z;

            tempX = m_UnrotationMatrix.m00 * x + m_UnrotationMatrix.m01 * y
                    + m_UnrotationMatrix.m02 * z + m_RefCenter.x;
            tempY = m_UnrotationMatrix.m10 * x + m_UnrotationMatrix.m11 * y
                    + m_UnrotationMatrix.m12 * z + m_RefCenter.y;
            tempZ = m_UnrotationMatrix.m20 * x + m_UnrotationMatrix.m21 * y
                    + m_UnrotationMatrix.m22 * z + m_RefCenter.z;
            resultPoints[i] = new Vec3(tempX, tempY, tempZ);
        }

        return resultPoints;
    }

    /**
     * Has no null check, unlike the other list forms; each array is cloned here and again inside
     * rendRotateVecPoint.
     */
    public ArrayList<Vec3[]> rendRotateVecPoints(ArrayList<Vec3[]> inputPoints) {
        ArrayList<Vec3[]> resultPoints = new ArrayList<Vec3[]>(inputPoints.size());

        for (int i = 0; i < inputPoints.size(); i++) {

            resultPoints.add(rendRotateVecPoint(inputPoints.get(i).clone()));
        }
        return resultPoints;
    }

    /**
     * Processes entries 0 to 2 only. x and y match rotateVecPoint, while z becomes 2 * refZ minus
     * the rotated z, because the render matrix's third row is the negated rotation row.
     */
    public Vec3[] rendRotateVecPoint(Vec3[] inputPointsVec) {
        Vec3[] resultPoints = inputPointsVec.clone();
        double tempX, tempY, tempZ;
        double x, y, z;
        for (int i = 0; i < 3; i++) {


            x = resultPoints[i].x - m_RefCenter.x;
            y = resultPoints[i].y - m_RefCenter.y;
            z = resultPoints[i].z - m_RefCenter.z;

            tempX = m_RendRotationMatrix.m00 * x + m_RendRotationMatrix.m01 * y
                    + m_RendRotationMatrix.m02 * z + m_Center.x;
            tempY = m_RendRotationMatrix.m10 * x + m_RendRotationMatrix.m11 * y
                    + m_RendRotationMatrix.m12 * z + m_Center.y;
            // Example: refZ = 10 and a rotated z of 13 give 20 - 13 = 7.
            tempZ = m_RendRotationMatrix.m20 * x + m_RendRotationMatrix.m21 * y
                    + m_RendRotationMatrix.m22 * z + 2 * m_RefCenter.z
                    - m_Center.z;
            resultPoints[i] = new Vec3(tempX, tempY, tempZ);
        }

        return resultPoints;
    }

    /**
     * Applies the operation to each inner list in order, then flips z about m_RefCenter.z on
     * entries 0 to 2. So ROTATE gives the same first three entries as a plain rendRotateVecPoints,
     * and REND_ROTATE gives plain rotation. Null or empty input returns a new empty list.
     */
    public ArrayList<ArrayList<Vec3[]>> rotateVecPoints3D(
            ArrayList<ArrayList<Vec3[]>> inputPoints, Operation operation) {

        ArrayList<ArrayList<Vec3[]>> resultPoints = null;

        if (inputPoints == null || inputPoints.isEmpty()) {

            return new ArrayList<ArrayList<Vec3[]>>();
        }

        resultPoints = new ArrayList<ArrayList<Vec3[]>>(inputPoints.size());

        ArrayList<Vec3[]> tempInPoints;
        ArrayList<Vec3[]> tempOutpoints;

        // Choose operation
        switch (operation) {
        case ROTATE:
            for (Iterator<ArrayList<Vec3[]>> iter = inputPoints.iterator(); iter
                    .hasNext();) {

                tempInPoints = rotateVecPoints(iter.next());

                // flip works in place, but it only touches the new Vec3 objects built by the
                // rotate call, not the caller's input.
                flip(tempInPoints);

                resultPoints.add(tempInPoints);
            }
            break;

        case UNROTATE:
            for (Iterator<ArrayList<Vec3[]>> iter = inputPoints.iterator(); iter
                    .hasNext();) {

                tempOutpoints = unrotateVecPoints(iter.next());

                flip(tempOutpoints);

                resultPoints.add(tempOutpoints);

            }
             break;

        case REND_ROTATE:
            for (Iterator<ArrayList<Vec3[]>> iter = inputPoints.iterator(); iter
                    .hasNext();) {

                tempOutpoints = rendRotateVecPoints(iter.next());

                flip(tempOutpoints);

                resultPoints.add(tempOutpoints);

            }
             break;
        }

        return resultPoints;
    }

    /**
     * Mirrors z in place about the plane z = m_RefCenter.z for entries 0 to 2 of each array: z
     * becomes 2 * refZ - z, so refZ = 10 turns 13 into 7. Arrays shorter than three throw; entries
     * past index 2 are left alone.
     */
    public void flip(ArrayList<Vec3[]> pts) {

        double zOffset = m_RefCenter.z + m_RefCenter.z;

        for (Iterator<Vec3[]> iter = pts.iterator(); iter.hasNext();) {

            Vec3[] element = iter.next();

            element[0].z = zOffset - element[0].z;
            element[1].z = zOffset - element[1].z;
            element[2].z = zOffset - element[2].z;
        }
    }

    /**
     * Descends through dump2 to the first array of the first inner list, returning early when
     * either level is empty so no index exception is raised.
     */
    private void dump(ArrayList<ArrayList<Vec3[]>> pointsList, String message) {

        if(pointsList.isEmpty()) {
            return;
        }

        ArrayList<Vec3[]> inPointsList = pointsList.get(0);
        if(inPointsList.isEmpty()) {
            return;
        }
        dump2(inPointsList, message);
    }
    private void dump2(ArrayList<Vec3[]> pointsList, String message) {

        if(pointsList.isEmpty()) {

            return;
        }

        Vec3[] points = pointsList.get(0);

        if(points == null || points.length <= 0) {

            return;
        }
        dump(points, message);
    }

    private void dump(Vec3[] pt, String message) {
    }

    /**
     * Same mapping as rendRotateVecPoint, over every point, into a new list of new points; the
     * input list is only read. rendRotatePoints below computes the same.
     */
    public LinkedList<Point3d> rendRotatePnts(LinkedList<Point3d> inputPoints) {
        LinkedList<Point3d> resultPoints = new LinkedList<Point3d>();
        double tempX, tempY, tempZ;
        double x, y, z;
        for (int i = 0; i < inputPoints.size(); i++) {
            Point3d point = inputPoints.get(i);

            x = point.x - m_RefCenter.x;
            y = point.y - m_RefCenter.y;
            z = point.z - m_RefCenter.z;

            tempX = m_RendRotationMatrix.m00 * x + m_RendRotationMatrix.m01 * y
                    + m_RendRotationMatrix.m02 * z + m_Center.x;
            tempY = m_RendRotationMatrix.m10 * x + m_RendRotationMatrix.m11 * y
                    + m_RendRotationMatrix.m12 * z + m_Center.y;
            tempZ = m_RendRotationMatrix.m20 * x + m_RendRotationMatrix.m21 * y
                    + m_RendRotationMatrix.m22 * z + 2 * m_RefCenter.z
                    - m_Center.z;
            resultPoints.add(new Point3d(tempX, tempY, tempZ));
        }

        return resultPoints;
    }

    public LinkedList<Point3d> rendRotatePoints(LinkedList<Point3d> inputPoints) {
        LinkedList<Point3d> resultPoints = new LinkedList<Point3d>();
        double tempX, tempY, tempZ;
        double x, y, z;
        for (int i = 0; i < inputPoints.size(); i++) {
            Point3d point = inputPoints.get(i);

            x = point.x - m_RefCenter.x;
            y = point.y - m_RefCenter.y;
            z = point.z - m_RefCenter.z;

            tempX = m_RendRotationMatrix.m00 * x + m_RendRotationMatrix.m01 * y
                    + m_RendRotationMatrix.m02 * z + m_Center.x;
            tempY = m_RendRotationMatrix.m10 * x + m_RendRotationMatrix.m11 * y
                    + m_RendRotationMatrix.m12 * z + m_Center.y;
            tempZ = m_RendRotationMatrix.m20 * x + m_RendRotationMatrix.m21 * y
                    + m_RendRotationMatrix.m22 * z + 2 * m_RefCenter.z
                    - m_Center.z;
            resultPoints.add(new Point3d(tempX, tempY, tempZ));
        }

        return resultPoints;
    }

    /**
     * Returns a new list of new points in input order; the input list is only read.
     */
    public LinkedList<Point3d> unrotatePnts(LinkedList<Point3d> inputPoints) {
        LinkedList<Point3d> resultPoints = new LinkedList<Point3d>();
        double tempX, tempY, tempZ;
        double x, y, z;
        for (int i = 0; i < inputPoints.size(); i++) {
            Point3d point = inputPoints.get(i);

            // The unrotating methods invert the rotate path: they subtract m_Center, apply the
            // inverse, and add m_RefCenter.
            x = point.x - m_Center.x;
            y = point.y - m_Center.y;
            z = point.z - m_Center.z;

            tempX = m_UnrotationMatrix.m00 * x + m_UnrotationMatrix.m01 * y
                    + m_UnrotationMatrix.m02 * z + m_RefCenter.x;
            tempY = m_UnrotationMatrix.m10 * x + m_UnrotationMatrix.m11 * y
                    + m_UnrotationMatrix.m12 * z + m_RefCenter.y;
            tempZ = m_UnrotationMatrix.m20 * x + m_UnrotationMatrix.m21 * y
                    + m_UnrotationMatrix.m22 * z + m_RefCenter.z;
            resultPoints.add(new Point3d(tempX, tempY, tempZ));
        }

        return resultPoints;
    }

    /**
     * Same computation as unrotatePnts for lists.
     */
    public LinkedList<Point3d> unrotatePoints(LinkedList<Point3d> inputPoints) {
        LinkedList<Point3d> resultPoints = new LinkedList<Point3d>();
        double tempX, tempY, tempZ;
        double x, y, z;
        for (int i = 0; i < inputPoints.size(); i++) {
            Point3d point = inputPoints.get(i);

            x = point.x - m_Center.x;
            y = point.y - m_Center.y;
            z = point.z - m_Center.z;

            tempX = m_UnrotationMatrix.m00 * x + m_UnrotationMatrix.m01 * y
                    + m_UnrotationMatrix.m02 * z + m_RefCenter.x;
            tempY = m_UnrotationMatrix.m10 * x + m_UnrotationMatrix.m11 * y
                    + m_UnrotationMatrix.m12 * z + m_RefCenter.y;
            tempZ = m_UnrotationMatrix.m20 * x + m_UnrotationMatrix.m21 * y
                    + m_UnrotationMatrix.m22 * z + m_RefCenter.z;
            resultPoints.add(new Point3d(tempX, tempY, tempZ));
        }

        return resultPoints;
    }

    /**
     * List form of rotatePnt: each point maps to R(p - m_RefCenter) + m_Center in a new list.
     */
    public LinkedList<Point3d> rotatePnts(LinkedList<Point3d> inputPoints) {
        LinkedList<Point3d> resultPoints = new LinkedList<Point3d>();

        double tempX, tempY, tempZ;
        double x, y, z;
        for (int i = 0; i < inputPoints.size(); i++) {
            Point3d point = inputPoints.get(i);

            x = point.x - m_RefCenter.x;
            y = point.y - m_RefCenter.y;
            z = point.z - m_RefCenter.z;

            tempX = m_RotationMatrix.m00 * x + m_RotationMatrix.m01 * y
                    + m_RotationMatrix.m02 * z + m_Center.x;
            tempY = m_RotationMatrix.m10 * x + m_RotationMatrix.m11 * y
                    + m_RotationMatrix.m12 * z + m_Center.y;
            tempZ = m_RotationMatrix.m20 * x + m_RotationMatrix.m21 * y
                    + m_RotationMatrix.m22 * z + m_Center.z;
            resultPoints.add(new Point3d(tempX, tempY, tempZ));
        }

        return resultPoints;
    }

    /**
     * Array form of unrotatePnt; the result has the input's length and holds new points.
     */
    public Point3d[] unrotatePnts(Point3d[] inputPoints) {
        Point3d[] resultPoints = new Point3d[inputPoints.length];

        double tempX, tempY, tempZ;
        double x, y, z;
        for (int i = 0; i < inputPoints.length; i++) {
            Point3d point = inputPoints[i];
            Point3d result = new Point3d();

            x = point.x - m_Center.x;
            y = point.y - m_Center.y;
            z = point.z - m_Center.z;

            tempX = m_UnrotationMatrix.m00 * x + m_UnrotationMatrix.m01 * y
                    + m_UnrotationMatrix.m02 * z + m_RefCenter.x;
            tempY = m_UnrotationMatrix.m10 * x + m_UnrotationMatrix.m11 * y
                    + m_UnrotationMatrix.m12 * z + m_RefCenter.y;
            tempZ = m_UnrotationMatrix.m20 * x + m_UnrotationMatrix.m21 * y
                    + m_UnrotationMatrix.m22 * z + m_RefCenter.z;
            result.x = tempX;
            result.y = tempY;
            result.z = tempZ;
            resultPoints[i] = result;
        }

        return resultPoints;
    }

    /**
     * Array form of rotatePnt; the result has the input's length and holds new points.
     */
    public Point3d[] rotatePnts(Point3d[] inputPoints) {
        Point3d[] resultPoints = new Point3d[inputPoints.length];

        double tempX, tempY, tempZ;
        double x, y, z;
        for (int i = 0; i < inputPoints.length; i++) {
            Point3d point = inputPoints[i];
            Point3d result = new Point3d();

            x = point.x - m_RefCenter.x;
            y = point.y - m_RefCenter.y;
            z = point.z - m_RefCenter.z;

            tempX = m_RotationMatrix.m00 * x + m_RotationMatrix.m01 * y
                    + m_RotationMatrix.m02 * z + m_Center.x;
            tempY = m_RotationMatrix.m10 * x + m_RotationMatrix.m11 * y
                    + m_RotationMatrix.m12 * z + m_Center.y;
            tempZ = m_RotationMatrix.m20 * x + m_RotationMatrix.m21 * y
                    + m_RotationMatrix.m22 * z + m_Center.z;
            result.x = tempX;
            result.y = tempY;
            result.z = tempZ;
            resultPoints[i] = result;
        }

        return resultPoints;
    }

    /**
     * Undoes rotatePnt as long as the matrices and both anchors are unchanged between the calls:
     * R^-1(R(p - ref) + center - center) + ref = p.
     */
    public Point3d unrotatePnt(Point3d point) {
        Point3d result = new Point3d();

        double tempX, tempY, tempZ;
        double x, y, z;
        x = point.x - m_Center.x;
        y = point.y - m_Center.y;
        z = point.z - m_Center.z;

        tempX = m_UnrotationMatrix.m00 * x + m_UnrotationMatrix.m01 * y
                + m_UnrotationMatrix.m02 * z + m_RefCenter.x;
        tempY = m_UnrotationMatrix.m10 * x + m_UnrotationMatrix.m11 * y
                + m_UnrotationMatrix.m12 * z + m_RefCenter.y;
        tempZ = m_UnrotationMatrix.m20 * x + m_UnrotationMatrix.m21 * y
                + m_UnrotationMatrix.m22 * z + m_RefCenter.z;
        result.x = tempX;
        result.y = tempY;
        result.z = tempZ;

        return result;
    }


    /**
     * Moves the point into ref-relative coordinates, rotates, then shifts by the target anchor.
     */
    public Point3d rotatePnt(Point3d point) {
        Point3d result = new Point3d();

        double tempX, tempY, tempZ;
        double x, y, z;
        x = point.x - m_RefCenter.x;
        y = point.y - m_RefCenter.y;
        z = point.z - m_RefCenter.z;

        tempX = m_RotationMatrix.m00 * x + m_RotationMatrix.m01 * y
                + m_RotationMatrix.m02 * z + m_Center.x;
        tempY = m_RotationMatrix.m10 * x + m_RotationMatrix.m11 * y
                + m_RotationMatrix.m12 * z + m_Center.y;
        tempZ = m_RotationMatrix.m20 * x + m_RotationMatrix.m21 * y
                + m_RotationMatrix.m22 * z + m_Center.z;
        result.x = tempX;
        result.y = tempY;
        result.z = tempZ;

        return result;
    }

    /**
     * Same computation as rotatePnt(Point3d).
     */
    public Point3d rotatePoint(Point3d point) {
        Point3d result = new Point3d();

        double tempX, tempY, tempZ;
        double x, y, z;
        x = point.x - m_RefCenter.x;
        y = point.y - m_RefCenter.y;
        z = point.z - m_RefCenter.z;

        tempX = m_RotationMatrix.m00 * x + m_RotationMatrix.m01 * y
                + m_RotationMatrix.m02 * z + m_Center.x;
        tempY = m_RotationMatrix.m10 * x + m_RotationMatrix.m11 * y
                + m_RotationMatrix.m12 * z + m_Center.y;
        tempZ = m_RotationMatrix.m20 * x + m_RotationMatrix.m21 * y
                + m_RotationMatrix.m22 * z + m_Center.z;
        result.x = tempX;
        result.y = tempY;
        result.z = tempZ;

        return result;
    }

    /**
     * Coordinate form of rotatePnt, taking no Point3d argument.
     */
    public Point3d rotatePnt(double ptx, double pty, double ptz) {
        Point3d result = new Point3d();

        double tempX, tempY, tempZ;
        double x, y, z;
        x = ptx - m_RefCenter.x;
        y = pty - m_RefCenter.y;
        z = ptz - m_RefCenter.z;

        tempX = m_RotationMatrix.m00 * x + m_RotationMatrix.m01 * y
                + m_RotationMatrix.m02 * z + m_Center.x;
        tempY = m_RotationMatrix.m10 * x + m_RotationMatrix.m11 * y
                + m_RotationMatrix.m12 * z + m_Center.y;
        tempZ = m_RotationMatrix.m20 * x + m_RotationMatrix.m21 * y
                + m_RotationMatrix.m22 * z + m_Center.z;
        result.x = tempX;
        result.y = tempY;
        result.z = tempZ;

        return result;
    }

    /**
     * Single-point rend mapping: like rotatePnt, but with z mirrored about m_RefCenter.z.
     */
    public Point3d rendRotatePoint(Point3d point) {
        double tempX, tempY, tempZ;
        double x, y, z;
        x = point.x - m_RefCenter.x;
        y = point.y - m_RefCenter.y;
        z = point.z - m_RefCenter.z;

        tempX = m_RendRotationMatrix.m00 * x + m_RendRotationMatrix.m01 * y
                + m_RendRotationMatrix.m02 * z + m_Center.x;
        tempY = m_RendRotationMatrix.m10 * x + m_RendRotationMatrix.m11 * y
                + m_RendRotationMatrix.m12 * z + m_Center.y;
        tempZ = m_RendRotationMatrix.m20 * x + m_RendRotationMatrix.m21 * y
                + m_RendRotationMatrix.m22 * z + 2 * m_RefCenter.z
                - m_Center.z;

        return new Point3d(tempX, tempY, tempZ);
    }

    /**
     * Selects the per-list mapping in rotateVecPoints3D, where every case is followed by flip.
     */
    public enum Operation {
        ROTATE, UNROTATE, REND_ROTATE
    }

    /**
     * Compares only the rotation matrix and current center, element by element and exactly; the
     * reference center, the other two matrices and the flags are ignored. It takes a
     * RotationMatrix, so it overloads Object.equals rather than overriding it.
     */
    public boolean equals(RotationMatrix mat) {
        if (m_RotationMatrix.equals(mat.m_RotationMatrix)
                && m_Center.equals(mat.m_Center)) {

            return true;
        }

        return false;
    }

    /**
     * Shows both anchors and the rotation matrix only; the unrotation and render matrices and the
     * flags are left out.
     */
    public String toString(){
        return "\n" +
        "m_RefCenter " + m_RefCenter +
        " m_Center " + m_Center +
        "\nm_RotationMatrix \n" + m_RotationMatrix;
    }

}
