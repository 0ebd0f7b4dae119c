/*
 * Keeps an XML index of library entries and reads or writes it with the Simple XML framework. add
 * appends an entry built from title, ID and filename, and getItems hands out the list. The static
 * load and save each build a fresh annotation-driven serializer per call. load reports a failure
 * only on the console and returns null, so callers must check the result.
 */
package renvitec.smiledesign.xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

@Root(name = "LibraryXML", strict = false)
public class LibraryXML 
{
	
    @ElementList(required = false, name = "LibraryElementList")
    public ArrayList<LibraryElementXML> m_list;

    public void add(final String title, final String id, final String filename)
    {
    	// The entry's type is not set here and keeps its default of 0.
    	LibraryElementXML e = new LibraryElementXML();
    	e.title = title;
    	e.id = id;
    	e.filename = filename;
    	m_list.add(e);
    }
    public ArrayList<LibraryElementXML> getItems()
    {
    	// Returns the stored list itself, so changes made by the caller alter this index.
    	return m_list;
    }    
	
    public LibraryXML() 
    { 
        m_list = new ArrayList<LibraryElementXML>();    	
    }	
	
    public static LibraryXML load(final BufferedInputStream in) 
    {
        System.out.println("LibraryXML::load()");

        final Strategy s = new AnnotationStrategy();
        final Serializer serializer = new Persister( s );
        LibraryXML result = null;
        
        try 
        {
        	result = serializer.read(LibraryXML.class, in);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
		return result;
    }
	    
	/**
	 * Writes p to out; an error is thrown to the caller as a RuntimeException with the cause.
	 */
	public static void save(final LibraryXML p, final BufferedOutputStream out) 
	{
        System.out.println("LibraryXML::save()");					
		final Strategy s = new AnnotationStrategy();
		final Serializer serializer = new Persister(s);
		try 
		{
			serializer.write(p, out);
		} 
		catch (Exception e) 
		{
			throw new RuntimeException("Could not save teeth library index", e);
		}		
	}

}
