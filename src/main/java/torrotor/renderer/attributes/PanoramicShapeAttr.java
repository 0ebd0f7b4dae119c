package torrotor.renderer.attributes;

import java.awt.Color;
import java.util.ArrayList;

import torrotor.ui.Vec3;

/**
 * The values of the panoramic curve surface in the 3D view: the spline sections (each an array
 * of points), the data range min..max along the height, the data dimension the coordinates are
 * divided by, and, for the autofocus surface, a 3D grid of sections and the cube size.
 */
public class PanoramicShapeAttr extends Attr {

    private Color m_Color;
    private ArrayList<Vec3[]> m_SplinePoints;
    private ArrayList<ArrayList<Vec3[]>> m_Plane3D = new ArrayList<ArrayList<Vec3[]>>();
    private int m_Min;
    private int m_Max;
    private double m_DataDim;
    private int m_SizeX;
    private int m_SizeY;
    private int m_SizeZ;
    private double m_PixelSize;

    /**
     * Constructs the attribute with its colour, spline sections, data range and data dimension.
     */
    public PanoramicShapeAttr(String _name, Color _color, ArrayList<Vec3[]> _splinePoints, int _min, int _max, double _dataDim) {
        super(_name);
        m_Color = _color;
        set(_splinePoints, _min, _max, _dataDim);
    }

    /**
     * Sets the spline sections, the data range and the data dimension.
     */
    public void set(ArrayList<Vec3[]> _splinePoints, int _min, int _max, double _dataDim) {
        m_SplinePoints = _splinePoints;
        m_Min = _min;
        m_Max = _max;
        m_DataDim = _dataDim;
    }

    /**
     * Sets the 3D grid of sections of the autofocus surface, the data range and the data dimension.
     */
    public void setPlane3D(ArrayList<ArrayList<Vec3[]>> _plane3D, int _min, int _max, double _dataDim) {
        m_Plane3D = _plane3D;
        m_Min = _min;
        m_Max = _max;
        m_DataDim = _dataDim;
    }

    /**
     * Sets the cube size in voxels and its pixel size in millimetres.
     */
    public void setDimentions(int _sizeX, int _sizeY, int _sizeZ, double _pixelSize) {
        m_SizeX = _sizeX;
        m_SizeY = _sizeY;
        m_SizeZ = _sizeZ;
        m_PixelSize = _pixelSize;
    }

    public Color getColor() {
        return m_Color;
    }

    public ArrayList<Vec3[]> getSplinePoints() {
        return m_SplinePoints;
    }

    public ArrayList<ArrayList<Vec3[]>> getPlane3D() {
        return m_Plane3D;
    }

    public int getMin() {
        return m_Min;
    }

    public int getMax() {
        return m_Max;
    }

    public double getDataDimension() {
        return m_DataDim;
    }

    public int getSizeX() {
        return m_SizeX;
    }

    public int getSizeY() {
        return m_SizeY;
    }

    public int getSizeZ() {
        return m_SizeZ;
    }

    public double getPixelSize() {
        return m_PixelSize;
    }
}
