/*
 * Keeps three view orientations of one voxel cube in step, one per slicing direction (DIR_X,
 * DIR_Y, DIR_Z); getOrientation(String) ties these to the sagittal, coronal and axial module keys.
 * Each CrossOrientation adds a second frame: the cross axes with their own center, which turn a
 * view's crossing plane around the shared cross position m_CrossPosition. A rotation or
 * translation asked for one direction goes to the chosen orientation and then to the other two. It
 * is then passed with linked=false to a linked cube, so the call does not bounce back. The state
 * is written to and read from CView3d records as numbered view attributes and sub views, and a
 * compare transform in millimetres is mapped to and from m_ResetOrientation.
 */
package torrotor.ui;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.RotationMatrix;
import torrotor.module.Constant3D;

import sellemex.types.CView3d;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Reading cube sizes in updateCrossMatrix, getView, getSize, toString and the compare-transform
 * methods needs m_VoxelCube to be set.
 */
public class CrossCubeOrientation extends CubeOrientation {

    /*
     Orientacja kostki, która potrafi obracać jeden z pozostałych widoków wokół
     swojego punktu głównego - obraca ona tę część płaszczyzny nie bazującej
     na swojej, która przecina się z obszarem tnącym podstawowej płaszczyzny orientacji.
     */
    public class CrossOrientation extends CubeOrientation.Orientation {

        /**
         * The cross axes start as the unit axes and change only through rotateCross or the
         * setters; getView writes each one only when it differs exactly from its unit axis.
         */
        protected Vector3d m_CrossX;
        protected Vector3d m_CrossY;
        protected Vector3d m_CrossZ;
        /**
         * Pivot for the cross rotation set by updateCrossMatrix; rotateCross moves it around the
         * cross point, and resetView puts it at the volume middle when a cube is set.
         */
        public Vector3d m_CrossCenter;
        /**
         * Maps points between the plain and the cross-rotated frame; updateCrossMatrix replaces it
         * with a new object rather than changing it.
         */
        protected RotationMatrix m_CrossRotMatrix;

        /**
         * Starts with unit cross axes and a zero cross center; m_CrossRotMatrix is only built from
         * these values once updateCrossMatrix runs, as resetView and setView do.
         */
        public CrossOrientation() {
            super();
            m_CrossX = new Vector3d(1.0, 0.0, 0.0);
            m_CrossY = new Vector3d(0.0, 1.0, 0.0);
            m_CrossZ = new Vector3d(0.0, 0.0, 1.0);
            m_CrossCenter = new Vector3d(0.0, 0.0, 0.0);
            m_CrossRotMatrix = new RotationMatrix();
        }

        /**
         * Turns this view's cross frame by angle around its own cross axis for dir, then moves the
         * cross center so the turn pivots on the cross point as it stands before this turn. The
         * axes are normalized first so drift from repeated turns does not build up as scaling.
         * getBaseCrossVec returns the field itself and the setters keep the caller's vector, so a
         * vector once given to setCrossVecX/Y/Z is turned in place too.
         */
        public void rotateCross(Object dir, double angle) {
            m_CrossX.normalize();
            m_CrossY.normalize();
            m_CrossZ.normalize();

            Vector3d baseVec = getBaseCrossVec(dir);

            baseVec.normalize();

            // The axis-angle goes through a 4x4 matrix only to get its 3x3 rotation part, which
            // then turns the three axes and the center offset.
            AxisAngle4d axis = new AxisAngle4d(baseVec.x, baseVec.y, baseVec.z, angle);
            Matrix4d matrix = new Matrix4d();
            matrix.setIdentity();
            matrix.setRotation(axis);

            Matrix3d matrix3d = new Matrix3d();
            matrix.getRotationScale(matrix3d);

            matrix3d.transform(m_CrossX);
            matrix3d.transform(m_CrossY);
            matrix3d.transform(m_CrossZ);

            // The pivot goes through the current m_CrossRotMatrix, which must still be the one
            // from before this turn; that is why updateCrossMatrix runs only at the end.
            Point3d rotatedCrossPnt = new Point3d(m_CrossPosition);

            rotatedCrossPnt = m_CrossRotMatrix.rotatePnt(rotatedCrossPnt);

            /*
             Update center - rotating around point which resides on plane.
             */
            m_CrossCenter.sub(rotatedCrossPnt);
            // Only the offset from the pivot is turned: with the pivot at (100,100,50), a center
            // at (100,100,60) and a quarter turn about x, the offset (0,0,10) becomes (0,-10,0)
            // and the center ends at (100,90,50).
            matrix3d.transform(m_CrossCenter);
            m_CrossCenter.add(rotatedCrossPnt);

            // Rebuilds m_CrossRotMatrix from the turned axes and moved center, so that later
            // getCrossRotatedPnt and getUncrossRotatedPnt calls include this turn.
            updateCrossMatrix();
        }

        /**
         * Turns this view's base frame by angle around rotationVec and moves m_Center around a
         * pivot. The outer rotate uses it to carry a turn made in one view into the other two.
         * rotationVec is normalized in place, so the caller's vector changes as well.
         */
        public void rotate(Vector3d rotationVec, Vector3d rotationCenter, double angle) {
            m_BaseX.normalize();
            m_BaseY.normalize();
            m_BaseZ.normalize();

            rotationVec.normalize();

            AxisAngle4d axis = new AxisAngle4d(rotationVec.x, rotationVec.y, rotationVec.z, angle);
            Matrix4d matrix = new Matrix4d();
            matrix.setIdentity();
            matrix.setRotation(axis);

            Matrix3d matrix3d = new Matrix3d();
            matrix.getRotationScale(matrix3d);

            matrix3d.transform(m_BaseX);
            matrix3d.transform(m_BaseY);
            matrix3d.transform(m_BaseZ);

            // In either cross mode the pivot is the cross point in data coordinates: the cross
            // position through the cross matrix, then through m_RotMatrix. All views therefore
            // turn around the point where they meet. m_RotMatrix is read before updateMatrix, so
            // it still holds the previous rotation.
            if (m_RotateAroundCrossMode || m_CrossRotationMode) {
                Point3d point = new Point3d(m_CrossPosition);
                point = m_CrossRotMatrix.rotatePnt(point);
                point = m_RotMatrix.rotatePnt(point);
                m_Center.sub(point);
                matrix3d.transform(m_Center);
                m_Center.add(point);

            } else {
                // Outside the cross modes the pivot is the given center, which the outer rotate
                // takes from the view whose axis is being turned.
                Point3d point = new Point3d(rotationCenter);
                m_Center.sub(point);
                matrix3d.transform(m_Center);
                m_Center.add(point);
            }

            updateMatrix();
        }

        /**
         * Turns the base frame around this view's own base axis for dir. Outside the cross modes
         * m_Center stays where it is, so the view spins about its own center. In a cross mode the
         * center is moved around the cross point in data, as in the vector overload.
         */
        @Override
        public void rotate(Object dir, double angle) {
            m_BaseX.normalize();
            m_BaseY.normalize();
            m_BaseZ.normalize();

            Vector3d baseVec = getBaseVec(dir);

            AxisAngle4d axis = new AxisAngle4d(baseVec.x, baseVec.y, baseVec.z, angle);
            Matrix4d matrix = new Matrix4d();
            matrix.setIdentity();
            matrix.setRotation(axis);

            Matrix3d matrix3d = new Matrix3d();
            matrix.getRotationScale(matrix3d);

            matrix3d.transform(m_BaseX);
            matrix3d.transform(m_BaseY);
            matrix3d.transform(m_BaseZ);

            if (m_RotateAroundCrossMode || m_CrossRotationMode) {
                Point3d point = new Point3d(m_CrossPosition);
                point = m_CrossRotMatrix.rotatePnt(point);
                point = m_RotMatrix.rotatePnt(point);
                m_Center.sub(point);
                matrix3d.transform(m_Center);
                m_Center.add(point);
            }

            updateMatrix();
        }

        /**
         * Moves m_Center against the drag by scaling the width vector by -dx and the height vector
         * by -dy. With width (1,0,0), height (0,0,1), dx 2 and dy 3, the center moves by
         * (-2,0,-3). The vectors are copied first, so the caller's vectors are not scaled.
         */
        public void translate(Vector3d widthVec, Vector3d heightVec, double dx,
                double dy) {
            Vector3d widthTrans = new Vector3d(widthVec);
            widthTrans.scale(-dx);
            m_Center.add(widthTrans);

            Vector3d heightTrans = new Vector3d(heightVec);
            heightTrans.scale(-dy);
            m_Center.add(heightTrans);
            updateMatrix();
        }

        /**
         * Base and center come from the reset orientation when one is set, otherwise from the unit
         * frame; the cross frame returns to unit axes in every case. For a 200 x 200 x 100 cube,
         * the cross position and cross center go to (100,100,50), and so does m_Center when no
         * reset orientation is set. m_CrossPosition belongs to the outer object, so resetting any
         * one view moves the cross position shared by all three.
         */
        @Override
        public void resetView() {
            // Base and center from the reset orientation, if one is set
            if (m_ResetOrientationSet) {
                // New vectors are built so that later in-place turns of this view leave
                // m_ResetOrientation's values untouched.
                m_BaseX = new Vector3d(m_ResetOrientation.getBaseVec(DIR_X));
                m_BaseY = new Vector3d(m_ResetOrientation.getBaseVec(DIR_Y));
                m_BaseZ = new Vector3d(m_ResetOrientation.getBaseVec(DIR_Z));
                m_Center = new Vector3d(m_ResetOrientation.getCenter());
            } else {
                m_BaseX = new Vector3d(1.0, 0.0, 0.0);
                m_BaseY = new Vector3d(0.0, 1.0, 0.0);
                m_BaseZ = new Vector3d(0.0, 0.0, 1.0);
                m_Center = new Vector3d(0.0, 0.0, 0.0);
            }
            // No rotation
            m_CrossX = new Vector3d(1.0, 0.0, 0.0);
            m_CrossY = new Vector3d(0.0, 1.0, 0.0);
            m_CrossZ = new Vector3d(0.0, 0.0, 1.0);
            m_CrossCenter = new Vector3d(0.0, 0.0, 0.0);
            // Center
            if (m_VoxelCube != null) {
                double volXLenMM = m_VoxelCube.getSizeX();
                double volYLenMM = m_VoxelCube.getSizeY();
                double volZLenMM = m_VoxelCube.getSizeZ();
                if(!m_ResetOrientationSet)
                    m_Center.set(volXLenMM / 2, volYLenMM / 2, volZLenMM / 2);
                m_CrossPosition.set(volXLenMM / 2,
                        volYLenMM / 2,
                        volZLenMM / 2);
                m_CrossCenter.set(volXLenMM / 2,
                        volYLenMM / 2,
                        volZLenMM / 2);
            }
            // Both matrices are rebuilt last, once center and cross center hold their final
            // values. updateCrossMatrix reads the cube sizes, so this step needs m_VoxelCube.
            updateMatrix();
            updateCrossMatrix();
        }

        /**
         * Builds a fresh RotationMatrix with the volume middle as argument and sets the cross axes
         * and a copy of the cross center on it. Because of the copy, later changes to
         * m_CrossCenter reach the matrix only on the next call. Must run after any change to the
         * cross axes or cross center.
         */
        protected void updateCrossMatrix() {
            double volXLenMM = m_VoxelCube.getSizeX();
            double volYLenMM = m_VoxelCube.getSizeY();
            double volZLenMM = m_VoxelCube.getSizeZ();
            m_CrossRotMatrix = new RotationMatrix(
                    new Vector3d(volXLenMM / 2, volYLenMM / 2,
                    volZLenMM / 2));
            m_CrossRotMatrix.setRotation(m_CrossX, m_CrossY, m_CrossZ,
                    new Vector3d(m_CrossCenter.x,
                    m_CrossCenter.y,
                    m_CrossCenter.z));
        }

        /**
         * True only when the cross matrix has a rotation set and onlyTranslated reports false.
         */
        public boolean crossRotated() {
            boolean value = false;
            if (m_CrossRotMatrix.rotationSet() && !m_CrossRotMatrix.onlyTranslated()) {
                value = true;
            }
            return value;
        }

        /**
         * The getters return the fields themselves; changing them changes this view's cross frame
         * without rebuilding m_CrossRotMatrix.
         */
        public Vector3d getCrossX() {
            return m_CrossX;
        }

        public Vector3d getCrossY() {
            return m_CrossY;
        }

        public Vector3d getCrossZ() {
            return m_CrossZ;
        }

        /**
         * The setters keep the given vector itself, not a copy, and do not rebuild the cross
         * matrix; setView calls updateCrossMatrix after using them.
         */
        public void setCrossVecX(Vector3d vec) {
            m_CrossX = vec;
        }

        public void setCrossVecY(Vector3d vec) {
            m_CrossY = vec;
        }

        public void setCrossVecZ(Vector3d vec) {
            m_CrossZ = vec;
        }

        public void setCrossCenter(Vector3d center) {
            m_CrossCenter = center;
        }

        /**
         * Compares dir by identity with the DIR constants and returns the field, so in-place
         * changes by the caller reach the cross frame; any other value throws
         * IllegalArgumentException.
         */
        public Vector3d getBaseCrossVec(Object dir) {
            if (dir == DIR_X) {
                return m_CrossX;
            } else if (dir == DIR_Y) {
                return m_CrossY;
            } else if (dir == DIR_Z) {
                return m_CrossZ;
            } else {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Works on a copy of m_CrossPosition, so the shared position is not changed; the result
         * has gone through the cross matrix only, not the base matrix.
         */
        public Point3d getCrossRotatedCrossPosition() {
            Point3d point = new Point3d(m_CrossPosition);
            point = m_CrossRotMatrix.rotatePnt(point);
            return point;
        }

        /**
         * Both mappings work on a copy, so the caller's point is not changed by rotatePnt or
         * unrotatePnt.
         */
        public Point3d getCrossRotatedPnt(Point3d point) {
            Point3d out = new Point3d(point);
            out = m_CrossRotMatrix.rotatePnt(out);
            return out;
        }

        public Point3d getUncrossRotatedPnt(Point3d point) {
            Point3d out = new Point3d(point);
            out = m_CrossRotMatrix.unrotatePnt(out);
            return out;
        }

        /**
         * Cross matrix first, then base matrix; this is the same chain the rotate methods use for
         * their pivot in the cross modes.
         */
        public Point3d getCrossPositionInData() {
             Point3d out = m_CrossRotMatrix.rotatePnt(new Point3d(m_CrossPosition));
            out = m_RotMatrix.rotatePnt(out);
            return out;
        }

        /**
         * Compares base frame, center, cross frame and cross center with Vector3d.equals, which is
         * exact per component, so values that differ only by rounding count as different. The
         * checks stop at the first difference. getView and getOrganizedView use the result to
         * decide whether to write a sub view.
         */
        public boolean hasSameOrientation(CrossOrientation o) {
            boolean value = true;
            if (!m_BaseX.equals(o.m_BaseX)) {
                value = false;
            } else if (!m_BaseY.equals(o.m_BaseY)) {
                value = false;
            } else if (!m_BaseZ.equals(o.m_BaseZ)) {
                value = false;
            } else if (!m_Center.equals(o.m_Center)) {
                value = false;
            } else if (!m_CrossX.equals(o.m_CrossX)) {
                value = false;
            } else if (!m_CrossY.equals(o.m_CrossY)) {
                value = false;
            } else if (!m_CrossZ.equals(o.m_CrossZ)) {
                value = false;
            } else if (!m_CrossCenter.equals(o.m_CrossCenter)) {
                value = false;
            }
            return value;
        }

        /**
         * Fills a View3d with level, window, gamma, optional slices, center and base axes. Cross
         * attributes are then added only where they differ from their reset values: 32 to 34 for
         * the cross X axis, 35 to 37 for Y, 38 to 40 for Z, and 41 to 43 for the cross center. The
         * outer private setView reads the same numbers back.
         */
        @Override
        public CView3d getView(AbstractUI ui) {
            View3d view3d = new View3d();
            view3d.setViewLevel(m_VoxelCube.getLevelValue());
            view3d.setViewWindow(m_VoxelCube.getWindowValue());
            view3d.setViewGamma(m_VoxelCube.getGammaValue());
            // A gamma of 0.01 or less is stored as 1.0.
            if (view3d.getViewGamma() <= 0.01) {
                view3d.setViewGamma(1.0);
            }

            // With a null ui, as getOrganizedView passes, no slice values are written.
            if (ui != null) {
                view3d.setSliceX(ui.getSlice(DIR_X));
                view3d.setSliceY(ui.getSlice(DIR_Y));
                view3d.setSliceZ(ui.getSlice(DIR_Z));
            }

            view3d.setCenterX(m_Center.x);
            view3d.setCenterY(m_Center.y);
            view3d.setCenterZ(m_Center.z);
            view3d.setBaseXX(m_BaseX.x);
            view3d.setBaseXY(m_BaseX.y);
            view3d.setBaseXZ(m_BaseX.z);
            view3d.setBaseYX(m_BaseY.x);
            view3d.setBaseYY(m_BaseY.y);
            view3d.setBaseYZ(m_BaseY.z);
            view3d.setBaseZX(m_BaseZ.x);
            view3d.setBaseZY(m_BaseZ.y);
            view3d.setBaseZZ(m_BaseZ.z);

            CView3d cview3d = new CView3d(view3d);

            // The comparison with the unit axis is exact, so an axis turned and turned back may
            // still differ by rounding and be written.
            Vector3d base = new Vector3d(1.0, 0.0, 0.0);
            if (!m_CrossX.equals(base)) {
                ViewAttrib viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(32);
                viewAttrib.setDoubleValue(m_CrossX.x);
                cview3d.addViewAttribute(viewAttrib);

                viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(33);
                viewAttrib.setDoubleValue(m_CrossX.y);
                cview3d.addViewAttribute(viewAttrib);

                viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(34);
                viewAttrib.setDoubleValue(m_CrossX.z);
                cview3d.addViewAttribute(viewAttrib);
            }

            base = new Vector3d(0.0, 1.0, 0.0);
            if (!m_CrossY.equals(base)) {
                ViewAttrib viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(35);
                viewAttrib.setDoubleValue(m_CrossY.x);
                cview3d.addViewAttribute(viewAttrib);

                viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(36);
                viewAttrib.setDoubleValue(m_CrossY.y);
                cview3d.addViewAttribute(viewAttrib);

                viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(37);
                viewAttrib.setDoubleValue(m_CrossY.z);
                cview3d.addViewAttribute(viewAttrib);
            }

            base = new Vector3d(0.0, 0.0, 1.0);
            if (!m_CrossZ.equals(base)) {
                ViewAttrib viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(38);
                viewAttrib.setDoubleValue(m_CrossZ.x);
                cview3d.addViewAttribute(viewAttrib);

                viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(39);
                viewAttrib.setDoubleValue(m_CrossZ.y);
                cview3d.addViewAttribute(viewAttrib);

                viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(40);
                viewAttrib.setDoubleValue(m_CrossZ.z);
                cview3d.addViewAttribute(viewAttrib);
            }

            // The cross center is compared with half of each size plus m_SliceOffset; with a size
            // of 200 and an offset of 2 the compared value is 101.
            double volXLenMM = m_VoxelCube.getSizeX() + m_SliceOffset;
            double volYLenMM = m_VoxelCube.getSizeY() + m_SliceOffset;
            double volZLenMM = m_VoxelCube.getSizeZ() + m_SliceOffset;
            base = new Vector3d(volXLenMM / 2, volYLenMM / 2, volZLenMM / 2);
            if (!m_CrossCenter.equals(base)) {
                ViewAttrib viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(41);
                viewAttrib.setDoubleValue(m_CrossCenter.x);
                cview3d.addViewAttribute(viewAttrib);

                viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(42);
                viewAttrib.setDoubleValue(m_CrossCenter.y);
                cview3d.addViewAttribute(viewAttrib);

                viewAttrib = new ViewAttrib();
                viewAttrib.setAttribType(43);
                viewAttrib.setDoubleValue(m_CrossCenter.z);
                cview3d.addViewAttribute(viewAttrib);
            }
            return cview3d;
        }

        /**
         * Debug text. It builds the cross point in data through getCrossRotatedPnt and
         * getRotationMatrix, the same chain as getCrossPositionInData, and reads m_VoxelCube, so
         * it needs a cube.
         */
        @Override
        public String toString() {
            String out;

            Point3d point = new Point3d(m_CrossPosition);
            point = getCrossRotatedPnt(point);
            Point3d rotcrosspntInData = getRotationMatrix().rotatePnt(
                    point);

            out = "\nbase vectors:"
                    + "\n " + m_BaseX
                    + "\n " + m_BaseY
                    + "\n " + m_BaseZ
                    + "\n center: " + m_Center
                    + "\n\nCross Center " + m_CrossCenter
                    + "\n m_CrossX " + m_CrossX
                    + "\n m_CrossY " + m_CrossY
                    + "\n m_CrossZ " + m_CrossZ
                    + "\n\nrotated cross point " + getCrossRotatedCrossPosition()
                    + "\ncross rotated cross position (screen coords) " + point
                    + "\ncross position in data " + rotcrosspntInData
                    + "\nm_CrossRotMatrix" + m_CrossRotMatrix
                    + " \ndims " + m_VoxelCube.getSizeX()
                    + " " + m_VoxelCube.getSizeY()
                    + " " + m_VoxelCube.getSizeZ();

            return out;
        }

    }

    /**
     * The three per-direction views; methods pick one by identity comparison of dir with DIR_X,
     * DIR_Y and DIR_Z.
     */
    private CrossOrientation m_OX;
    private CrossOrientation m_OY;
    private CrossOrientation m_OZ;
    private CubeOrientation.Orientation m_ResetOrientation;	// zapewnia odpowiednią orientację powyżej zdefiniowanych widoków
    private boolean m_ResetOrientationSet;		// true, gdy m_ResetOrientation zawiera ustawioną orientację
    protected boolean m_CrossRotationMode;	// realizowane rotacje będą obracały przecinający się widok w pozostałych płaszczyznach
    protected boolean m_ResetOrientationRotationMode;	// rotacje będą również rotować m_ResetOrientation
    private Vector3d m_CrossPosition;	// pozycja przecięcia

    /**
     * The cross position starts at the origin and the reset orientation is marked unset; resetView
     * or setView later places them from the cube.
     */
    public CrossCubeOrientation(VoxelCube cube, int i) {
        super(cube, i);
        m_ResetOrientationSet = false;
        m_CrossRotationMode = false;
        m_ResetOrientationRotationMode = false;
        m_CrossPosition = new Vector3d(0.0, 0.0, 0.0);
        m_OX = new CrossOrientation();
        m_OY = new CrossOrientation();
        m_OZ = new CrossOrientation();
        m_ResetOrientation = new CubeOrientation.Orientation();
    }

    /**
     * Stores the linked orientation. rotate and setCrossRotationMode cast it to
     * CrossCubeOrientation, so on those paths it must be one, or a ClassCastException is thrown.
     */
    @Override
    public void setLinkedCubeOrientation(CubeOrientation o) {
        m_LinkedCubeOrientation = o;
    }

    /**
     * With linked true, the flag is also set on the linked cube with linked false, so the call
     * ends there and does not come back.
     */
    public void setCrossRotationMode(boolean flag, boolean linked) {
        m_CrossRotationMode = flag;
        if (linked && m_LinkedCubeOrientation != null) {
            ((CrossCubeOrientation) m_LinkedCubeOrientation).setCrossRotationMode(flag, false);
        }
    }

    public void setResetOrientationRotationMode(boolean flag) {
        m_ResetOrientationRotationMode = flag;
    }

    /**
     * Clears the set flag but still fills m_ResetOrientation with the unrotated axes and the
     * volume middle. The factor 0.5 makes the middle a double, 127.5 for a size of 255. resetView
     * ignores these values while the flag is false.
     */
    public void resetResetOrientation() {
        m_ResetOrientationSet = false;
        if (m_VoxelCube != null) {
            int x = m_VoxelCube.getSizeX();
            int y = m_VoxelCube.getSizeY();
            int z = m_VoxelCube.getSizeZ();
            Vector3d base_x_vec = getUnrotatedBaseVec(CubeOrientation.DIR_X);
            Vector3d base_y_vec = getUnrotatedBaseVec(CubeOrientation.DIR_Y);
            Vector3d base_z_vec = getUnrotatedBaseVec(CubeOrientation.DIR_Z);
            Vector3d center = new Vector3d(0.5 * x, 0.5 * y, 0.5 * z);
            m_ResetOrientation.setOrientation(base_x_vec, base_y_vec, base_z_vec, center);
        }
    }

    public boolean isCrossRotationMode() {
        return m_CrossRotationMode;
    }

    /**
     * The offset is added to every size returned by getSize, getWidth and getHeight, and half of
     * it is taken off the slice values in setCrossX/Y/Z.
     */
    public void setSliceOffset(int offset) {
        m_SliceOffset = offset;
    }

    @Override
    public void resetView(boolean linked) {
        m_OX.resetView();
        m_OY.resetView();
        m_OZ.resetView();
        if (linked && m_LinkedCubeOrientation != null) {
            m_LinkedCubeOrientation.resetView(false);
        }
    }

    /**
     * Slice values include the offset, so half of it is removed: slice 101 with an offset of 2
     * gives a cross coordinate of 100.
     */
    @Override
    public void setCrossX(double x) {
        m_CrossPosition.x = x - 0.5 * m_SliceOffset;
    }

    @Override
    public void setCrossY(double y) {
        m_CrossPosition.y = y - 0.5 * m_SliceOffset;
    }

    @Override
    public void setCrossZ(double z) {
        m_CrossPosition.z = z - 0.5 * m_SliceOffset;
    }

    /**
     * Uses the X view only; the three views share m_CrossPosition but not their matrices, so this
     * is the cross point as m_OX places it.
     */
    public Point3d getCrossPositionInData() {
        return m_OX.getCrossPositionInData();
    }
    
    /**
     * Maps the cross position through the chosen view's cross matrix and keeps the two in-plane
     * coordinates, in the same width-then-height order as getWidthDir and getHeightDir: y,z for X,
     * x,z for Y and x,y for Z.
     */
    public Point2d getCrossRotatedCrossPosition(Object dir) {
        if (dir == DIR_X) {
            Point3d pos = m_OX.getCrossRotatedCrossPosition();
            return new Point2d(pos.y, pos.z);
        } else if (dir == DIR_Y) {
            Point3d pos = m_OY.getCrossRotatedCrossPosition();
            return new Point2d(pos.x, pos.z);
        } else if (dir == DIR_Z) {
            Point3d pos = m_OZ.getCrossRotatedCrossPosition();
            return new Point2d(pos.x, pos.y);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public Point3d getUncrossRotatedPnt(Object dir, Point3d point) {
        if (dir == DIR_X) {
            return m_OX.getUncrossRotatedPnt(point);
        } else if (dir == DIR_Y) {
            return m_OY.getUncrossRotatedPnt(point);
        } else if (dir == DIR_Z) {
            return m_OZ.getUncrossRotatedPnt(point);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The linked cube is called with linked false so it does not call back.
     */
    @Override
    public boolean resetViewCenter(boolean linked) {
        // With | every operand is evaluated, so m_OY and m_OZ are reset even when m_OX reports
        // no reset, and any reset counts.
        boolean centerWasReset = m_OX.resetViewCenter() | m_OY.resetViewCenter() | m_OZ.resetViewCenter();
        if (linked && m_LinkedCubeOrientation != null) {
            centerWasReset = centerWasReset | m_LinkedCubeOrientation.resetViewCenter(false);
        }
        return centerWasReset;
    }

    /**
     * The direction-free getCenter and rotatePoint throw on every call because each view keeps its
     * own center and matrix; use getCenter(dir) or the view from getOrientation.
     */
    @Override
    public Vector3d getCenter() {
        throw new UnsupportedOperationException("Center of CrossOrientation depends on direction. This method is usefull only in upper class.");
    }

    @Override
    public Point3d rotatePoint(Point3d point) {
        throw new UnsupportedOperationException("Rotation of point depends on direction. This method is usefull only in upper class.");
    }

    @Override
    public Vector3d getCenter(Object dir) {
        if (dir == DIR_X) {
            return m_OX.getCenter();
        } else if (dir == DIR_Y) {
            return m_OY.getCenter();
        } else if (dir == DIR_Z) {
            return m_OZ.getCenter();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Each view answers for its own direction, with dir passed on unchanged.
     */
    @Override
    public Vector3d getBaseVec(Object dir) {
        if (dir == DIR_X) {
            return m_OX.getBaseVec(dir);
        } else if (dir == DIR_Y) {
            return m_OY.getBaseVec(dir);
        } else if (dir == DIR_Z) {
            return m_OZ.getBaseVec(dir);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public CrossOrientation getOrientation(Object dir) {
        if (dir == DIR_X) {
            return m_OX;
        } else if (dir == DIR_Y) {
            return m_OY;
        } else if (dir == DIR_Z) {
            return m_OZ;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Keys are tested in the order sagittal, coronal, axial; a key matching none throws with the
     * key in the message.
     */
    @Override
    public CrossOrientation getOrientation(String moduleKey) {
        if (Constant3D.sagittalModule(moduleKey)) {
            return m_OX;
        } else if (Constant3D.coronalModule(moduleKey)) {
            return m_OY;
        } else if (Constant3D.axialModule(moduleKey)) {
            return m_OZ;
        }
        throw new IllegalArgumentException("Wrong moduleKey " + moduleKey);
    }

    /**
     * getSize includes the slice offset and getDataSize does not: for a 200-wide cube with offset
     * 2 they return 202 and 200.
     */
    @Override
    public int getSize(Object dir) {
        if (dir == DIR_X) {
            return m_VoxelCube.getSizeX() + m_SliceOffset;
        } else if (dir == DIR_Y) {
            return m_VoxelCube.getSizeY() + m_SliceOffset;
        } else if (dir == DIR_Z) {
            return m_VoxelCube.getSizeZ() + m_SliceOffset;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int getDataSize(Object dir) {
        if (dir == DIR_X) {
            return m_VoxelCube.getSizeX();
        } else if (dir == DIR_Y) {
            return m_VoxelCube.getSizeY();
        } else if (dir == DIR_Z) {
            return m_VoxelCube.getSizeZ();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Pairing per view: the X view shows Y across and Z up, the Y view X and Z, the Z view X and
     * Y. getWidth, getHeight, the unrotated vectors, getCrossRotatedCrossPosition and the
     * cross-vector getters follow the same pairing.
     */
    @Override
    public Object getWidthDir(Object dir) {
        if (dir == DIR_X) {
            return DIR_Y;
        } else if (dir == DIR_Y) {
            return DIR_X;
        } else if (dir == DIR_Z) {
            return DIR_X;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Object getHeightDir(Object dir) {
        if (dir == DIR_X) {
            return DIR_Z;
        } else if (dir == DIR_Y) {
            return DIR_Z;
        } else if (dir == DIR_Z) {
            return DIR_Y;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public int getWidth(Object dir) {
        if (dir == DIR_X) {
            return m_VoxelCube.getSizeY() + m_SliceOffset;
        } else if (dir == DIR_Y) {
            return m_VoxelCube.getSizeX() + m_SliceOffset;
        } else if (dir == DIR_Z) {
            return m_VoxelCube.getSizeX() + m_SliceOffset;
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public int getHeight(Object dir) {
        if (dir == DIR_X) {
            return m_VoxelCube.getSizeZ() + m_SliceOffset;
        } else if (dir == DIR_Y) {
            return m_VoxelCube.getSizeZ() + m_SliceOffset;
        } else if (dir == DIR_Z) {
            return m_VoxelCube.getSizeY() + m_SliceOffset;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * These vectors come from the chosen view, so they include its base rotation; the unrotated
     * versions are fixed unit axes.
     */
    @Override
    public Vector3d getWidthVec(Object dir) {
        if (dir == DIR_X) {
            return m_OX.getWidthVec(dir);
        } else if (dir == DIR_Y) {
            return m_OY.getWidthVec(dir);
        } else if (dir == DIR_Z) {
            return m_OZ.getWidthVec(dir);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Vec3 getUnrotatedWidthVec(Object dir) {
        if (dir == DIR_X) {
            return new Vec3(0.0, 1.0, 0.0);
        } else if (dir == DIR_Y) {
            return new Vec3(1.0, 0.0, 0.0);
        } else if (dir == DIR_Z) {
            return new Vec3(1.0, 0.0, 0.0);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Vector3d getHeightVec(Object dir) {
        if (dir == DIR_X) {
            return m_OX.getHeightVec(dir);
        } else if (dir == DIR_Y) {
            return m_OY.getHeightVec(dir);
        } else if (dir == DIR_Z) {
            return m_OZ.getHeightVec(dir);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Vec3 getUnrotatedHeightVec(Object dir) {
        if (dir == DIR_X) {
            return new Vec3(0.0, 0.0, 1.0);
        } else if (dir == DIR_Y) {
            return new Vec3(0.0, 0.0, 1.0);
        } else if (dir == DIR_Z) {
            return new Vec3(0.0, 1.0, 0.0);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * In cross mode the chosen view turns only its cross frame, by -angle, while the other two
     * turn their bases about the chosen view's base axis and center by -angle. Otherwise the
     * chosen view turns its base by angle and the other two follow with the same axis, center and
     * angle. The axis and center are fetched before any view is turned.
     */
    @Override
    public void rotate(Object dir, double angle, boolean linked) {
        if (m_CrossRotationMode) {
            if (dir == DIR_X) {
                Vector3d base_vec = m_OX.getBaseVec(dir);
                Vector3d center = m_OX.getCenter();
                m_OX.rotateCross(dir, -angle);
                m_OY.rotate(base_vec, center, -angle);
                m_OZ.rotate(base_vec, center, -angle);
            } else if (dir == DIR_Y) {
                Vector3d base_vec = m_OY.getBaseVec(dir);
                Vector3d center = m_OY.getCenter();
                m_OY.rotateCross(dir, -angle);
                m_OX.rotate(base_vec, center, -angle);
                m_OZ.rotate(base_vec, center, -angle);
            } else if (dir == DIR_Z) {
                Vector3d base_vec = m_OZ.getBaseVec(dir);
                Vector3d center = m_OZ.getCenter();
                m_OZ.rotateCross(dir, -angle);
                m_OX.rotate(base_vec, center, -angle);
                m_OY.rotate(base_vec, center, -angle);
            } else {
                throw new IllegalArgumentException();
            }

            // The linked cube gets the original angle with linked false; setCrossRotationMode sets
            // its mode too, so it applies the same sign change.
            if (linked && m_LinkedCubeOrientation != null) {
                m_LinkedCubeOrientation.rotate(dir, angle, false);
            }

        } else {
            if (dir == DIR_X) {
                Vector3d base_vec = m_OX.getBaseVec(dir);
                Vector3d center = m_OX.getCenter();
                m_OX.rotate(dir, angle);
                m_OY.rotate(base_vec, center, angle);
                m_OZ.rotate(base_vec, center, angle);
            } else if (dir == DIR_Y) {
                Vector3d base_vec = m_OY.getBaseVec(dir);
                Vector3d center = m_OY.getCenter();
                m_OY.rotate(dir, angle);
                m_OX.rotate(base_vec, center, angle);
                m_OZ.rotate(base_vec, center, angle);
            } else if (dir == DIR_Z) {
                Vector3d base_vec = m_OZ.getBaseVec(dir);
                Vector3d center = m_OZ.getCenter();
                m_OZ.rotate(dir, angle);
                m_OX.rotate(base_vec, center, angle);
                m_OY.rotate(base_vec, center, angle);
            } else {
                throw new IllegalArgumentException();
            }

            // With reset-orientation rotation mode on, the turn goes into m_ResetOrientation and
            // marks it set instead of reaching the linked cube. Otherwise the linked cube is cast
            // and turned with linked false.
            if (linked) {
                if (m_ResetOrientationRotationMode) {
                    m_ResetOrientation.rotate(dir, angle);
                    m_ResetOrientationSet = true;
                } else if (m_LinkedCubeOrientation != null) {
                    ((CrossCubeOrientation) m_LinkedCubeOrientation).rotate(dir, angle, false);
                }
            }
        }
    }

    /**
     * All three views shift by the width and height vectors of the view being dragged, so their
     * centers move together; linked handling matches the non-cross branch of rotate.
     */
    @Override
    public void translate(Object dir, double dx, double dy, boolean linked) {
        if (dir == DIR_X) {
            Vector3d widthVec = m_OX.getWidthVec(dir);
            Vector3d heightVec = m_OX.getHeightVec(dir);
            m_OX.translate(widthVec, heightVec, dx, dy);
            m_OY.translate(widthVec, heightVec, dx, dy);
            m_OZ.translate(widthVec, heightVec, dx, dy);
        } else if (dir == DIR_Y) {
            Vector3d widthVec = m_OY.getWidthVec(dir);
            Vector3d heightVec = m_OY.getHeightVec(dir);
            m_OX.translate(widthVec, heightVec, dx, dy);
            m_OY.translate(widthVec, heightVec, dx, dy);
            m_OZ.translate(widthVec, heightVec, dx, dy);
        } else if (dir == DIR_Z) {
            Vector3d widthVec = m_OZ.getWidthVec(dir);
            Vector3d heightVec = m_OZ.getHeightVec(dir);
            m_OX.translate(widthVec, heightVec, dx, dy);
            m_OY.translate(widthVec, heightVec, dx, dy);
            m_OZ.translate(widthVec, heightVec, dx, dy);
        } else {
            throw new IllegalArgumentException();
        }

        if (linked) {
            if (m_ResetOrientationRotationMode) {
                m_ResetOrientation.translate(dir, dx, dy);
                m_ResetOrientationSet = true;
            } else if (m_LinkedCubeOrientation != null) {
                m_LinkedCubeOrientation.translate(dir, dx, dy, false);
            }
        }
    }

    public boolean resetOrientationSet() {
        return m_ResetOrientationSet;
    }

    /**
     * Turns all three views through the Vec3 overload of Orientation; unlike rotate(dir, angle,
     * linked), it does not touch the cross frames, the reset orientation or the linked cube.
     */
    public void rotate(Vec3 vec, double angle) {
        m_OX.rotate(vec, angle);
        m_OY.rotate(vec, angle);
        m_OZ.rotate(vec, angle);
    }

    @Override
    public void translate(Vec3 widthVec, Vec3 heightVec, double dx, double dy,
            boolean linked) {
        m_OX.translate(widthVec, heightVec, dx, dy);
        m_OY.translate(widthVec, heightVec, dx, dy);
        m_OZ.translate(widthVec, heightVec, dx, dy);
    }

    /**
     * All three views get the same frame. The parameters are named like the inherited fields and
     * shadow them inside this method.
     */
    @Override
    public void setRotation(Vector3d m_BaseX, Vector3d m_BaseY,
            Vector3d m_BaseZ, boolean linked) {
        m_OX.setRotation(m_BaseX, m_BaseY, m_BaseZ);
        m_OY.setRotation(m_BaseX, m_BaseY, m_BaseZ);
        m_OZ.setRotation(m_BaseX, m_BaseY, m_BaseZ);
        if (linked && m_LinkedCubeOrientation != null) {
            m_LinkedCubeOrientation.setRotation(m_BaseX, m_BaseY, m_BaseZ, false);
        }
    }

    @Override
    public void setTranslation(Vector3d point, boolean linked) {
        m_OX.setTranslation(point);
        m_OY.setTranslation(point);
        m_OZ.setTranslation(point);
        if (linked && m_LinkedCubeOrientation != null) {
            m_LinkedCubeOrientation.setTranslation(point, false);
        }
    }

    /**
     * Each view's setOrientation receives o, then the linked cube gets the same with linked false.
     */
    public void setOrientation(CrossCubeOrientation o, boolean linked) {
        m_OX.setOrientation(o);
        m_OY.setOrientation(o);
        m_OZ.setOrientation(o);
        if (linked && m_LinkedCubeOrientation != null) {
            m_LinkedCubeOrientation.setOrientation(o, false);
        }
    }

    /**
     * Returns true in every case; the linked cube is called with linked false.
     */
    @Override
    public boolean setOrientation(Vector3d m_BaseX, Vector3d m_BaseY,
            Vector3d m_BaseZ, Vector3d center, boolean linked) {
        m_OX.setOrientation(m_BaseX, m_BaseY, m_BaseZ, center);
        m_OY.setOrientation(m_BaseX, m_BaseY, m_BaseZ, center);
        m_OZ.setOrientation(m_BaseX, m_BaseY, m_BaseZ, center);
        if (linked && m_LinkedCubeOrientation != null) {
            m_LinkedCubeOrientation.setOrientation(m_BaseX, m_BaseY, m_BaseZ, center, false);
        }
        return true;
    }

    /**
     * Gives null; a view's matrix comes from getRotationMatrix(dir) or
     * getRotationMatrix(moduleKey).
     */
    @Override
    public RotationMatrix getRotationMatrix() {
        return null;
    }

    @Override
    public RotationMatrix getRotationMatrix(String moduleKey) {
        if (Constant3D.sagittalModule(moduleKey)) {
            return m_OX.getRotationMatrix();
        } else if (Constant3D.coronalModule(moduleKey)) {
            return m_OY.getRotationMatrix();
        } else if (Constant3D.axialModule(moduleKey)) {
            return m_OZ.getRotationMatrix();
        } else {
            throw new IllegalArgumentException("No support for module key " + moduleKey);
        }
    }

    @Override
    public RotationMatrix getRotationMatrix(Object dir) {
        if (dir == DIR_X) {
            return m_OX.getRotationMatrix();
        } else if (dir == DIR_Y) {
            return m_OY.getRotationMatrix();
        } else if (dir == DIR_Z) {
            return m_OZ.getRotationMatrix();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * rotationSet is true when any view has a rotation set; onlyTranslated is true only when all
     * three report it.
     */
    @Override
    public boolean rotationSet() {
        return m_OX.rotationSet() || m_OY.rotationSet() || m_OZ.rotationSet();
    }

    @Override
    public boolean onlyTranslated() {
        return m_OX.onlyTranslated() && m_OY.onlyTranslated() && m_OZ.onlyTranslated();
    }

    @Override
    public Matrix4d getRotationInWorldTfx4x4() {
        return null;
    }

    /**
     * Gives the in-plane components of the cross axis along the view's width direction: cross Y
     * for the X view, cross X for Y and Z, in the coordinate order of
     * getCrossRotatedCrossPosition. An untouched Z view gives (1,0).
     */
    public Vector2d getHorizontalCrossVec(Object dir) {
        if (dir == DIR_X) {
            Vector3d crossY = m_OX.getCrossY();
            return new Vector2d(crossY.y, crossY.z);
        }
        if (dir == DIR_Y) {
            Vector3d crossX = m_OY.getCrossX();
            return new Vector2d(crossX.x, crossX.z);
        }
        if (dir == DIR_Z) {
            Vector3d crossX = m_OZ.getCrossX();
            return new Vector2d(crossX.x, crossX.y);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Same for the height direction: cross Z for the X and Y views and cross Y for Z; an untouched
     * Z view gives (0,1).
     */
    public Vector2d getVerticalCrossVec(Object dir) {
        if (dir == DIR_X) {
            Vector3d crossZ = m_OX.getCrossZ();
            return new Vector2d(crossZ.y, crossZ.z);
        }
        if (dir == DIR_Y) {
            Vector3d crossZ = m_OY.getCrossZ();
            return new Vector2d(crossZ.x, crossZ.z);
        }
        if (dir == DIR_Z) {
            Vector3d crossY = m_OZ.getCrossY();
            return new Vector2d(crossY.x, crossY.y);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns the cross axis normal to the chosen view, as the field itself.
     */
    public Vector3d getCrossVec(Object dir) {
        if (dir == DIR_X) {
            return m_OX.getCrossX();
        }
        if (dir == DIR_Y) {
            return m_OY.getCrossY();
        }
        if (dir == DIR_Z) {
            return m_OZ.getCrossZ();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Places the plane for one slice: starting at the view center, the chained calls step back
     * half the width, half the height and half the depth, then forward slice steps along the base
     * axis. Sizes come from getSize, so they include the offset: for the Z view of a 200 x 200 x
     * 100 cube with offset 2, x, y and z are 202, 202 and 102. z is also passed on as the depth.
     */
    @Override
    public Matrix4d getPlaneInWorldTfx(Object dir, int slice) {
        CrossOrientation o = getOrientation(dir);
        Vector3d widthVec = o.getWidthVec(dir);
        Vector3d heightVec = o.getHeightVec(dir);
        Vector3d base = o.getBaseVec(dir);
        Vec3 v_width = new Vec3(widthVec.x, widthVec.y, widthVec.z);
        Vec3 v_height = new Vec3(heightVec.x, heightVec.y, heightVec.z);
        Vec3 v_base = new Vec3(base.x, base.y, base.z);
        int x = getSize(getWidthDir(dir));
        int y = getSize(getHeightDir(dir));
        int z = getSize(dir);
        Vec3 origin = new Vec3(getCenter(dir))
                .add(v_width.scale(x * -0.5))
                .add(v_height.scale(y * -0.5))
                .add(v_base.scale(z * -0.5))
                .add(v_base.scale(slice));
        return getPlaneInWorldTfx(origin, v_width, v_height, z);
    }

    /**
     * Puts width, height and their cross product in the first three columns and the origin in the
     * fourth. The z parts of both vectors are negated, and the z translation becomes depth -
     * origin.z - 1, which mirrors z inside a volume of that depth. With depth 102 and origin z 30,
     * the translation z is 71. Width (1,0,0) and height (0,1,0) keep their values and give base
     * (0,0,1). The bottom row keeps the values from setIdentity.
     */
    @Override
    public Matrix4d getPlaneInWorldTfx(Vec3 origin, Vec3 v_width, Vec3 v_height, int depth) {
        Vector3d v_width_vec = new Vector3d();
        v_width_vec.x = v_width.x;
        v_width_vec.y = v_width.y;
        v_width_vec.z = -v_width.z;

        Vector3d v_height_vec = new Vector3d();
        v_height_vec.x = v_height.x;
        v_height_vec.y = v_height.y;
        v_height_vec.z = -v_height.z;

        Vector3d v_base_vec = new Vector3d();
        v_base_vec.cross(v_width_vec, v_height_vec);

        Matrix4d matrix = new Matrix4d();
        matrix.setIdentity();
        matrix.m00 = v_width_vec.x;
        matrix.m10 = v_width_vec.y;
        matrix.m20 = v_width_vec.z;
        matrix.m01 = v_height_vec.x;
        matrix.m11 = v_height_vec.y;
        matrix.m21 = v_height_vec.z;
        matrix.m02 = v_base_vec.x;
        matrix.m12 = v_base_vec.y;
        matrix.m22 = v_base_vec.z;
        matrix.m03 = origin.x;
        matrix.m13 = origin.y;
        matrix.m23 = depth - origin.z - 1.0;
        return matrix;
    }

    /**
     * Places a model at start with its axis pointing to end by turning +Z onto the normalized
     * start-to-end direction about their cross product. When the two are parallel the cross
     * product is near zero, so x is set to -1; for a direction along -Z this gives a half turn
     * about -x. end must differ from start, since the difference is normalized. The translation
     * set first is kept when setRotation sets the rotation part.
     */
    @Override
    public Matrix4d getImplantInWorldTfx(Point3d start, Point3d end, double angle, double[] scale) {
        Vector3f base = new Vector3f(0f, 0f, 1f);
        Transform3D transform = new Transform3D();
        Vector3f t = new Vector3f((float) start.x, (float) start.y, (float) start.z);
        transform.setTranslation(t);
        Vector3f reversed_dir = new Vector3f((float) (end.x - start.x), (float) (end.y - start.y), (float) (end.z - start.z));
        reversed_dir.normalize();
        float ccw_angle = reversed_dir.angle(base);
        Vector3f cross = new Vector3f();
        cross.cross(base, reversed_dir);
        if (cross.length() < 1e-6) {
            cross.x = -1f;
        }
        transform.setRotation(new AxisAngle4f(cross.x, cross.y, cross.z, ccw_angle));
        // These are post-multiplied, so they act on the model first: the scale, then the spin by
        // angle about model y, then a quarter turn about x that carries model y onto +Z, then the
        // alignment and the move to start.
        Matrix4d m1 = new Matrix4d();
        transform.get(m1);
        Matrix4d rot_quat = new Matrix4d();
        rot_quat.rotX(0.5 * Math.PI);
        m1.mul(m1, rot_quat);
        rot_quat = new Matrix4d();
        rot_quat.rotY(angle);
        m1.mul(m1, rot_quat);

        // Two entries are swapped: model y is scaled by scale[2] and model z by scale[1], because
        // the quarter turn about x carries model y onto the start-to-end direction.
        double scale_x = scale[0];
        double scale_z = scale[2];
        double scale_y = scale[1];
        // new Matrix4d is all zeros, so setting the diagonal gives a pure scale.
        Matrix4d matrix = new Matrix4d();
        matrix.m00 = scale_x;
        matrix.m11 = scale_z;
        matrix.m22 = scale_y;
        matrix.m33 = 1;
        m1.mul(m1, matrix);
        return m1;
    }

    /**
     * Same placement as getImplantInWorldTfx, but the model spins by angle about its own z axis
     * and gets no quarter turn or scale, so model z stays along start-to-end.
     */
    @Override
    public Matrix4d getImplantInWorldTfx2(Point3d start, Point3d end, double angle, double[] scale) {
        Vector3f base = new Vector3f(0f, 0f, 1f);
        Transform3D transform = new Transform3D();
        Vector3f t = new Vector3f((float) start.x, (float) start.y, (float) start.z);
        transform.setTranslation(t);
        Vector3f reversed_dir = new Vector3f((float) (end.x - start.x), (float) (end.y - start.y), (float) (end.z - start.z));
        reversed_dir.normalize();
        float ccw_angle = reversed_dir.angle(base);
        Vector3f cross = new Vector3f();
        cross.cross(base, reversed_dir);
        if (cross.length() < 1e-6) {
            cross.x = -1f;
        }
        transform.setRotation(new AxisAngle4f(cross.x, cross.y, cross.z, ccw_angle));
        Matrix4d m1 = new Matrix4d();
        transform.get(m1);
        Matrix4d rot_quat = new Matrix4d();
        rot_quat.rotZ(angle);
        m1.mul(m1, rot_quat);
        return m1;
    }

    @Override
    public boolean crossRotated() {
        return m_OX.crossRotated() || m_OY.crossRotated() || m_OZ.crossRotated();
    }

    /**
     * Crop offsets come from the X view only and are zero once any view has a cross rotation.
     */
    @Override
    public double getCropOffsetX(Object obj) {
        if (!crossRotated()) {
            return m_OX.getCropOffsetX(obj);
        }
        return 0.0;
    }

    @Override
    public double getCropOffsetY(Object obj) {
        if (!crossRotated()) {
            return m_OX.getCropOffsetY(obj);
        }
        return 0.0;
    }

    @Override
    public String toString() {
        String out;
        out = "\n\nm_OX " + m_OX.toString() 
                + "\nm_OY " + m_OY.toString() 
                + "\nm_OZ " + m_OZ.toString()
                + "\n\ncross position:"
                + "\n" + m_CrossPosition
                + "\nreset orientation:"
                + "\n" + m_ResetOrientation;
        return out;
    }

    /**
     * The axial view is the main record. The X and Y views become sub views of types 8 and 9 only
     * when they differ exactly from it, and setView reads those types back.
     */
    @Override
    public CView3d getView(AbstractUI ui) {
        CView3d cview3d;
        // start from the axial orientation, other orientations are added as sub views when they differ
        cview3d = m_OZ.getView(ui);
        if (!m_OX.hasSameOrientation(m_OZ)) {
            CView3d cview3dx = m_OX.getView(ui);
            cview3dx.setViewType(8);
            cview3dx.setViewName("");
            cview3d.addSubView(cview3dx);
        }

        if (!m_OY.hasSameOrientation(m_OZ)) {
            CView3d cview3dy = m_OY.getView(ui);
            cview3dy.setViewType(9);
            cview3dy.setViewName("");
            cview3d.addSubView(cview3dy);
        }
        // Only cubes with m_CubeId above zero carry the compare transform.
        if(m_CubeId > 0)
            cview3d.addViewAttribute(getCompareTxfViewAttrib());
        return cview3d;
    }    
    
    /**
     * Returns the compare transform as a view attribute, or null when no
     * reset orientation is set or this is not a secondary cube.
     */
    public ViewAttrib getCompareTxfViewAttrib() {        
        // Writes sixteen values row by row, separated by ';' and each formatted by
        // m_SixDigitFormat, so precision is that of the format; setCompareTfxAttrib reads them in
        // the same order.
        if(m_ResetOrientationSet && m_CubeId > 0) {
            Matrix4d m = getCompareTfx();
            ViewAttrib vA = new ViewAttrib();
            vA.setAttribType(55);            
            String sVal = m_SixDigitFormat.format(m.m00) + ";" + m_SixDigitFormat.format(m.m01)+ ";" + 
                    m_SixDigitFormat.format(m.m02)+ ";" + m_SixDigitFormat.format(m.m03)+ ";" + 
                    
                    m_SixDigitFormat.format(m.m10) + ";" + m_SixDigitFormat.format(m.m11) + ";" + 
                    m_SixDigitFormat.format(m.m12)+ ";" + m_SixDigitFormat.format(m.m13) + ";" + 
                    
                    m_SixDigitFormat.format(m.m20)+ ";" + m_SixDigitFormat.format(m.m21)+ ";" + 
                    m_SixDigitFormat.format(m.m22) + ";" + m_SixDigitFormat.format(m.m23) + ";" + 
                    
                    m_SixDigitFormat.format(m.m30)+ ";" + m_SixDigitFormat.format(m.m31)+ ";" + 
                    m_SixDigitFormat.format(m.m32) + ";" + m_SixDigitFormat.format(m.m33) ;
           vA.setStringValue(sVal);
           return vA;
        }
        
        return null;
    }
    
    /**
     * Parses sixteen ';'-separated values row by row; a null attribute leaves the identity. Fewer
     * than sixteen fields throws ArrayIndexOutOfBoundsException and a non-number throws
     * NumberFormatException. setCompareTfx then marks the reset orientation set.
     */
    public void setCompareTfxAttrib(ViewAttrib vA) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        if(vA != null) {
            String sMtx = vA.getStringValue();
            String row[] = sMtx.split(";");
            m.m00 = Double.parseDouble(row[0]);
            m.m01 = Double.parseDouble(row[1]);
            m.m02 = Double.parseDouble(row[2]);
            m.m03 = Double.parseDouble(row[3]);
            
            m.m10 = Double.parseDouble(row[4]);
            m.m11 = Double.parseDouble(row[5]);
            m.m12 = Double.parseDouble(row[6]);
            m.m13 = Double.parseDouble(row[7]);

            m.m20 = Double.parseDouble(row[8]);
            m.m21 = Double.parseDouble(row[9]);
            m.m22 = Double.parseDouble(row[10]);
            m.m23 = Double.parseDouble(row[11]);

            m.m30 = Double.parseDouble(row[12]);
            m.m31 = Double.parseDouble(row[13]);
            m.m32 = Double.parseDouble(row[14]);
            m.m33 = Double.parseDouble(row[15]);
        }
        setCompareTfx(m);
    }    
    
    /**
     * Works like getView, but the main record is the view for module_key and the other two become
     * sub views of type 8, 9 or 10. No ui is passed, so slices are not written.
     */
    public CView3d getOrganizedView(String module_key) {
        CView3d cview3d;
        if (Constant3D.sagittalModule(module_key)) {
            cview3d = m_OX.getView(null);

            if (!m_OY.hasSameOrientation(m_OX)) {
                CView3d cview3dy = m_OY.getView(null);
                cview3dy.setViewType(9);
                cview3dy.setViewName("");
                cview3d.addSubView(cview3dy);
            }
            if (!m_OZ.hasSameOrientation(m_OX)) {
                CView3d cview3dz = m_OZ.getView(null);
                cview3dz.setViewType(10);
                cview3dz.setViewName("");
                cview3d.addSubView(cview3dz);
            }            
        } else if (Constant3D.coronalModule(module_key)) {
            cview3d = m_OY.getView(null);
            if (!m_OX.hasSameOrientation(m_OY)) {
                CView3d cview3dx = m_OX.getView(null);
                cview3dx.setViewType(8);
                cview3dx.setViewName("");
                cview3d.addSubView(cview3dx);
            }
            if (!m_OZ.hasSameOrientation(m_OY)) {
                CView3d cview3dz = m_OZ.getView(null);
                cview3dz.setViewType(10);
                cview3dz.setViewName("");
                cview3d.addSubView(cview3dz);
            }           
        } else if (Constant3D.axialModule(module_key)) {
            cview3d = m_OZ.getView(null);

            if (!m_OY.hasSameOrientation(m_OZ)) {
                CView3d cview3dy = m_OY.getView(null);
                cview3dy.setViewType(9);
                cview3dy.setViewName("");
                cview3d.addSubView(cview3dy);
            }
            if (!m_OX.hasSameOrientation(m_OZ)) {
                CView3d cview3dx = m_OX.getView(null);
                cview3dx.setViewType(8);
                cview3dx.setViewName("");
                cview3d.addSubView(cview3dx);
            }           
        } else {
            throw new IllegalArgumentException();
        }
        if(m_CubeId > 0)
            cview3d.addViewAttribute(getCompareTxfViewAttrib());        
        return cview3d;

    }

    /**
     * A sub view of type 8, 9 or 10 sets the X, Y or Z view, and a later one of the same type
     * overrides an earlier one. A view with no sub view of its type takes the main record; a
     * record without sub views sets all three.
     */
    @Override
    public void setView(CView3d cview3d) {
        if (cview3d.hasSubViews()) {
            boolean xSet = false;
            boolean ySet = false;
            boolean zSet = false;
            for (CView3d subview : cview3d.getSubViews()) {
                int viewType = subview.getViewType();
                if (viewType == 8) {
                    setView(subview, m_OX);
                    xSet = true;
                } else if (viewType == 9) {
                    setView(subview, m_OY);
                    ySet = true;
                } else if (viewType == 10) {
                    setView(subview, m_OZ);
                    zSet = true;
                }
            }
            if (!xSet) {
                setView(cview3d, m_OX);
            }
            if (!ySet) {
                setView(cview3d, m_OY);
            }
            if (!zSet) {
                setView(cview3d, m_OZ);
            }

        } else {
            setView(cview3d, m_OX);
            setView(cview3d, m_OY);
            setView(cview3d, m_OZ);
        }
        
        // Runs after the views are set because each view's resetView puts m_CrossPosition back at
        // the volume middle; the slice values then place the cross. Both branches of the compare
        // transform go through setCompareTfx, which marks the reset orientation set. For m_CubeId
        // zero, the reset orientation is filled but left unset.
        if(m_CubeId > 0) {
            ViewAttrib vA = cview3d.getViewAttribute(55);
            if(vA != null) {
                System.err.println("compare transform found");
                setCompareTfxAttrib(vA);
            } else {
                Matrix4d m = new Matrix4d();
                m.setIdentity();
                setCompareTfx(m);
            }

            View3d view3d = cview3d.getView3d();
            setCrossX(view3d.getSliceX());
            setCrossY(view3d.getSliceY());
            setCrossZ(view3d.getSliceZ());
            System.err.println("setView cube 1 m_CrossPosition " + m_CrossPosition);           
        } else
            resetResetOrientation();
    }

    /**
     * Starts from resetView so that cross fields with no attribute keep their unit values, then
     * applies base and center from the View3d. Each cross group is read only when its first
     * attribute exists, and its other two must then exist too. Ends with updateCrossMatrix so the
     * cross matrix matches what was loaded.
     */
    private void setView(CView3d cview3d, CrossOrientation o) {
        o.resetView();
        View3d view3d = cview3d.getView3d();

        Vector3d base_x = new Vector3d(view3d.getBaseXX(), view3d.getBaseXY(),
                view3d.getBaseXZ());
        Vector3d base_y = new Vector3d(view3d.getBaseYX(), view3d.getBaseYY(),
                view3d.getBaseYZ());
        Vector3d base_z = new Vector3d(view3d.getBaseZX(), view3d.getBaseZY(),
                view3d.getBaseZZ());
        
        Vector3d center = new Vector3d(view3d.getCenterX(), view3d.getCenterY(),
                view3d.getCenterZ());
        o.setRotation(base_x, base_y, base_z);
        o.setTranslation(center);

        ViewAttrib viewAttrib = cview3d.getViewAttribute(32);
        if (viewAttrib != null) {
            double x = viewAttrib.getDoubleValue();
            double y = cview3d.getViewAttribute(33).getDoubleValue();
            double z = cview3d.getViewAttribute(34).getDoubleValue();
            Vector3d vector3d = new Vector3d(x, y, z);
            o.setCrossVecX(vector3d);
        }

        viewAttrib = cview3d.getViewAttribute(35);
        if (viewAttrib != null) {
            double x = viewAttrib.getDoubleValue();
            double y = cview3d.getViewAttribute(36).getDoubleValue();
            double z = cview3d.getViewAttribute(37).getDoubleValue();
            Vector3d vector3d = new Vector3d(x, y, z);
            o.setCrossVecY(vector3d);
        }

        viewAttrib = cview3d.getViewAttribute(38);
        if (viewAttrib != null) {
            double x = viewAttrib.getDoubleValue();
            double y = cview3d.getViewAttribute(39).getDoubleValue();
            double z = cview3d.getViewAttribute(40).getDoubleValue();
            Vector3d vector3d = new Vector3d(x, y, z);
            o.setCrossVecZ(vector3d);
        }

        viewAttrib = cview3d.getViewAttribute(41);
        if (viewAttrib != null) {
            double x = viewAttrib.getDoubleValue();
            double y = cview3d.getViewAttribute(42).getDoubleValue();
            double z = cview3d.getViewAttribute(43).getDoubleValue();
            Vector3d vector3d = new Vector3d(x, y, z);
            o.setCrossCenter(vector3d);
        }

        o.updateCrossMatrix();
    }

    /**
     * Sets the reset orientation from a compare transform given in millimetres.
     */
    public void setCompareTfx(Matrix4d n_tx) {        
        // Works on a copy so the caller's matrix is kept.
        Matrix4d txf = new Matrix4d(n_tx);
        
        double dvScale = m_VoxelCube.getPixelSizeMM();
        int x = m_VoxelCube.getSizeX();
        int y = m_VoxelCube.getSizeY();
        int z = m_VoxelCube.getSizeZ();        
        
        // change base to left handed
        Matrix4d m_base_change = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1);
        // These two steps give B*txf*B with B = diag(1,1,-1,1), which flips the z signs of the
        // rotation and negates the z translation: a translation of (10,0,5) becomes (10,0,-5).
        txf.mul(m_base_change);
        m_base_change.mul(txf);
                
        // The local names shadow the inherited fields, so only these local vectors are turned.
        // Matrix4d.transform on a Vector3d uses the 3x3 part only, so the translation does not
        // move the axes.
        Vector3d m_BaseX = getUnrotatedBaseVec(CubeOrientation.DIR_X);
        Vector3d m_BaseY = getUnrotatedBaseVec(CubeOrientation.DIR_Y);
        Vector3d m_BaseZ = getUnrotatedBaseVec(CubeOrientation.DIR_Z);
        m_base_change.transform(m_BaseX);
        m_base_change.transform(m_BaseY);
        m_base_change.transform(m_BaseZ);   
        
        // Millimetres are divided by the pixel size and shifted by the volume middle: with 0.5 mm
        // pixels, a 200 x 200 x 100 cube and (10,0,-5) after the flip, the center is (120,100,40).
        Vector3d m_Center = new Vector3d(m_base_change.m03/dvScale + 0.5 * x,
                    m_base_change.m13/dvScale + 0.5 * y, m_base_change.m23/dvScale + 0.5 * z);
        
        m_ResetOrientationSet = true;
        m_ResetOrientation.setOrientation(m_BaseX, m_BaseY, m_BaseZ, m_Center);
    }
    
    /**
     * Without a set reset orientation, the identity is returned.
     */
    public Matrix4d getCompareTfx() {
        if(!m_ResetOrientationSet) {
            Matrix4d mtx = new Matrix4d();
            mtx.setIdentity();
            return mtx;
        }
        
        double dvScale = m_VoxelCube.getPixelSizeMM();
        int x = m_VoxelCube.getSizeX();
        int y = m_VoxelCube.getSizeY();
        int z = m_VoxelCube.getSizeZ();        
        
        Vector3d m_BaseX = new Vector3d(m_ResetOrientation.m_BaseX);
        Vector3d m_BaseY = new Vector3d(m_ResetOrientation.m_BaseY);
        Vector3d m_BaseZ = new Vector3d(m_ResetOrientation.m_BaseZ);        
        Vector3d m_Center = new Vector3d(m_ResetOrientation.getCenter());
        
        Matrix4d m_base_change = new Matrix4d();
        m_base_change.setIdentity();
        
        // The reset axes go in as columns with z negated. The product with the inverse of
        // diag(1,1,-1,1), which is that matrix itself, negates the third column, mirroring the
        // base change in setCompareTfx.
        m_base_change.setColumn(0, m_BaseX.x, m_BaseX.y, -m_BaseX.z, 0);
        m_base_change.setColumn(1, m_BaseY.x, m_BaseY.y, -m_BaseY.z, 0);
        m_base_change.setColumn(2, m_BaseZ.x, m_BaseZ.y, -m_BaseZ.z, 0);
        
        Matrix4d orig_coord = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1);
        orig_coord.invert();
        m_base_change.mul(orig_coord);               
        
        // The center goes back to millimetres relative to the volume middle, with z negated:
        // center (120,100,40), 0.5 mm pixels and a 200 x 200 x 100 cube give (10,0,5), the
        // translation given to setCompareTfx above.
        m_base_change.m03 = (m_Center.x - 0.5 * x) * dvScale;
        m_base_change.m13 = (m_Center.y - 0.5 * y) * dvScale;
        m_base_change.m23 = -(m_Center.z - 0.5 * z) * dvScale;
                
        return m_base_change;
    }
}
