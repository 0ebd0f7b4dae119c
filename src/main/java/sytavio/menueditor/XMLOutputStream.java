/*
 * Writes a tree of XMLInterface objects as indented XML. writeToStream writes the header, then
 * writeElement recurses through each object's children, fetched by index until null is returned.
 * Each newly written object gets the next integer id, starting at 0, as an xml-id attribute. A
 * later occurrence of an equal object is written as an xml-ref element with that id instead of
 * being expanded again. Indentation depth and the id counter are shared state that the recursion
 * advances.
 */
package sytavio.menueditor;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/* * * *
 * Class for writing the clinical content menus to a stream as XML.
 * Objects that have already been written are referenced by their id.
 * * * */
public class XMLOutputStream
{
	public static final String XML_OBJECT_REF_ELEMENT = "xml-ref";
	public static final String XML_OBJECT_ID_ATTRIBUTE = "xml-id";

	private PrintStream m_Out;

	private int m_Tabs;
	private int m_NextFreeID;
	
	/**
	 * Keyed by equals and hashCode, so two distinct but equal objects are written once and the
	 * second becomes a reference.
	 */
	private Hashtable<XMLInterface,Integer> m_ObjectsWritten = new Hashtable<XMLInterface,Integer>();
	
	private XMLOutputStream(OutputStream out)
	{
		m_Out = new PrintStream(out, false, StandardCharsets.UTF_8);
		tabprintf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	public static void writeToStream(OutputStream out, XMLInterface xmli)
	{
		(new XMLOutputStream(out)).writeElement(xmli);
	}

	public static String quote(int i)
	{
		return (quote(Integer.toString(i)));
	}

	public static String quote(String rawString)
	{
		if (rawString == null)
		{
			return (null);
		}

		// The ampersand must be replaced first, otherwise the entities added below would be
		// escaped again, for example < would become &amp;lt;. For a<b the result is "a&lt;b"
		// including the quotes.
		rawString = rawString.replace("&", "&amp;");
		rawString = rawString.replace("<","&lt;");
		rawString = rawString.replace(">","&gt;");
		rawString = rawString.replace("\"","&quot;");
		rawString = rawString.replace("'","&apos;");

		return ("\"" + rawString + "\"");
	}
	
	public void tabprintf(String format, Object... params)
	{
		for (int i = 0; i < m_Tabs; i++)
		{
			m_Out.print("\t");
		}
		m_Out.printf(format, params);
		
	}
	
	public void printf(String format, Object... params)
	{
		m_Out.printf(format, params);
	}
	
	public void writeAttribute(String name, Boolean b)
	{
		writeAttribute(name, b.toString());
	}
	
	public void writeAttribute(String name, int i)
	{
		writeAttribute(name, Integer.toString(i));
	}
	
	public void writeAttribute(String name, String value)
	{
		if(value == null) return;
		tabprintf("%s = %s\n", name, quote(value));
	}
	
	public void writeElement(XMLInterface xmli)
	{
		if (m_ObjectsWritten.containsKey(xmli))
		{
			int curID = (int)m_ObjectsWritten.get(xmli); 
			tabprintf("<%s %s = %s />\n",  XML_OBJECT_REF_ELEMENT, XML_OBJECT_ID_ATTRIBUTE,  quote(curID));
		}
		else
		{
			String xmlName = XMLInputStream.getXMLName(xmli.getClass());
			tabprintf("<%s ", xmlName);
			// The id is registered before the children are written, so a child that points back to
			// this object is emitted as a reference and a cycle ends.
			m_ObjectsWritten.put(xmli, m_NextFreeID);
			printf("%s = %s\n", XML_OBJECT_ID_ATTRIBUTE, quote(m_NextFreeID));
			m_Tabs++;
			m_NextFreeID++;
			xmli.writeXMLAttributes(this);
			int i;
			
			for (i = 0; true; i++)
			{
				XMLInterface xmlElement = xmli.getXMLElement(i);
				if (xmlElement == null)
				{
					break;
				}
				
				// The start tag is closed with > only once a first child exists; an element with
				// no children is closed with /> instead.
				if(i == 0)
				{
					tabprintf(">\n", xmlName);
				}
				writeElement(xmlElement);
			}

			if (i > 0)
			{
				tabprintf("</%s>\n", xmlName);
			}
			else
			{
				tabprintf("/>\n");
			}
			
			m_Tabs--;
		}
	}
}
