/*
 * Keeps an abutment record and a two-point axis in step: control point 0 is the occlusal end and
 * control point 1 the apical end, both in pixel coordinates. Millimetre sizes from the record or a
 * library entry are divided by the pixel size to get pixel lengths. Each constructor and each call
 * that moves the axis writes the new end points back into the record, and most of them then call
 * emptyAllCache. The 2D projections draw cylinder cut lines from the axis and add a realistic
 * outline when the abutment has a source file or is generated. A generated abutment takes its
 * shape and voxel data from its voxel source, while any other abutment loads an STL file and uses
 * the superclass voxel loading.
 */
package torrotor.implant;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.implant.AbutmentData;

import torrotor.panoramic.SplineModel;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Vec3;

import sellemex.tools.IVoxelSource;
import sellemex.types.CAbutmentLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.AbutmentLib;

/**
 * An abutment with length, ID, libID, color and files as its variables.
 */

public class AbutmentModel extends OverlayModel {
    /**
     * Set only by the constructor for saved abutments, which builds it from the stored record; it
     * stays null for the other two constructors.
     */
    private Abutment m_OldAbutment;
    /**
     * The record that every setter and move writes to and that most getters read from.
     */
    private Abutment m_Abutment;
    /**
     * Nominal axis length in pixels: abutment length in mm divided by m_PixelSize, so 10 mm at
     * 0.25 mm per pixel gives 40.
     */
    private double m_Length;	// in pixels
    protected double m_DisplayDiam;	// in pixels
    private double m_RealLength; // in pixels
    /**
     * Set to true by match(Abutment, ...); while it is true, updateVoxelFile reloads the voxel
     * data of a generated abutment on every call.
     */
    boolean m_generatedAbutmentModified = false;
    /**
     * Changed only by showExtension and returned by extensionVisible.
     */
    private boolean m_ShowExtension = false;


    /**
     * AbutmentModel constructor for new abutments
     */
    public AbutmentModel(int imageID, CAbutmentLib a, Point3d start, Point3d end, double pixelSize,
            CubeOrientation cubeOrientation)
    {

        // The colour comes from the library wrapper, and both lengths come from the inner library
        // entry, converted from mm to pixels.
        AbutmentLib aLib = a.getAbutmentLib();
        m_Color = a.getColor();
        m_PixelSize = pixelSize;
        m_Length = aLib.getAbutmentLength() / m_PixelSize;
        m_DisplayDiam = aLib.getPlatformDiam() / m_PixelSize;

        // The name starts as an empty string, so a later setName with any other text returns true.
        m_Abutment = new Abutment();
        m_Abutment.setImageID(imageID);
        m_Abutment.setName("");
        m_Abutment.setModel(aLib.getModel());
        m_Abutment.setProductLine(aLib.getProductLine());
        m_Abutment.setManufacturer(aLib.getManufacturer());
        m_Abutment.setColor(m_Color.getRGB());
        m_Abutment.setAbutmentLength(aLib.getAbutmentLength());
        m_Abutment.setCollarLength(aLib.getCollarLength());
        m_Abutment.setPlatformDiam(aLib.getPlatformDiam());
        m_Abutment.setExtensionLength(aLib.getExtensionLength());
        m_Abutment.setExtensionHeight(aLib.getExtensionHeight());
        m_Abutment.setExtensionAngle(aLib.getExtensionAngle());

        m_Abutment.setAbutmentLibID(aLib.getExternalID());
        m_Abutment.setSourceFile(aLib.getSourceFile());

        m_Abutment.setPivotHeight(aLib.getPivotHeight());
        m_Abutment.setImplantOverlap(aLib.getImplantOverlap());
        m_Abutment.setAbutmentDiam(aLib.getAbutmentDiam());
        m_Abutment.setOcclusalDiam(aLib.getOcclusalDiam());
        m_Abutment.setTiltAngle(aLib.getTiltAngle());
        m_Abutment.setAbutmentType(aLib.getAbutmentType());

        // The record must already exist here, because setCtrlPnts writes the end points into it.
        // m_VoxelSource is not set by this constructor, so isGenerated is false and
        // initVoxelSource goes to the superclass.
        setCtrlPnts(start, end, m_Length, cubeOrientation);
        emptyAllCache();
        initVoxelSource();
    }

    public AbutmentModel(Abutment abutment, IVoxelSource vs, Point3d start, Point3d end, double pixelSize,
            CubeOrientation cubeOrientation)
    {
        // Setting both the voxel source and m_IsGenerated makes isGenerated true, so
        // initVoxelSource skips the superclass loading and get3DShape asks the voxel source for
        // its shape.
        m_VoxelSource = vs;
        m_IsGenerated = true;
        m_Color = new Color(abutment.getColor());
        m_PixelSize = pixelSize;
        m_Length = abutment.getAbutmentLength() / m_PixelSize;
        m_DisplayDiam = abutment.getPlatformDiam() / m_PixelSize;

        m_Abutment = new Abutment(abutment);

        setCtrlPnts(start, end, m_Length, cubeOrientation);
        emptyAllCache();
        initVoxelSource();
    }

    /**
     * AbutmentModel constructor for old saved abutments
     */

    public AbutmentModel(Abutment abutment, double pixelSize, 
            CubeOrientation cubeOrientation, boolean isGeneratedAbutment)
    {
        // The AbutmentData voxel source is built from the stored record only when the caller marks
        // the abutment as generated. The passed record itself becomes m_Abutment, so later setters
        // change the caller's object, while m_OldAbutment is a separate object built from it.
        if (isGeneratedAbutment)
            m_VoxelSource = new AbutmentData(abutment);
        m_IsGenerated = isGeneratedAbutment;
        m_OldAbutment = new Abutment(abutment);
        m_Abutment = abutment;
        Point3d start = new Point3d(abutment.getOcclusalX(),abutment.getOcclusalY(),abutment.getOcclusalZ());
        Point3d end = new Point3d(abutment.getApicalX(), abutment.getApicalY(), abutment.getApicalZ());
        m_Color = new Color(abutment.getColor());
        m_PixelSize = pixelSize;
        m_Length = abutment.getAbutmentLength() / m_PixelSize;
        m_DisplayDiam = abutment.getPlatformDiam() / m_PixelSize;
        // The saved spin is restored before the axis is rebuilt, so the first transform already
        // uses it.
        m_AxisRotation = abutment.getRotation();

        // setCtrlPnts rebuilds the apical point from m_Length, so the stored apical coordinates
        // only give the direction; the stored length is not kept.
        setCtrlPnts(start, end, m_Length, cubeOrientation);
        emptyAllCache();
        initVoxelSource();

    }


    /**
     * The shape is built lazily and kept until match or update reset m_Shape3D. setColor does not
     * reset it.
     */
    public Shape3D get3DShape()
    {
        if (m_Shape3D == null) {
            // getAbutmentShape returns null when the generated abutment also has a source file,
            // and in that case null is cached and returned.
            if (isGenerated())
                m_Shape3D = getAbutmentShape();
            else { // not generated -> load STL shape from the source file
                String file = getSourceFile();
                // The STL shape is loaded with the colour current at first use.
                m_Shape3D = m_PlanController.getSTLShape(file, m_Color);
            }
        }
        return m_Shape3D;
    }


    /**
     * For a generated abutment, the voxel data is loaded later by updateVoxelFile from
     * m_VoxelSource.
     */
    protected void initVoxelSource()
    {
        System.out.println("AbutmentModel.initVoxelSource()");
        if (isGenerated())
        {
            System.out.println("DEBUG: isGeneratedAbutment, no need to init source..");
        }
        else
        {
            super.initVoxelSource();
        }

    }


    /**
     * Builds an axis of the given length from start and aims it toward end. The apical point first
     * lies length times the Z scale straight along +z; for example, start (10,10,5), length 40 and
     * Z scale 1 give (10,10,45). The point is then rotated only when end differs from start in x
     * or y, so an end directly above or below start leaves the axis vertical. This method does not
     * empty caches; the callers do that.
     */
    private void setCtrlPnts(Point3d start, Point3d end, double length, CubeOrientation cubeOrientation)
    {
        Point3d pnt1 = new Point3d(start);
        Point3d pnt2 = new Point3d(start);
        // pnt2.z will get the actual height.
        pnt2.z += length*m_AxisScales[2];

        if (!(start.x == end.x) || !(start.y == end.y)) {	// if not vertical, rotate using current cube orientation
            // The rotated result is treated as an offset from pnt1, so it is added to pnt1; when
            // it is null the axis stays vertical.
            Point3d newApical = cubeOrientation.getRotationMatrix().rotateImplantPoint(pnt1, pnt2, end, false);

            if (newApical != null) {
                pnt2 = new Point3d();
                pnt2.add(newApical, pnt1);
            }
        }
        // m_Difference (apical minus occlusal) is what the plain translation in move reuses to
        // keep direction and length.
        m_Difference = new Point3d();
        m_Difference.sub(pnt2, pnt1);
        m_CtrlPoints = new LinkedList<Point3d>();
        m_CtrlPoints.add(pnt1);
        m_CtrlPoints.add(pnt2);

        m_Abutment.setOcclusalX(pnt1.x);
        m_Abutment.setOcclusalY(pnt1.y);
        m_Abutment.setOcclusalZ(pnt1.z);

        m_Abutment.setApicalX(pnt2.x);
        m_Abutment.setApicalY(pnt2.y);
        m_Abutment.setApicalZ(pnt2.z);
    }





    /**
     * Unlike the private overload, this one takes end as given, so the axis length may differ from
     * m_Length. Both points are new objects, so changing the arguments later does not move the
     * axis.
     */
    public void setCtrlPnts(Point3d start, Point3d end, CubeOrientation cubeOrientation)
    {
        Point3d pnt1 = new Point3d(start);
        Point3d pnt2 = new Point3d(end);
        
        m_Difference = new Point3d();
        m_Difference.sub(pnt2, pnt1);
        m_CtrlPoints = new LinkedList<Point3d>();
        m_CtrlPoints.add(pnt1);
        m_CtrlPoints.add(pnt2);

        m_Abutment.setOcclusalX(pnt1.x);
        m_Abutment.setOcclusalY(pnt1.y);
        m_Abutment.setOcclusalZ(pnt1.z);

        m_Abutment.setApicalX(pnt2.x);
        m_Abutment.setApicalY(pnt2.y);
        m_Abutment.setApicalZ(pnt2.z);
        emptyAllCache();
    }
    
    /**
     * Returns the live internal list; setCtrlPnts replaces the list, so a reference taken earlier
     * no longer follows later changes.
     */
    public LinkedList<Point3d> getCtrlPoints()
    {
        return m_CtrlPoints;
    }





    /**
     * mode 2 keeps the occlusal point and swings the apical end toward newPos. mode 1 keeps the
     * apical point and swings the occlusal end toward newPos. Any other mode moves the whole axis
     * so that the occlusal point lands on newPos. Both swing modes keep the length at m_Length
     * times the Z scale.
     */
    public void move(Point3d newPos, int mode, CubeOrientation cubeOrientation)
    {
        long starttime = System.currentTimeMillis();
        Point3d apical = new Point3d();
        Point3d pos1;
        Point3d pos2;

        Point3d old = new Point3d(m_CtrlPoints.get(0));
        Point3d oldApical = new Point3d(m_CtrlPoints.get(1));

        if (mode == 2) {
            Point3d newApical = new Point3d(old);
            newApical.z += m_Length*m_AxisScales[2];

            // The rotation starts from a vertical axis of nominal length below old; its result is
            // an offset from old, and null falls back to the vertical axis.
            Point3d rotated = cubeOrientation.getRotationMatrix().rotateImplantPoint(old, newApical, newPos, false);
            if (rotated != null) {
                apical = new Point3d();
                apical.add(rotated, old);
            } else {
                apical = newApical;
            }

            m_CtrlPoints.set(1, apical);

            // m_Difference is refreshed here so that a later translation keeps the new direction.
            m_Difference.sub(apical, old);
            pos1 = old;
            pos2 = apical;
        }

        else if (mode == 1)
        {
            // Despite its name, the variable apical in this branch holds the new occlusal point.
            // It starts m_Length times the Z scale above the fixed apical point and is rotated
            // with the flag true.
            Point3d occlusal = new Point3d(oldApical);
            occlusal.z -= m_Length*m_AxisScales[2];
            Point3d rotated = cubeOrientation.getRotationMatrix().rotateImplantPoint(oldApical, occlusal, newPos, true);

            if (rotated != null) {
                apical = new Point3d();
                apical.add(rotated, oldApical);
            }
            else {
                apical = occlusal;
            }
            m_CtrlPoints.set(0, apical);
            // The difference is still taken as apical minus occlusal, which matches the order used
            // by setCtrlPnts.
            m_Difference.sub(oldApical, apical);
            pos1 = apical;
            pos2 = oldApical;
        } else {
            // Pure translation: the apical point is newPos plus the stored m_Difference, so this
            // mode depends on every other path keeping m_Difference up to date.
            pos1 = new Point3d(newPos);
            pos2 = new Point3d(newPos);

            pos2.add(m_Difference);

            m_CtrlPoints.set(0, pos1);
            m_CtrlPoints.set(1, pos2);
        }

        m_Abutment.setOcclusalX(pos1.x);
        m_Abutment.setOcclusalY(pos1.y);
        m_Abutment.setOcclusalZ(pos1.z);

        m_Abutment.setApicalX(pos2.x);
        m_Abutment.setApicalY(pos2.y);
        m_Abutment.setApicalZ(pos2.z);
        emptyAllCache();

    }




    /**
     * Shifts both ends by trans. m_Difference does not change, because a translation keeps it the
     * same.
     */
    public void move(Point3d trans, CubeOrientation cubeOrientation)
    {
        Point3d newPos0 = new Point3d(m_CtrlPoints.get(0));
        Point3d newPos1 = new Point3d(m_CtrlPoints.get(1));

        newPos0.add(trans);
        newPos1.add(trans);
        m_CtrlPoints.set(0, newPos0);
        m_CtrlPoints.set(1, newPos1);

        m_Abutment.setOcclusalX(newPos0.x);
        m_Abutment.setOcclusalY(newPos0.y);
        m_Abutment.setOcclusalZ(newPos0.z);

        m_Abutment.setApicalX(newPos1.x);
        m_Abutment.setApicalY(newPos1.y);
        m_Abutment.setApicalZ(newPos1.z);
        emptyAllCache();

    }




    /**
     * In add mode, a sum outside 0..2π is reset to 0 rather than wrapped; for example 6.0 + 0.5 =
     * 6.5 > 6.283 gives 0, and a negative sum also gives 0. In absolute mode any value is stored
     * unchecked.
     */
    public void setAxisRotation(double rot, boolean add)
    {
        if (add)
        {
            m_AxisRotation += rot;
            if (m_AxisRotation > 2*Math.PI || m_AxisRotation < 0)
                m_AxisRotation = 0;
        }
        else
        {
            m_AxisRotation = rot;
        }
        m_Abutment.setRotation(m_AxisRotation);
        emptyAllCache();
    }



    public void setColor(Color color)
    {
        // An equal colour returns early without refreshing anything. Otherwise only the 2D cache
        // is refreshed, and the cached 3D shape keeps its old colour.
        if (m_Color.equals(color))
            return;
        m_Color = color;
        m_Abutment.setColor(m_Color.getRGB());
        update2DCache();
    }




    /**
     * Sets the abutment ID.
     */
    public void setId(int id) {
        m_Abutment.setAbutmentID(id);
    }




    /**
     * Returns whether the name changed, so callers can tell if there is something to save. The
     * stored name must be non-null, because its equals is called.
     */
    public boolean setName(String name) {
        if (!m_Abutment.getName().equals(name)) {
            m_Abutment.setName(name);
            return true;
        }
        return false;
    }


    public String getName() {
        return m_Abutment.getName();
    }






    public int getId() {
        return m_Abutment.getAbutmentID();
    }




    public int getLibraryId() {
        return m_Abutment.getAbutmentLibID();
    }




    public String getSourceFile() {
        return m_Abutment.getSourceFile();
    }



    /**
     * Matches this abutment with another CAbutmentLib both visually and in data model.
     * Id and name are left the same.
     */
    public void match(CAbutmentLib a, CubeOrientation cubeOrientation) {

        // Copies every library field except the ID and name, then re-anchors the axis for the new
        // length.
        AbutmentLib aLib = a.getAbutmentLib();
        m_Abutment.setManufacturer(aLib.getManufacturer());
        m_Abutment.setProductLine(aLib.getProductLine());
        m_Abutment.setModel(aLib.getModel());
        m_Abutment.setAbutmentLength(aLib.getAbutmentLength());
        m_Abutment.setCollarLength(aLib.getCollarLength());
        m_Abutment.setPlatformDiam(aLib.getPlatformDiam());
        m_Abutment.setExtensionAngle(aLib.getExtensionAngle());
        m_Abutment.setExtensionLength(aLib.getExtensionLength());
        m_Abutment.setExtensionHeight(aLib.getExtensionHeight());
        m_Abutment.setColor(a.getColor().getRGB());
        m_Abutment.setAbutmentLibID(aLib.getExternalID());
        m_Abutment.setSourceFile(aLib.getSourceFile());

        m_Abutment.setPivotHeight(aLib.getPivotHeight());
        m_Abutment.setImplantOverlap(aLib.getImplantOverlap());
        m_Abutment.setAbutmentDiam(aLib.getAbutmentDiam());
        m_Abutment.setOcclusalDiam(aLib.getOcclusalDiam());
        m_Abutment.setTiltAngle(aLib.getTiltAngle());
        m_Abutment.setAbutmentType(aLib.getAbutmentType());

        // When the new abutment is shorter, the occlusal end slides toward the apical end by the
        // fraction 1 − new/old. For example, 40 px becoming 30 px moves it a quarter of the way
        // along, and setCtrlPnts then rebuilds the apical end at the new length.
        double oldLen = m_Length;
        m_Length = aLib.getAbutmentLength() / m_PixelSize;
        m_DisplayDiam = aLib.getPlatformDiam() / m_PixelSize;
        m_Color = a.getColor();
        if (oldLen > m_Length) {// new one is shorter, move the start point towards the end
            Point3d newStart = new Point3d();
            newStart.interpolate(m_CtrlPoints.get(0),  m_CtrlPoints.get(1), (1.0 - (m_Length / oldLen)));
            System.out.println("pnt0 "+(m_CtrlPoints.get(0))+" pnt1 "+m_CtrlPoints.get(1)+" new "+newStart+"\noldLen "+oldLen+" m_Len "+m_Length+" ration "+(m_Length / oldLen));
            setCtrlPnts(newStart, m_CtrlPoints.get(1), m_Length, cubeOrientation);
        }
        else if (oldLen < m_Length){ // new one is longer, move the start point away from the end
            // When the new abutment is longer, the occlusal point is placed m_Length pixels from
            // the apical point along the apical→occlusal direction. This step is not multiplied by
            // an axis scale.
            Vector3d dir = new Vector3d(m_CtrlPoints.get(0));
            dir.sub(m_CtrlPoints.get(1));
            dir.normalize();
            dir.scale(m_Length);
            Point3d newStart = new Point3d(m_CtrlPoints.get(1));
            newStart.add(dir);
            setCtrlPnts(newStart, m_CtrlPoints.get(1), m_Length, cubeOrientation);
        }
        else{// lengths are equal, keep the points
            // Even with equal lengths, the axis is rebuilt, which resets the apical point to the
            // exact nominal length in the current direction.
            setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length, cubeOrientation);

        }
        // Resetting the cached shape makes get3DShape load the new source file or build the new
        // shape with the new colour.
        m_Shape3D = null;
        emptyAllCache();
    }


    public void match(Abutment a, CubeOrientation cubeOrientation) {
        // Unlike the library overload, this one also copies the name and marks the abutment as
        // modified, so updateVoxelFile reloads the voxel data.
        m_generatedAbutmentModified = true;
        m_Abutment.setManufacturer(a.getManufacturer());
        m_Abutment.setProductLine(a.getProductLine());
        m_Abutment.setModel(a.getModel());
        m_Abutment.setAbutmentLength(a.getAbutmentLength());
        m_Abutment.setCollarLength(a.getCollarLength());
        m_Abutment.setPlatformDiam(a.getPlatformDiam());
        m_Abutment.setExtensionAngle(a.getExtensionAngle());
        m_Abutment.setExtensionLength(a.getExtensionLength());
        m_Abutment.setExtensionHeight(a.getExtensionHeight());
        m_Abutment.setColor(a.getColor());
        m_Abutment.setAbutmentLibID(a.getAbutmentLibID());
        m_Abutment.setSourceFile(a.getSourceFile());
        m_Abutment.setName(a.getName());

        m_Abutment.setPivotHeight(a.getPivotHeight());
        m_Abutment.setImplantOverlap(a.getImplantOverlap());
        m_Abutment.setAbutmentDiam(a.getAbutmentDiam());
        m_Abutment.setOcclusalDiam(a.getOcclusalDiam());
        m_Abutment.setTiltAngle(a.getTiltAngle());
        m_Abutment.setAbutmentType(a.getAbutmentType());

        double oldLen = m_Length;
        m_Length = a.getAbutmentLength() / m_PixelSize;
        m_DisplayDiam = a.getPlatformDiam() / m_PixelSize;
        m_Color = new Color(a.getColor());
        if (oldLen > m_Length) {// new one is shorter, move the start point towards the end
            Point3d newStart = new Point3d();
            newStart.interpolate(m_CtrlPoints.get(0),  m_CtrlPoints.get(1), (1.0 - (m_Length / oldLen)));
            System.out.println("pnt0 "+(m_CtrlPoints.get(0))+" pnt1 "+m_CtrlPoints.get(1)+" new "+newStart+"\noldLen "+oldLen+" m_Len "+m_Length+" ration "+(m_Length / oldLen));
            setCtrlPnts(newStart, m_CtrlPoints.get(1), m_Length, cubeOrientation);
        }
        else if (oldLen < m_Length){ // new one is longer, move the start point away from the end
            Vector3d dir = new Vector3d(m_CtrlPoints.get(0));
            dir.sub(m_CtrlPoints.get(1));
            dir.normalize();
            dir.scale(m_Length);
            Point3d newStart = new Point3d(m_CtrlPoints.get(1));
            newStart.add(dir);
            setCtrlPnts(newStart, m_CtrlPoints.get(1), m_Length, cubeOrientation);
        }
        else{// lengths are equal, keep the points
            setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length, cubeOrientation);

        }
        m_Shape3D = null;
        emptyAllCache();
    }

    /**
     * Copies the same fields as match(Abutment, ...) but does not re-anchor the occlusal point or
     * mark the abutment as modified. The axis is rebuilt from the current occlusal point toward
     * the current apical point at the new length.
     */
    public void update(Abutment a, CubeOrientation cubeOrientation) {
        m_Abutment.setManufacturer(a.getManufacturer());
        m_Abutment.setProductLine(a.getProductLine());
        m_Abutment.setModel(a.getModel());
        m_Abutment.setAbutmentLength(a.getAbutmentLength());
        m_Abutment.setCollarLength(a.getCollarLength());
        m_Abutment.setPlatformDiam(a.getPlatformDiam());
        m_Abutment.setExtensionAngle(a.getExtensionAngle());
        m_Abutment.setExtensionLength(a.getExtensionLength());
        m_Abutment.setExtensionHeight(a.getExtensionHeight());
        m_Abutment.setColor(a.getColor());
        m_Abutment.setAbutmentLibID(a.getAbutmentLibID());
        m_Abutment.setSourceFile(a.getSourceFile());
        m_Abutment.setName(a.getName());

        m_Abutment.setPivotHeight(a.getPivotHeight());
        m_Abutment.setImplantOverlap(a.getImplantOverlap());
        m_Abutment.setAbutmentDiam(a.getAbutmentDiam());
        m_Abutment.setOcclusalDiam(a.getOcclusalDiam());
        m_Abutment.setTiltAngle(a.getTiltAngle());
        m_Abutment.setAbutmentType(a.getAbutmentType());

        m_Length = a.getAbutmentLength() / m_PixelSize;
        m_DisplayDiam = a.getPlatformDiam() / m_PixelSize;
        m_Color = new Color(a.getColor());

        setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1), m_Length, cubeOrientation);

        m_Shape3D = null;
        emptyAllCache();
    }




    public boolean isRealistic()
    {
        // Any non-null source file counts, whatever its contents.
        if (m_Abutment.getSourceFile() != null)
            return true;
        else
            return false;
    }


    public void showExtension(boolean onOff) {
        m_ShowExtension = onOff;
        update2DCache();
    }

    /**
     * These type queries and flags return fixed answers for an abutment overlay; only isAbutment
     * is true.
     */
    public boolean isIOScan(){
        return false;
    }

    public boolean isSegmentedTooth() {
        return false;
    }
    public boolean isImplant() {
        return false;
    }

    public boolean isAbutment() {
        return true;
    }


    protected boolean isVoxelized()
    {
        return true;
    }



    public boolean isLocked() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }



    public boolean safetyAreaVisible()
    {
        return false;
    }

    public boolean extensionVisible()
    {
        return m_ShowExtension;
    }



    public boolean isGenerated()
    {
        // Both the flag and a voxel source are needed, so setGenerated(true) alone does not make
        // an abutment generated.
        return m_IsGenerated && m_VoxelSource != null;
    }




    public String getModel() {
        return m_Abutment.getModel();
    }

    public String getProductLine() {
        return m_Abutment.getProductLine();
    }


    public String getManufacturer() {
        return m_Abutment.getManufacturer();
    }



    public double getLength() {
        return m_Length;
    }


    public double getlength_mm()
    {
        return m_Abutment.getAbutmentLength();
    }








    /**
     * Converts the pixel length from getRealLength back to mm with the same pixel size.
     */
    public double getRealLength_mm()
    {
        return getRealLength() * m_PixelSize;
    }



    public double getRealLength()	// pixels
    {
        // With loaded voxel data, the height is the voxel source's Y size times 0.975 /
        // m_VoxelizingScale; for example, size 200 and scale 2 give 97.5 px. Without voxel data it
        // falls back to the nominal m_Length.
        if ((isRealistic() || isGenerated()) && m_VoxelData != null)
        {
            double ps = (0.975 / m_VoxelizingScale);
            return m_VoxelSource.getSizeY() * ps;
        }
        else
            return m_Length;
    }



    public double getCollarLength_mm() {
        return m_Abutment.getCollarLength();
    }




    /**
     * Returns the platform diameter in pixels, without the axis scales.
     */
    public double getCylinderDiameter() {
        return m_DisplayDiam;
    }

    public double getDisplayDiameter_mm() {
        return m_DisplayDiam * m_PixelSize;
    }


    public double getCentricViewWidth()
    {
        // getDisplayDiameter_mm divided by the pixel size is m_DisplayDiam again, so a 4 mm
        // platform at 0.25 mm per pixel gives 16 px and a width of 80.
        return 5 * (getDisplayDiameter_mm() / m_PixelSize);
    }

    public double getCentricViewHeight()
    {
        // Twice the real length, so the centric view leaves room on both sides of the axis.
        return 2*getRealLength();
    }




    /** Returns the abutment data object.
     *@return Abutment data.
     */
    public Abutment getAbutment() {
        return m_Abutment;
    }

    /**
     * null unless the abutment was built by the constructor for saved abutments.
     */
    public Abutment getOldAbutment() {
        return m_OldAbutment;
    }


    /**
     * Returns line segments for the panoramic curve projection.
     */
    public Implant2D get2DPanoramicProjection(String plane, int slice, ArrayList<Vec3[]> splinePnts,
            int realisticSplineNoReductionIndex, int reductionCoeff, CubeOrientation cubeOrientation)
    {
        // init points
        Implant2D lines = new Implant2D(m_Color,
                getId(),
                true, m_CanScale, 1);
        // Dimensions are one column per spline point by m_ZSize rows.
        lines.setDataDimensions(splinePnts.size(), m_ZSize, -1);
        // init cylinder parameters
        double cylDiam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
        // The cut lines are computed from the control points expressed without the cube rotation;
        // when no rotation is set, copy(m_CtrlPoints) is passed instead.
        LinkedList<Point3d> unrotated = null;

        if (cubeOrientation.rotationSet())
            unrotated = cubeOrientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
        else
            unrotated = copy(m_CtrlPoints);

        // The cylinder diameter uses the larger of the X and Y scales, so a non-uniform scale
        // never draws it thinner than the larger one allows.
        Vector<Vector<Point2d>> cylinder = get2DSplineCylinderCutLines(splinePnts,
                reductionCoeff,
                unrotated.get(0),
                unrotated.get(1),
                cylDiam, cubeOrientation);

        for (Vector<Point2d> circle : cylinder)
            lines.addPoints(circle);


        // The helper returns the lines object to use from here on, so the result replaces lines.
        boolean someAreaMissing = isRealistic() || isGenerated();

        // if geometric shape is missing partially or totally
        if (someAreaMissing)
        {
            // get part of the realistic shape for the parts that are missing
            lines = get2DPanoramicRealisticProjection(splinePnts,
                    realisticSplineNoReductionIndex,
                    lines, cubeOrientation, 1);
            lines.setPanoramaThickness(reductionCoeff);
        }

        // The stick is hidden on every return from this projection.
        lines.hideStick();
        return lines;
    }



    /**
     * Returns line segments for the cross-sectional plane projection.
     */
    public Implant2D get2DCrossSecProjection(String plane, int slice, Vec3[] sidePnts, Vec3[] crossSecPnts,
            int realisticSplineNoReductionIndex, int reductionCoeff, CubeOrientation cubeOrientation)
    {
        // Arrays are read by position: sidePnts holds the interval then the line origin;
        // crossSecPnts holds the intersection and then the X and Y vectors of the section plane.
        Vec3 interval = sidePnts[0];
        Vec3 lineOrigin = sidePnts[1];
        Vec3 intersection = crossSecPnts[0];
        Vec3 vectorX = crossSecPnts[1];
        Vec3 vectorY = crossSecPnts[2];
        Integer parSlice = new Integer(slice);

        // init points
        Implant2D lines = new Implant2D(m_Color, getId(),
                true, m_CanScale, 1);
        // Dimensions are reductionCoeff columns by m_ZSize rows.
        lines.setDataDimensions(reductionCoeff, m_ZSize, -1);
        // init cylinder parameters
        double cylDiam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);

        LinkedList<Point3d> unrotated = null;

        if (cubeOrientation.rotationSet())
            unrotated = cubeOrientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
        else
            unrotated = copy(m_CtrlPoints);

        Vector<Vector<Point2d>> cylinder = get2DCrossSecCylinderCutLines(interval, lineOrigin,
                reductionCoeff,
                unrotated.get(0),
                unrotated.get(1),
                cylDiam, true);

        for (Vector<Point2d> circle : cylinder)
            lines.addPoints(circle);

        // As in the panoramic case, a realistic outline is added only when there is a source file
        // or generated voxel data, and the returned object replaces lines.
        boolean someAreaMissing = isRealistic() || isGenerated();

        // if geometric shape is missing partially or totally
        if (someAreaMissing)
        {
            // get part of the realistic shape for the parts that are missing
            lines = get2DCrossSecRealisticProjection(intersection, vectorX, vectorY,
                    realisticSplineNoReductionIndex, reductionCoeff, lines, cubeOrientation, 1);
        }
        lines.hideStick();




        return lines;
    }



    /**
     * Builds the matrix that places the overlay model in world space. Applied to a model point,
     * the steps run in this order: scale, spin about the model axis by m_AxisRotation, a quarter
     * turn about X, alignment of +Z with the apical→occlusal direction, and translation to the
     * apical point.
     */
    protected Matrix4d getOverlayInWorldTransformMatrix(int dataSizeZ, boolean unRotatedPnts, CubeOrientation cubeOrientation)
    {

        Point3d pnt1;
        Point3d pnt2;

        Point3d pointO = null; // top of the overlay
        Point3d pointN = null; // along the symmetry axis of the overlay

        if (unRotatedPnts)
        {
            LinkedList<Point3d> unrotated = null;

            if (cubeOrientation.rotationSet())
                unrotated = cubeOrientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
            else
                unrotated = copy(m_CtrlPoints);

            pnt1 = unrotated.get(0);
            pnt2 = unrotated.get(1);
        }
        else
        {
            // New point objects are made here so that the z flip below does not change the control
            // points.
            pnt1 = new Point3d(m_CtrlPoints.get(0));
            pnt2 = new Point3d(m_CtrlPoints.get(1));
        }

        // The Z axis is flipped within the data; with dataSizeZ 300, z 10 becomes 289.
        pnt1.z = dataSizeZ - pnt1.z - 1;
        pnt2.z = dataSizeZ - pnt2.z - 1;

        pointO = pnt1;
        pointN = pnt2;

        Vector3f rotAxis = new Vector3f(0,0,1);

        // Translate to the end point of the overlay
        Transform3D move = new Transform3D();
        move.setTranslation(new Vector3f((float)pointN.x, (float)pointN.y, (float)pointN.z));

        Vector3f revArrow = new Vector3f((float)(pointO.x-pointN.x), (float)(pointO.y-pointN.y), (float)(pointO.z-pointN.z));

        float angle = revArrow.angle(rotAxis);
        Vector3f crossProd = new Vector3f();
        crossProd.cross(rotAxis,revArrow);

        // When the axis is parallel to Z the cross product vanishes, so the rotation axis falls
        // back to roughly (−1,0,0). The result is no turn for angle 0 and a half turn about X for
        // angle π.
        if (crossProd.length() < 0.000001f){// meaning that vectors are on same line: parallel or 180 degrees apart
            crossProd.x = -1.0f;
        }

        rotAxis = crossProd;

        move.setRotation(new AxisAngle4f(rotAxis.x,rotAxis.y,rotAxis.z,angle));

        Matrix4d moveMat = new Matrix4d();
        move.get(moveMat);

        Matrix4d tottiTransl = new Matrix4d();

        // After the quarter turn about X, the model's Y axis carries the length, which is why the
        // spin uses rotY and why the Y and Z scales are swapped on the diagonal below.
        tottiTransl.rotX(Math.PI/2);

        moveMat.mul(moveMat, tottiTransl);

        Matrix4d axisRot = new Matrix4d();
        axisRot.rotY(m_AxisRotation);
        moveMat.mul(moveMat, axisRot);

        double scaleXtotti = m_AxisScales[0];
        double scaleZtotti = m_AxisScales[2];
        double scaleYtotti = m_AxisScales[1];

        Matrix4d scaleXYZ = new Matrix4d();
        scaleXYZ.m00 = scaleXtotti;
        scaleXYZ.m11 = scaleZtotti;
        scaleXYZ.m22 = scaleYtotti;
        scaleXYZ.m33 = 1.0;

        moveMat.mul(moveMat,scaleXYZ);

        return moveMat;
    }




    /**
     * A generated abutment reloads its voxel data when none is loaded or it was modified; any
     * other abutment goes through the superclass.
     */
    public void updateVoxelFile()
    {
        if (isGenerated())
        {
            if (m_VoxelData == null || m_generatedAbutmentModified)
            {
                if (m_VoxelSource != null)
                {
                    m_VoxelData = m_VoxelSource.load3DData(null);
                    // Voxelizing scale = pixel size × (1 / voxeling scale) × voxelizing
                    // resolution; for example 0.25 × (1 / 0.5) × 2 = 1.0.
                    double vs = m_PixelSize*(1.0 / m_VoxelSource.getVoxelingScale())*m_VoxelSource.getVoxelizingRes();
                    m_VoxelizingScale = (float)vs;
                }
                else
                    m_generatedAbutmentModified = false;
            }
        }
        else
            super.updateVoxelFile();
    }

    /**
     * Returns a shape only for a generated abutment without a source file, and requires
     * m_VoxelSource to be an AbutmentData because of the cast. In every other case it returns
     * null.
     */
    public Shape3D getAbutmentShape()
    {
        Shape3D teethShape = null;
        if (isGenerated())
        {
            if (!isRealistic() && m_VoxelSource != null)
            {
                teethShape = ((AbutmentData)m_VoxelSource).getAbutmentShape3d();
            }
        }
        return teethShape;
    }


    public boolean canHaveExtension()
    {
        return false;
    }

    public boolean canHaveSafetyArea() {
        return false;
    }

    public boolean collideWithImplant(ImplantModel implModel)
    {
        return false;
    }

    public boolean collideWithNerve(SplineModel spline)
    {
        return false;
    }


    /**
     * Shows the platform diameter and then the collar length, both in mm as stored in the record
     * and formatted with m_ValueFormat.
     */
    public String getDimensionsString()
    {
        return m_ValueFormat.format(m_Abutment.getPlatformDiam())+" x "+m_ValueFormat.format(m_Abutment.getCollarLength());
    }



    /**
     * Sets only the flag; isGenerated still needs a voxel source.
     */
    public void setGenerated(boolean generate)
    {
        m_IsGenerated = generate;
    }

    public Implant2D get2DPlaneProjection(String plane, CubeOrientation cubeOrientation, int slice)
    {

        String planeID = String.valueOf(slice);

        // Each end is unrotated with the matrix of the given plane, so the cut lines match that
        // plane's slice.
        Point3d p1 = cubeOrientation.getRotationMatrix(plane).unrotatePnt(m_CtrlPoints.get(0));
        Point3d p2 = cubeOrientation.getRotationMatrix(plane).unrotatePnt(m_CtrlPoints.get(1));

        double cylDiam = m_DisplayDiam*Math.max(m_AxisScales[0], m_AxisScales[1]);
        Implant2D lines = new Implant2D(m_Color, getId(), true, m_CanScale, 1);
        // Dimensions are m_XSize by m_YSize for an orthogonal plane.
        lines.setDataDimensions(m_XSize, m_YSize, -1);

        Vector<Vector<Point2d>> cylinder = get2DPlaneCylinderCutLines(cubeOrientation, plane, slice, p1, p2, cylDiam);

        for (Vector<Point2d> circle : cylinder)
            lines.addPoints(circle);

        // direction vectors
        int arrowThickness = 1;

        calculateDirectionVec(p2, p1);

        calculateDirectionVec(p1, p2);
        // The realistic outline is added only if the cut lines do not already carry one, and the
        // helper's return value replaces lines.
        if ((isRealistic() || isGenerated()) && !lines.hasRealisticShape())
        {
            lines = get2DPlaneRealisticProjection(cubeOrientation, plane, slice, lines, 1);
            arrowThickness = 1;
        }
        return lines;
    }



}
