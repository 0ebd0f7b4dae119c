/*
 * Mirrors the state of a Tooth in public fields that the Simple XML framework can write and read.
 * The set method copies a Tooth into these fields: numbers are copied as they are, points are
 * wrapped in PointXML, colors become strings through ToolsXML, and the four point collections
 * become lists. The get method does the reverse and builds a new Tooth. It calls updatePoints only
 * after every field and point array has been restored.
 */
package renvitec.smiledesign.xml;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.Tooth;

/**
 * With strict = false, XML elements that have no matching field are skipped rather than making the
 * read fail. Every element is optional, so a missing one leaves its field at the value it starts
 * with: position -1, visible true, empty lists, zero or false for other primitives, and null for
 * the objects.
 */
@Root( name = "Tooth", strict = false)
public class ToothXML {

	@Element( required = false, name = "Id" )
	public String id;
	
	@Element( required = false, name = "Position" )
	public int position = -1;
	
	/**
	 * The get method calls get() on center, location, controlPoint and offset without a null
	 * check, so a document read from XML must contain all four before a Tooth is rebuilt from it.
	 */
	@Element( required = false, name = "Center" )
	public PointXML center;
	
	@Element( required = false, name = "Angle" )
	public double angle;


	@Element( required = false, name = "ControlPoint" )
	public PointXML controlPoint;
	
	@Element( required = false, name = "Location" )
	public PointXML location;

	@Element( required = false, name = "Offset" )
	public PointXML offset;
	
	@Element( required = false, name = "Scale" )
	public double scale;

	@Element( required = false, name = "Caliber" )
	public double caliber;

	@Element( required = false, name = "Transparency" )
	public int transparency;


	@Element( required = false, name = "Visible" )
	public boolean visible = true;

	@Element( required = false, name = "Color" )
	public String color;

	@Element( required = false, name = "OutlineColor" )
	public String outlineColor;
	
	
	@Element( required = false, name = "Stroke")
	public float stroke;
	
	@Element( required = false, name = "ShowBox")
	public boolean showBox;

	@Element( required = false, name = "ShowBoxBoxSize" )
	public boolean showBoxSize;
	
	
	/**
	 * The set method appends to these lists and never clears them, so it expects an instance whose
	 * lists are still empty.
	 */
	@ElementList( required = false, name = "Points" )
	public ArrayList<PointXML> points = new ArrayList<PointXML>();
	
	@ElementList( required = false, name = "ScreenPoints" )
	public ArrayList<PointXML> screenPoints = new ArrayList<PointXML>();

	@ElementList( required = false, name = "SplinePoints" )
	public ArrayList<PointXML> splinePoints = new ArrayList<PointXML>();

	@ElementList( required = false, name = "Spline" )
	public ArrayList<PointXML> spline = new ArrayList<PointXML>();

	

	
	public ToothXML(){
	}
	
	public ToothXML(Tooth tooth){
		this();
		set(tooth);
	}
	
	/**
	 * Each PointXML is made fresh from the Tooth's values, so later changes to the Tooth do not
	 * reach this object.
	 */
	public void set(Tooth tooth){
		this.id = new String( tooth.getId() );
		
		this.angle = tooth.getAngle();
		this.showBox = tooth.m_bShowBox;
		this.showBoxSize = tooth.m_bShowBoxSize;
		this.position = tooth.getPosition();
		this.caliber = tooth.getCaliber();
		this.transparency = tooth.m_Transparency;
		this.stroke = tooth.m_Stroke;
		this.caliber = tooth.getCaliber();
		this.scale = tooth.getScale();
		this.visible = tooth.isVisible();
		
		
		this.location = new PointXML(tooth.getLocation());
		this.controlPoint = new PointXML(tooth.ControlPoint);
		// The two separate offsets are stored together as the x and y of one point, and get()
		// splits them apart again.
		this.offset = new PointXML(tooth.getOffsetX(), tooth.getOffsetY());		
		this.center = new PointXML(tooth.m_CenterX, tooth.m_CenterY);
		
		
		this.controlPoint = new PointXML(tooth.ControlPoint);
		
		this.color = ToolsXML.colorToString(tooth.m_Color);
		this.outlineColor = ToolsXML.colorToString(tooth.m_OutlineColor);
		
		
		// Each point list keeps the order of its source collection, and get() depends on that
		// order to rebuild the arrays.
		for (Point2D point : tooth.Points ) {
			this.points.add(new PointXML(point));
		}
		
		for (Point2D point : tooth.m_ScreenPoints) {
			this.screenPoints.add(new PointXML(point));
		}
		
		for (Point2D point : tooth.m_SplinePoints) {
			this.splinePoints.add(new PointXML(point));
		}
		
		for (Point2D point : tooth.m_Spline) {
			this.spline.add(new PointXML(point));
		}

		
		
	}
	
	public Tooth get(){
		
		// The Tooth is built with a null constructor argument, and then every field is applied to
		// it.
		Tooth tooth = new Tooth(null);

		tooth.setId(id);
		tooth.setAngle( angle);
		tooth.m_bShowBox = showBox;
		tooth.m_bShowBoxSize = showBoxSize	;
		tooth.m_Position = position;
		tooth.setCaliber( caliber);
		tooth.setTransparency( transparency);
		tooth.m_Stroke =  stroke;
		
		
		tooth.setScale( scale);
		tooth.setLocation( location.get());

		tooth.ControlPoint = controlPoint.get();
		
		tooth.setOffsetX(offset.get().getX());
		tooth.setOffsetY(offset.get().getY());
		
		tooth.m_CenterX = center.get().getX();
		tooth.m_CenterY = center.get().getY();
		
		// The colors are replaced only when their strings are present, so otherwise the new Tooth
		// keeps whatever colors its constructor gave it.
		if (color != null)
			tooth.m_Color = ToolsXML.stringToColor(color);
		if (outlineColor != null)
			tooth.m_OutlineColor = ToolsXML.stringToColor(outlineColor);
		
		
		tooth.setVisible(visible);
		
		// Each list becomes a Point2D array of the same length and order. An empty list gives a
		// zero-length array, not null.
		Point2D[] pointsConv = new Point2D[points.size()];
		for(int i=0;i<pointsConv.length;i++)
			pointsConv[i] = points.get(i).get();
		
		tooth.setPoints( pointsConv );
		
		
		Point2D[] screenPointsConv = new Point2D[screenPoints.size()];
		for(int i=0;i<screenPointsConv.length;i++)
			screenPointsConv[i] = screenPoints.get(i).get();

		tooth.setScreenPoints( screenPointsConv );
		
		Point2D[] splinePointsConv = new Point2D[splinePoints.size()];
		for(int i=0;i<splinePointsConv.length;i++)
			splinePointsConv[i] = splinePoints.get(i).get();
		
		tooth.setSplinePoints( splinePointsConv );
		
		

		Point2D[] splineConv = new Point2D[spline.size()];
		for(int i=0;i<splineConv.length;i++)
			splineConv[i] = spline.get(i).get();
		
		tooth.setSpline( splineConv );
		

		// This runs last so that it sees all four point arrays and the scale, location and offset
		// already set.
		tooth.updatePoints();
		
		
		

		return tooth;
	}


}
