/*
 * Holds one tooth's shape for XML: id, position, control point, location, offset, scale, caliber,
 * center, visibility and outline points. set copies them from a Tooth, and get builds a new Tooth
 * from them.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.Tooth;

@Root(name = "ToothShape", strict = false)
public class ToothShapeXML 
{
    // Tooth id
    @Element(required = false, name = "Id")
    public String id;

    @Element(required = false, name = "Position")
    public int position;
	
	
    // location of the control point
    @Element(required = false, name = "ControlPoint")
    public PointXML controlPoint;

    // position on screen
    @Element(required = false, name = "Location")
    public PointXML location;

    // offset
    @Element(required = false, name = "Offset")
    public PointXML offset;
	
    @Element(required = false, name = "Scale")
    public double scale;
    
    @Element(required = false, name = "Caliber")
    public double caliber;

    @Element(required = false, name = "CenterX")
    public double centerX;


    @Element(required = false, name = "CenterY")
    public double centerY;
    
    @Element(required = false, name = "Visible")
    public boolean visible;
        
    // points
    @ElementList(required = false, name = "Points")
    public ArrayList<PointXML> points;

	
    public ToothShapeXML()
    {
        // Position -1 and visible true are the defaults kept when set is not called or a loaded
        // document lacks those elements.
        this.position = -1;
        this.visible  = true;
    	
        this.points = new ArrayList<PointXML>();		
    }
    
    public ToothShapeXML( final Tooth t)
    {
        this();
        set(t);
    }

    
    public void set(final Tooth t)
    {
    	
    	// The first two values returned by calcCenters are taken as the center; get never reads
    	// them back.
    	final double[] c =	t.calcCenters( t.Points );
    	
    	centerX = c[0];
    	centerY = c[1];
    	
        // The tooth id must not be null, or the String copy throws NullPointerException.
        this.id = new String( t.getId() );
        this.position = t.getPosition();
        this.location = new PointXML( t.getLocation());
        this.controlPoint = new PointXML( t.ControlPoint );
        this.scale = t.getScale();

        this.offset = new PointXML( t.getOffsetX(), t.getOffsetY());
        this.caliber = t.getCaliber();
        this.visible = t.isVisible();        
        
        // Points are appended, so set should run only once per instance.
        for( Point2D p: t.Points)
        {
            this.points.add( new PointXML(p));
        }
    
    }

    public Tooth get()
    {
    	Tooth t = new Tooth(null);
    	
    	t.setId(this.id);
    	// Position is written straight to the field, not through a setter.
    	t.m_Position = this.position; 
    	t.setScale(this.scale);
    	// Location, offset and control point must be present; a missing one throws
    	// NullPointerException.
    	t.setLocation( this.location.get());
    	t.setOffsetX( this.offset.x );
        t.setOffsetY( this.offset.y );
    	t.ControlPoint = this.controlPoint.get();
    	t.setCaliber( this.caliber );
    	t.setVisible( this.visible);
    	
    	// Points are copied into an array in stored order; an empty list gives a zero-length
    	// array.
    	final Point2D[] pts = new Point2D[ this.points.size()];
    	for( int i = 0; i<pts.length; i++)
    	{
    		pts[i] = this.points.get(i).get();
    	}
    	t.setPoints(pts);
    	
    	return t;    	
    }
    

}
