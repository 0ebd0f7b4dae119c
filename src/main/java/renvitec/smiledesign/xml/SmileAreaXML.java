/*
 * Mirrors a SmileArea's state for XML: display flags, transparency, stroke, scale, caliber,
 * location, offset, control point, fill and outline colors as hex text, and four point lists. set
 * copies everything out of a live SmileArea, and getSmileArea builds a new SmileArea from the
 * stored values. Colors pass through ToolsXML and points through PointXML in both directions.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.interfaces.IControl;

@Root(name = "SmileArea", strict = false)
public class SmileAreaXML 
{
    @Element(required = false, name = "ControlPoint")
    public PointXML controlPoint;

    @ElementList(required = false, name = "Points")
    public ArrayList<PointXML> points;

    @ElementList(required = false, name = "ScreenPoints")
    public ArrayList<PointXML> screenPoints;

    @ElementList(required = false, name = "SplinePoints")
    public ArrayList<PointXML> splinePoints;

    @ElementList(required = false, name = "Spline")
    public ArrayList<PointXML> spline;

    @Element(required = false, name = "Location")
    public PointXML location;

    @Element(required = false, name = "Offset")
    public PointXML offset;

    @Element(required = false, name = "Transparency")
    public int transparency;

    @Element(required = false, name = "Color")
    public String color;

    @Element(required = false, name = "OutlineColor")
    public String outlineColor;

    @Element(required = false, name = "Stroke")
    public float stroke;

    @Element(required = false, name = "ShowBox")
    public boolean showBox;

    @Element(required = false, name = "ShowBoxBoxSize")
    public boolean showBoxSize;

    @Element(required = false, name = "Scale")
    public double scale;
	
    @Element(required = false, name = "Caliber")
    public double caliber;
	
	public SmileAreaXML()
	{
	    // The four lists start empty so set can append to them and getSmileArea can loop over them
	    // without null checks.
	    this.points = new ArrayList<PointXML>();			
	    this.screenPoints = new ArrayList<PointXML>();			
	    this.splinePoints = new ArrayList<PointXML>();			
	    this.spline = new ArrayList<PointXML>();
		
	}

    public SmileAreaXML(final SmileArea s)
    {
        this();
    	// A null argument yields an instance with empty lists and default field values.
    	if( s != null) 	
    	{
    		set(s);
    	}        
    }

    /**
     * Reads the fields and getters of s directly, so s must not be null. Point lists are appended
     * to, not cleared, so each instance should be filled only once.
     */
    public void set(final SmileArea s)
    {
        this.showBox = s.m_bShowBox;
        this.showBoxSize = s.m_bShowBoxSize;
        this.caliber = s.getCaliber();
        this.transparency = s.m_Transparency;
        this.stroke = s.m_Stroke;
        this.caliber = s.getCaliber();
        this.scale = s.getScale();

        this.location = new PointXML( s.getLocation());
        this.controlPoint = new PointXML(s.ControlPoint);
        // The offset is stored as one point whose x and y are the separate horizontal and vertical
        // offsets.
        this.offset = new PointXML( s.getOffsetX(), s.getOffsetY());

        this.controlPoint = new PointXML(s.ControlPoint);

        // A null color is stored as null, which getSmileArea later skips.
        this.color = ToolsXML.colorToString(s.m_Color);
        this.outlineColor = ToolsXML.colorToString(s.m_OutlineColor);

        // Each list keeps the source array order, which is the order getSmileArea restores.
        for( Point2D p: s.Points)
        {
            this.points.add( new PointXML(p));
        }

        for( Point2D p: s.m_ScreenPoints)
        {
            this.screenPoints.add( new PointXML(p));
        }

        for( Point2D p: s.m_SplinePoints)
        {
            this.splinePoints.add( new PointXML(p));
        }

        for( Point2D p: s.m_Spline)
        {
            this.spline.add( new PointXML(p));
        }
    }
    
	/**
	 * Needs controlPoint, offset and location to be present, or it throws; a missing color keeps the
	 * default.
	 */
	public IControl getSmileArea()
    {
        final SmileArea s = new SmileArea();

        s.m_bShowBox = this.showBox;
        s.m_bShowBoxSize = this.showBoxSize;
        s.ControlPoint = this.controlPoint.get();
        s.setOffsetX( this.offset.x );
        s.setOffsetY( this.offset.y );

        if (this.color != null)
            s.m_Color = ToolsXML.stringToColor(this.color); 
        if (this.outlineColor != null)
            s.m_OutlineColor = ToolsXML.stringToColor(this.outlineColor);
        
        s.setCaliber(this.caliber);
        // Transparency, caliber and scale go through setters, while the flags, stroke and point
        // arrays are written to fields directly.
        s.setTransparency(this.transparency);
        
        {
            // Each block turns one stored list into an array of new Point2D objects in stored
            // order; an empty list yields a zero-length array, never null.
            final ArrayList<Point2D> o = new ArrayList<Point2D>();
            for( PointXML p: this.points)
            {
                o.add(p.get());
            }                    
            s.Points = o.toArray(new Point2D[o.size()]);            
        } 
        
        { 
            final ArrayList<Point2D> o = new ArrayList<Point2D>();
            for( PointXML p: this.screenPoints)
            {
                o.add(p.get());
            }                    
            s.m_ScreenPoints = o.toArray(new Point2D[o.size()]);
        }
        
        {
            final ArrayList<Point2D> o = new ArrayList<Point2D>();
            for( PointXML p: this.splinePoints)
            {
                o.add(p.get());
            }                    
            s.m_SplinePoints = o.toArray(new Point2D[o.size()]);
        }
        
        {
            final ArrayList<Point2D> o = new ArrayList<Point2D>();
            for( PointXML p: this.spline)
            {
                o.add(p.get());
            }                    
            s.m_Spline = o.toArray(new Point2D[o.size()]);
        }

        
        s.setScale(this.scale);
        s.setLocation(this.location.get()); 
        s.m_Stroke = this.stroke;
        return s;
    }

}
