package torrotor.renderer.attributes;

import java.awt.Color;

import torrotor.ui.Vec3;

/**
 * The values of a cross-section plane in the 3D view: the section (origin, unit width direction,
 * unit height direction and, after conversion to unit vectors, the normal), the plane width,
 * the data range min..max along the height and the data dimension the coordinates are divided by.
 */
public class CrossSecShapeAttr extends Attr {

    private Color m_Color;
    private Vec3[] m_Section;
    private double m_Width;
    private int m_Min;
    private int m_Max;
    private double m_DataDim;

    /**
     * Constructs the attribute with its colour, section, width, data range and data dimension.
     */
    public CrossSecShapeAttr(String _name, Color _color, Vec3[] _section, double _width, int _min, int _max, double _dataDim) {
        super(_name);
        m_Color = _color;
        set(_section, _width, _min, _max, _dataDim);
    }

    /**
     * Sets the section, the width, the data range and the data dimension.
     */
    public void set(Vec3[] _section, double _width, int _min, int _max, double _dataDim) {
        m_Section = _section;
        m_Width = _width;
        m_Min = _min;
        m_Max = _max;
        m_DataDim = _dataDim;
    }

    public Color getColor() {
        return m_Color;
    }

    public Vec3[] getSection() {
        return m_Section;
    }

    public double getWidth() {
        return m_Width;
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
}
