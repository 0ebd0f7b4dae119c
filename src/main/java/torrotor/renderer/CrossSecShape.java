package torrotor.renderer;

import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryUpdater;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;

import torrotor.renderer.attributes.CrossSecShapeAttr;
import torrotor.ui.Vec3;

/**
 * A translucent cross-section plane in the 3D view. The section gives the origin on the
 * panoramic curve, the unit width direction and the unit height direction; the plane is centred
 * on the origin across the width and runs from min to max along the height, all divided by the
 * data dimension like the panoramic surface. Coordinates and colours are held by reference.
 */
class CrossSecShape
{
    /** Two triangles for each side of the quad. */
    private static final int COORD_CNT = 4 * 3;

    /**
     * Both arrays hold three floats per vertex and are shared with the geometry by reference: the
     * colours are filled once, and the coordinates are rewritten in place.
     */
    private float[] m_Colors = new float[COORD_CNT * 3];
    private float[] m_Coords = new float[COORD_CNT * 3];
    private Shape3D m_Plane;

    private Vec3[] m_Section;
    private double m_Width;
    private int m_Min;
    private int m_Max;
    private double m_DataDim;

    public CrossSecShape(CrossSecShapeAttr attr)
    {
        Appearance app = new Appearance();
        TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f);
        app.setTransparencyAttributes(ta);
        PolygonAttributes pa = new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        app.setPolygonAttributes(pa);

        copyValues(attr);
        // Only the RGB components are used; the alpha is dropped, and the translucency comes from
        // the 0.5 blending.
        float[] c = attr.getColor().getComponents(new float[4]);
        for (int i = 0; i < m_Colors.length; i += 3)
        {
            m_Colors[i] = c[0];
            m_Colors[i + 1] = c[1];
            m_Colors[i + 2] = c[2];
        }

        updateCoordinates();
        TriangleArray triangles = new TriangleArray(COORD_CNT, GeometryArray.COORDINATES
                | GeometryArray.COLOR_3 | GeometryArray.BY_REFERENCE);
        triangles.setCoordRefFloat(m_Coords);
        triangles.setColorRefFloat(m_Colors);
        // Writing by-reference data on a live shape needs this capability.
        triangles.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
        triangles.setCapability(GeometryArray.ALLOW_REF_DATA_READ);

        m_Plane = new Shape3D(triangles, app);
        m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
        m_Plane.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        // The plane does not take part in picking.
        m_Plane.setPickable(false);
    }

    public Shape3D getShape()
    {
        return m_Plane;
    }

    /**
     * Returns true when attr holds another section, width, range or data dimension than the
     * plane shows.
     */
    public boolean changed(CrossSecShapeAttr attr)
    {
        if (attr == null)
            return true;
        // Width and data dimension are compared exactly, so any change, however small, counts.
        return !Arrays.deepEquals(m_Section, attr.getSection()) || m_Width != attr.getWidth()
                || m_Min != attr.getMin() || m_Max != attr.getMax() || m_DataDim != attr.getDataDimension();
    }

    /**
     * Takes the values of attr and moves the plane.
     */
    public void setValues(CrossSecShapeAttr attr)
    {
        // The values are copied before the update; copyValues holds new Vec3 objects, not the
        // attr's own.
        copyValues(attr);
        ((GeometryArray) m_Plane.getGeometry()).updateData(new GeometryUpdater() {
            public void updateData(Geometry geometry)
            {
                updateCoordinates();
            }
        });
    }

    private void copyValues(CrossSecShapeAttr attr)
    {
        Vec3[] s = attr.getSection();
        if (s == null)
        {
            m_Section = null;
        }
        else
        {
            m_Section = new Vec3[s.length];
            for (int i = 0; i < s.length; i++)
                m_Section[i] = s[i] == null ? null : new Vec3(s[i]);
        }
        m_Width = attr.getWidth();
        m_Min = attr.getMin();
        m_Max = attr.getMax();
        m_DataDim = attr.getDataDimension();
    }

    /**
     * Without a section or data dimension every vertex lies at the origin.
     */
    private void updateCoordinates()
    {
        // With fewer than three section vectors, or a zero data dimension, the quad collapses to
        // the origin and shows nothing.
        if (m_Section == null || m_Section.length < 3 || m_DataDim == 0)
        {
            Arrays.fill(m_Coords, 0f);
            return;
        }
        double f = 1 / m_DataDim;
        // Half the width on each side centres the plane on the origin, e.g. a width of 40 spans
        // -20 to +20.
        Vec3 w = new Vec3(m_Section[1]).normalize().scale(m_Width / 2);
        Vec3 h = new Vec3(m_Section[2]).normalize();
        Vec3 o = m_Section[0];
        Vec3 bl = o.sub(w).add(h.scale(m_Min)).scale(f);
        Vec3 br = o.add(w).add(h.scale(m_Min)).scale(f);
        Vec3 tr = o.add(w).add(h.scale(m_Max)).scale(f);
        Vec3 tl = o.sub(w).add(h.scale(m_Max)).scale(f);
        // Each half of the quad is listed in both windings: bl br tr and bl tr tl, then the same
        // two reversed.
        Vec3[] v = {bl, br, tr, bl, tr, tl, bl, tr, br, bl, tl, tr};
        for (int i = 0; i < v.length; i++)
        {
            m_Coords[i * 3] = (float) v[i].x;
            m_Coords[i * 3 + 1] = (float) v[i].y;
            m_Coords[i * 3 + 2] = (float) v[i].z;
        }
    }
}
