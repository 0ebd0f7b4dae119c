/*
 * Converts a Project to and from its XML form, one ShellXML per shell, keeping the shells in list
 * order.
 */
package renvitec.smiledesign.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.Project;
import renvitec.smiledesign.Shell;
import renvitec.smiledesign.interfaces.IShell;

@Root(name = "SmileDesignProjectXML", strict = false)
public class ProjectXML 
{
    @ElementList(required = false, name = "Shells")
    public ArrayList<ShellXML> shells;
    
    public ProjectXML()
    {
        shells = new ArrayList<ShellXML>();
    }
    
    public ProjectXML(final Project p)
    {
    	this();
        for( IShell s: p.getItems())
        {
            // Every shell must be a Shell; any other IShell implementation makes this cast throw
            // ClassCastException.
            shells.add( new ShellXML((Shell)s));
        }
        
    }
    
    public Project getProject()
    {
    
    	final Project p = new Project();
    	final ArrayList<IShell> s = new ArrayList<IShell>();
        for( ShellXML x: shells)
        {
            s.add( x.getShell());
        }
        // The restored project gets a new list holding fresh Shell objects.
        p.setItems( s );
    	return p;
    }
	
}
