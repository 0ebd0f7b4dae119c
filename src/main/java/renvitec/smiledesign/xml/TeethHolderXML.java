/*
 * Stores a TeethHolder for XML: its left, right, middle and rotation points, offset, transparency,
 * caliber, UUID as text and one ToothXML per tooth. set copies these out of a live holder.
 * getTeethHolder rebuilds a new, visible holder, attaches the restored teeth and then orders them.
 */
package renvitec.smiledesign.xml;

import java.util.ArrayList;
import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;

@Root(name = "teethHolderXML", strict = false)
public class TeethHolderXML 
{
    // TeethHolder shared points
    @Element(required = false, name = "LeftPoint")
    public PointXML leftPoint;    

    @Element(required = false, name = "RightPoint")
    public PointXML rightPoint;    

    @Element(required = false, name = "MiddlePoint")
    public PointXML middlePoint;    

    @Element(required = false, name = "RotationPoint")
    public PointXML rotationPoint;    

    @Element(required = false, name = "Offset")
    public PointXML offset;    

    @Element(required = false, name = "Transparency")
    public int transparency;    

    @Element(required = false, name = "Caliber")
    public double caliber;
    
    @Element(required = false, name = "UUID")
    public String uuid;

    // Teeth    
    @ElementList(required = false, name = "Teeth")
    public ArrayList<ToothXML> teeth;

    public TeethHolderXML()
    {
        this.teeth = new ArrayList<ToothXML>();
    }

    public TeethHolderXML(final TeethHolder t)
    {
        this();
        set(t);    	
    }
    
    public void set(final TeethHolder th)
    {
        // A null holder leaves this instance unchanged apart from the console message.
        if( th  == null)
        {
            System.out.println("TeethHolderXML::set() th is null");
            return;
        }

        this.leftPoint = new PointXML(th.LeftPoint);
        this.rightPoint = new PointXML(th.RightPoint);
        this.middlePoint = new PointXML(th.MiddlePoint);
        this.rotationPoint = new PointXML(th.RotationPoint);
        this.offset = new PointXML(th.Offset);
        this.transparency = th.getTransparency();
        this.caliber = th.getCaliber();
        // UUID.toString gives the standard hyphenated form, which UUID.fromString accepts when the
        // holder is rebuilt.
        this.uuid = th.getUUID().toString();
        
        for( IControl c: th.getControls() )
        {
            // Every control of the holder must be a Tooth; any other control makes this cast throw
            // ClassCastException.
            final Tooth t = (Tooth)c;
            final ToothXML ts = new ToothXML(t);
            this.teeth.add(ts);
        }
    }
    
    public TeethHolder getTeethHolder()
    {
        final TeethHolder th = new TeethHolder();
        th.clearAllStates();

        // All point fields must be present; a missing one makes its get call throw
        // NullPointerException.
        th.LeftPoint = this.leftPoint.get();
        th.RightPoint = this.rightPoint.get();
        th.MiddlePoint = this.middlePoint.get();
        th.RotationPoint =  this.rotationPoint.get();
        th.Offset = this.offset.get();
        th.setTransparency(this.transparency);
        th.setCaliber( this.caliber );        
        th.setVisible( true );
        
        for( ToothXML ts: this.teeth)
        {
            final Tooth t = ts.get();
            // Each tooth is linked to the new holder before it is added, so it refers to this
            // holder from the start.
            t.setControlsHolder(th);
            th.addControl(t);
        }

        // Ordering runs once, after every tooth has been added.
        th.OrderTeeth();
        
        // The UUID is set last; a missing or malformed string makes fromString throw, and no
        // holder is returned.
        th.setUUID( UUID.fromString( this.uuid ));
        
        return th;
    }
    
		
}
