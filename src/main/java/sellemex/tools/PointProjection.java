/*
 * Holds a projected marker point: its position, an index, a visibility flag, a plane distance, and
 * an outline shape with stroke that each set call rebuilds. Callers place it with set, may move it
 * with transform, which carries the outline along and takes the position back from its bounds, and
 * hit-test it with contains.
 */
package sellemex.tools;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

import javax.vecmath.Point2d;

public class PointProjection
{
    public static int RECTANGLE = 1;
    public static int CIRCLE = 2;

    public double m_X = 0.0;
    public double m_Y = 0.0;
    public double m_Z = 0.0;

    protected double m_PlaneDist = 0.0;
    protected int m_Index = 0;
    protected int m_Size = 1;
    protected int m_GrabSize;
    protected boolean m_Visible = false;
    protected int m_Type;

    protected Area m_Shape = new Area();
    protected AffineTransform m_TranslationTransform = new AffineTransform();
    protected BasicStroke m_Stroke;

    public PointProjection(int index, int size, int type, int grabSize)
    {
        m_Index = index;
        m_Size = size;

        m_GrabSize = grabSize;
        m_Type = type;
    }


    public void set(double x, double y)
    {
        m_X = x;
        m_Y = y;

        // Only CIRCLE gives a circle with a solid 2-unit stroke; any other type gives a square
        // with a 1.5-unit stroke dashed 2 on, 2 off. m_Size/2 is integer division, so size 5 spans
        // x-2 to x+3.
        RectangularShape shape = null;
        if (m_Type == CIRCLE)
        {
            shape = new Ellipse2D.Double(x-m_Size/2, y-m_Size/2,m_Size,m_Size);
            m_Stroke = new BasicStroke(2.0f);
        }
        else
        {
            shape = new Rectangle2D.Double(x-m_Size/2, y-m_Size/2,m_Size,m_Size);
            m_Stroke = new BasicStroke(1.5f,BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{2.0f}, 0.0f);

        }
        m_Shape = new Area(shape);
    }

    public void set(double x, double y, double z)
    {
        m_X = x;
        m_Y = y;
        // Z is only stored; the outline and distance use X and Y alone.
        m_Z = z;

        RectangularShape shape = null;
        if (m_Type == CIRCLE)
        {
            shape = new Ellipse2D.Double(x-m_Size/2, y-m_Size/2,m_Size,m_Size);
            m_Stroke = new BasicStroke(2.0f);
        }
        else
        {
            shape = new Rectangle2D.Double(x-m_Size/2, y-m_Size/2,m_Size,m_Size);
            m_Stroke = new BasicStroke(1.5f,BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{2.0f}, 0.0f);

        }
        m_Shape = new Area(shape);

    }

    public Point2d getPositionPnt()
    {
        return new Point2d(m_X,m_Y);
    }

    public void setDistance(double distance)
    {
        m_PlaneDist = distance;
    }

    public void setVisible(boolean vis)
    {
        m_Visible = vis;
    }

    public boolean isVisible()
    {
        return m_Visible;
    }

    public double getPlaneDistance()
    {
        return m_PlaneDist;
    }

    public int getIndex()
    {
        return m_Index;
    }

    public Shape getShape(double x, double y)
    {
        // Always a square of m_Size at the given point, whatever m_Type is, and the stored shape
        // is left untouched.
        return new Rectangle2D.Double(x-m_Size/2, y-m_Size/2,m_Size,m_Size);

    }
    public Shape getShape()
    {
        return m_Shape;
    }

    public boolean contains(Point pnt, double scale, int top)
    {
        // Maps the point to screen pixels, subtracting top from Y before scaling and rounding by
        // adding 0.5. Example: m_X 10, m_Y 30, top 10, scale 2 gives (20, 40); with m_Size 4, a
        // click closer than 5 pixels hits.
        Point comp = new Point((int)(m_X*scale+0.5),(int)((m_Y-top)*scale+0.5));
        if (comp.distance(pnt) < m_Size+1) {return true;}
        return false;
    }

    public void transform(AffineTransform trans)
    {
        // The position follows the transformed outline as the centre of its bounding box, so
        // repeated transforms build on the current shape.
        m_Shape = m_Shape.createTransformedArea(trans);
        Rectangle2D rect = m_Shape.getBounds2D();
        m_X = rect.getCenterX();
        m_Y = rect.getCenterY();

        if (m_Y == Double.NaN)
        {

        }
    }


    public double distance(PointProjection pnt)
    {
        double dx = m_X - pnt.m_X;
        double dy = m_Y - pnt.m_Y;
        // Planar distance; m_Z is ignored.
        return Math.sqrt(dx*dx+dy*dy);
    }


}
