/*
 * Holds one library entry: title, ID, filename and an integer type, each an optional XML element
 * so partial entries still load.
 */
package renvitec.smiledesign.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="LibraryElementXML", strict=false)
public class LibraryElementXML 
{
	@Element(required=false, name="Title")
	public String title;
	
    @Element(required=false, name="ID")
    public String id;
	
    @Element(required=false, name="Filename")
    public String filename;

    @Element(required=false, name="Type")    
    public int type;

    public LibraryElementXML() 
    { 

    }
    
}
