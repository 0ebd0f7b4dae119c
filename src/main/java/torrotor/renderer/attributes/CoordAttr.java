package torrotor.renderer.attributes;

import javax.vecmath.Point3d;

/**
 * A 3D coordinate rendering attribute (the view point).
 */
public class CoordAttr extends Attr {

    private Point3d m_Value;

    /**
     * Constructs the attribute with its initial point.
     */
    public CoordAttr(String _name, Point3d _value) {
        super(_name);
        m_Value = new Point3d(_value);
    }

    /**
     * Returns the point.
     */
    public Point3d getValue() {
        return m_Value;
    }

    /**
     * Sets the point.
     */
    public void set(Point3d _value) {
        m_Value.set(_value);
    }
}
