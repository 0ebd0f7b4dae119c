/*
 * Wraps a list of TeethHolderXML entries so several teeth holders can be stored together and
 * restored in list order.
 */
package renvitec.smiledesign.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import renvitec.smiledesign.controls.TeethHolder;

@Root(name = "TeethHolderSetXML", strict = false)
public class TeethHolderSetXML 
{
    @ElementList(required = false, name = "TeethHolderList")
    public ArrayList<TeethHolderXML> m_teethHolderList;

	public TeethHolderSetXML()
	{
		this.m_teethHolderList = new ArrayList<TeethHolderXML>();	
	}
	
    public TeethHolderSetXML(final TeethHolder t)
    {
    	this();
    	this.add(t);
    }
    
    public void add(final TeethHolder th)
    {
        // Null holders are skipped with a console message, so the list never gains an entry for
        // them.
        if( th  == null)
        {
            System.out.println("TeethHolderSetXML::set() th is null");
            return;
        }

        final TeethHolderXML t = new TeethHolderXML( th );            	
        this.m_teethHolderList.add(t);
    }

    public ArrayList<TeethHolder> getItems()
    {
    	ArrayList<TeethHolder> out = new ArrayList<TeethHolder>(); 
    			
    	TeethHolder th = new TeethHolder();
    	
        // Each call builds new TeethHolder objects from the stored entries, so results of separate
        // calls share nothing.
        for( TeethHolderXML s: m_teethHolderList)    	
        {
        	out.add( s.getTeethHolder() );
        }

        return out;
    }
	
    
}
