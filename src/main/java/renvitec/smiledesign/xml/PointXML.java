/*
 * Stores one 2D point as two optional doubles for XML, converting to and from
 * java.awt.geom.Point2D.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PointXML", strict = false)
public class PointXML
{

    @Element(required = false, name = "X")
    public double x;

    @Element(required = false, name = "Y")
    public double y;

    public PointXML()
    {
        this.x = 0.0d;
        this.y = 0.0d;        
    }
    
    public PointXML( final Point2D p)
    {
        this.x = p.getX();
        this.y = p.getY();        
    }

    public PointXML( final double x, final double y)
    {
        this.x = x;
        this.y = y;        
    }
       
    public Point2D get()
    {
        // Builds a new Point2D.Double on each call, so changing the result leaves x and y here
        // unchanged.
        return new Point2D.Double(this.x, this.y);
    }
	
}
