package torrotor.renderer.attributes;

import java.awt.Color;

import torrotor.ui.Vec3;

/**
 * The values of a planar slice shape in the 3D view: the corner and the height and width edge
 * vectors in normalised cube coordinates, its colour, and the cube's pixel size and dimension
 * (set by {@link #setCubeValues}) used to scale it back to millimetres.
 */
public class PlanarShapeAttr extends Attr {

    private Color m_Color;
    private Vec3 m_Corner;
    private Vec3 m_UnitHeight;
    private Vec3 m_UnitWidth;
    private double m_PixelSize;
    private double m_DataDim;

    /**
     * Constructs the attribute with its colour, corner, height edge and width edge.
     */
    public PlanarShapeAttr(String _name, Color _color, Vec3 _corner, Vec3 _unitHeight, Vec3 _unitWidth) {
        super(_name);
        m_Color = _color;
        set(_corner, _unitHeight, _unitWidth);
    }

    /**
     * Sets the corner, the height edge and the width edge.
     */
    public void set(Vec3 _corner, Vec3 _unitHeight, Vec3 _unitWidth) {
        m_Corner = _corner;
        m_UnitHeight = _unitHeight;
        m_UnitWidth = _unitWidth;
    }

    /**
     * Sets the pixel size (mm) and the data dimension of the cube the plane lies in.
     */
    public void setCubeValues(double _pixelSize, double _dataDim) {
        m_PixelSize = _pixelSize;
        m_DataDim = _dataDim;
    }

    public Color getColor() {
        return m_Color;
    }

    public Vec3 getCorner() {
        return m_Corner;
    }

    public Vec3 getUnitHeight() {
        return m_UnitHeight;
    }

    public Vec3 getUnitWidth() {
        return m_UnitWidth;
    }

    public double getPixelSize() {
        return m_PixelSize;
    }

    public double getDataDim() {
        return m_DataDim;
    }
}
