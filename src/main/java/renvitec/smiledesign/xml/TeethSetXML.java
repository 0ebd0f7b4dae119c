/*
 * Turns a teeth holder into a set of tooth shapes whose control points and locations are measured
 * from the holder's middle point, and rebuilds a holder from such a set. set stores the UUID,
 * copies and shifts each tooth, and keeps the holder in a private field. getTeethHolder shifts
 * locations back by a new holder's location and numbers the teeth. The dumpToFile methods read the
 * kept holder, so set must have run on the same instance first.
 */
package renvitec.smiledesign.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.TeethLibraryDefault;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.interfaces.IControl;

@Root(name = "TeethSetXML", strict = false)
public class TeethSetXML 
{   
    @ElementList(required = false, name = "Teeth")
    public ArrayList<ToothShapeXML> teeth;
    
    @Element(required = false, name = "UUID")
    public String m_UUID;

    /**
     * Has no XML annotation, so it is neither written nor read; after loading it stays null until
     * set is called.
     */
    private TeethHolder m_TeethHolder;
    
    public boolean debug;    
    
    public TeethSetXML()
    {
        this.teeth = new ArrayList<ToothShapeXML>();
    }

    public TeethSetXML(final TeethHolder t)
    {
        this();
        set(t);    	
    }
    
    public void set(final TeethHolder th)
    {
        if( th  == null)
        {
            System.out.println("TeethHolderXML::set() th is null");
            return;
        }

        m_TeethHolder = th;        
        // Stores the holder's teeth UUID from getTeethUUID, not the UUID that TeethHolderXML
        // stores.
        m_UUID = th.getTeethUUID().toString();

        final double x0 = m_TeethHolder.MiddlePoint.getX();
        final double y0 = m_TeethHolder.MiddlePoint.getY();
        
        System.out.println("TeethHolderXML::set() adjusting points location");
                
        for( IControl c: th.getControls() )
        {
            // Works on a copy, so the holder's own teeth keep their screen positions.
            final Tooth t = ((Tooth)c).copy();

            final double offX = t.getOffsetX();
            final double offY = t.getOffsetY();

            // positions relative to the holder's middle point
           final double p0x = 0;
           final double p0y = 0;

            // For example, with the middle point at (100, 50) a control point at (130, 70) is
            // stored as (30, 20); the location is shifted the same way.
            final double p1x = t.ControlPoint.getX() - x0;
            final double p1y = t.ControlPoint.getY() - y0;

            final double p2x = t.getLocation().getX() - x0;
            final double p2y = t.getLocation().getY() - y0;

            t.setOffsetX(offX);
            t.setOffsetY(offY);

            t.ControlPoint.setLocation( p1x, p1y );
            t.setLocation(p2x, p2y);

            final ToothShapeXML ts = new ToothShapeXML(t);
           this.teeth.add(ts);
            
            TeethLibraryDefault.dumpLibraryShape( t );             
        }
    }
    
    public TeethHolder getTeethHolder()
    {
        final TeethHolder th = new TeethHolder(null);

        th.setType(0);
        th.setViewScale(1);
        th.createDefaultList(0);

        final TeethHolder temp = new TeethHolder(null);
        temp.cleanup();
        
        int idx = 0;        
        for( ToothShapeXML ts: this.teeth)
        {
            final Tooth t = ts.get();
            t.setControlsHolder(temp);

            // Only the location is shifted back by the holder's location: a stored location of
            // (30, 20) with the holder at (10, 5) becomes (40, 25), while the control point keeps
            // its stored value.
            final double x0 = temp.getLocation().getX();
            final double y0 = temp.getLocation().getY();

            final double p2x = t.getLocation().getX();
            final double p2y = t.getLocation().getY();

            final double offX = t.getOffsetX();
            final double offY = t.getOffsetY();
            
            t.setLocation(p2x + x0, p2y + y0);
            // Ids and positions follow list order: the first shape becomes Tooth:0 at position 0,
            // the next Tooth:1 at position 1.
            t.setId( String.format("Tooth:%d", idx ));
            t.setPosition(idx);            
            t.clearModified();            
            temp.addControl(t);            
            idx+=1;
        }
        

        // Once all teeth are in place, control locations and points are recalculated and the teeth
        // ordered.
        temp.CalculateToothControlsLocation(false);
        temp.updatePoints();
        temp.OrderTeeth();
        
        return temp;
    }
	
    
    public void dumpToFile( final File f)
    {
    	
    	
    	BufferedWriter out = null;
    	
    	
    	try 
    	{
    	    out = new BufferedWriter( new FileWriter(f) );    	    
    	    // Writes the text of a Java array declaration: an opening line, one entry per tooth
    	    // from dumpLibraryShapeToString, then a closing line.
    	    out.write( new String("private  ToothStruct[] teeth_export = new ToothStruct[] {\n" ));

    	    for( IControl c: this.m_TeethHolder.getControls() )
            {
                final Tooth t = (Tooth)c;
                final ToothShapeXML ts = new ToothShapeXML(t);
                this.teeth.add(ts);
                
                out.write( TeethLibraryDefault.dumpLibraryShapeToString( t ) );
            }
            
            
            out.write( new String("  };\n" ));
    	    out.close();
    	} 
    	catch (final Exception e) 
    	{
    		// On any failure the writer is closed if it was opened; the exception itself is not
    		// rethrown.
    		if( out != null)
    		{
    			try 
    			{
					out.close();
				} 
    			catch (final IOException e1) 
    			{
					e1.printStackTrace();
				}
    		}
    	}
    }
    
public void dumpToFile2( final File f)
    {
    	
    	
    	BufferedWriter out = null;
    	
    	
    	try 
    	{
    	    out = new BufferedWriter( new FileWriter(f) );    	    
    	    out.write( new String("private  ToothStruct[] teeth_export = new ToothStruct[] {\n" ));

    	    // The first comment line gives the left, middle and right points in absolute
    	    // coordinates; %f prints six decimals using the default locale's separator.
    	    out.write(  String.format(" // LEFT: (%f,%f) MIDDLE: (%f,%f) RIGHT: (%f, %f)\n\n", 
    	    		m_TeethHolder.LeftPoint.getX(),
    	    		m_TeethHolder.LeftPoint.getY(),
    	    		m_TeethHolder.MiddlePoint.getX(),
    	    		m_TeethHolder.MiddlePoint.getY(),
    	    		m_TeethHolder.RightPoint.getX(),
    	    		m_TeethHolder.RightPoint.getY()
    	    		)
    	    		);
    	    
		    final double left, right, top, bottom;
		    
	    	// Left and right are then measured from the middle point, e.g. left (40, 60) with
	    	// middle (100, 50) gives (-60, 10), while the middle itself is still printed absolute.
	    	left = m_TeethHolder.LeftPoint.getX() - m_TeethHolder.MiddlePoint.getX();
		    top = m_TeethHolder.LeftPoint.getY() - m_TeethHolder.MiddlePoint.getY();
		    
		    right = m_TeethHolder.RightPoint.getX() - m_TeethHolder.MiddlePoint.getX();
		    bottom = m_TeethHolder.RightPoint.getY() - m_TeethHolder.MiddlePoint.getY();
    	    
		    out.write(  String.format(" // LEFT: (%f,%f) MIDDLE: (%f,%f) RIGHT: (%f, %f)\n\n", 
		    		left,
		    		top,
		    		m_TeethHolder.MiddlePoint.getX(),
		    		m_TeethHolder.MiddlePoint.getY(),
		    		right,
		    		bottom
		    		)
		    		);
		    
    	    
    	    for( IControl c: this.m_TeethHolder.getControls() )
            {
                final Tooth t = (Tooth)c;
                // The offset conversion runs on a copy, so the holder's tooth is untouched; the
                // holder and the converted copy together produce the output line.
                final Tooth t1 = t.copy();
                TeethLibraryDefault.convertToothOffset( t1 );
                
                final ToothShapeXML ts = new ToothShapeXML(t);
                this.teeth.add(ts);
                
                out.write( TeethLibraryDefault.dumpLibraryShapeToString2( this.m_TeethHolder, t1 ) );
            }
            
            
            out.write( new String("  };\n" ));
    	    out.close();
    	} 
    	catch (final Exception e) 
    	{
    		e.printStackTrace();
    		if( out != null)
    		{
    			try 
    			{
					out.close();
				} 
    			catch (final Exception e1) 
    			{
				}
    		}
    	}
    }
	
    
    
}
