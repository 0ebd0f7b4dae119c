/*
 * Carries one shell's angle, scale and caliber, plus an optional teeth holder and smile area, to
 * and from XML. The constructor taking a Shell copies the values out and wraps each present part
 * in its own XML class. getShell builds a new Shell and adds back only the parts that were stored.
 */
package renvitec.smiledesign.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.Shell;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;

@Root(name="ShellXML", strict=false)
public class ShellXML 
{
	// shell data	
    @Element(required=false, name="Angle")    
    public double angle;

    @Element(required=false, name="Scale")    
    public double scale;
    
    @Element(required=false, name="Caliber")
    public double caliber;
	
    @Element(required=false, name="TeethHolder")    
    public TeethHolderXML teethHolder;
   
    @Element(required=false, name="SmileArea")
    public SmileAreaXML smileArea;  
    

	public ShellXML()
	{       
	}        

	public ShellXML(final Shell s)
	{
        this.angle= s.getAngle();
        this.scale = s.getScale();
        this.caliber = s.getCaliber();

        final TeethHolder th = s.getTeethHolder();
        // A missing teeth holder or smile area leaves its field null rather than holding an empty
        // object.
        if ( th != null )
        {	
	        this.teethHolder = new TeethHolderXML(th);            	
        }
        
        final SmileArea sa = s.getSmileArea(); 
        if ( sa != null)
        {
        	this.smileArea = new SmileAreaXML(sa);
        }
	}


	public Shell getShell()
	{
        final Shell local = new Shell(null);
        local.setAngle(this.angle); 
        local.setScale(this.scale);
        local.setCaliber(this.caliber);
        
        if ( this.teethHolder != null)
        {
	        final TeethHolder th = this.teethHolder.getTeethHolder();
	        // The teeth holder is added before the smile area, so when both exist they appear in
	        // that order among the shell's controls.
	        local.addControls( th);
        }
        
        final IControl sa;        
        if ( this.smileArea != null)
        {
            sa = this.smileArea.getSmileArea();
            local.addControls( sa );
        }
        
        return local; 
	}
    
   
}
