package sytavio.menueditor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an object tree from XML. Each element name is looked up through a static XML_NAME field
 * on a registered class.
 */
public final class XMLInputStream
{
	public static String getXMLName(Class<?> _Class)
	{
		try
		{
			// Each registered class must declare its own static XML_NAME; an inherited one is not
			// found, and the lookup then throws a RuntimeException.
			Field f = _Class.getDeclaredField("XML_NAME");
			boolean b = f.isAccessible();
			f.setAccessible(true);
			String nam = (String)f.get(null);
			f.setAccessible(b);
			return nam;
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	private Hashtable<String, Class> m_Registry = new Hashtable<String, Class>();
	private Hashtable<Integer, XMLInterface> m_ObjectsRead = new Hashtable<Integer, XMLInterface>();
	private LinkedList<CurrentElement> m_InputStack = new LinkedList<CurrentElement>(); //of CurrentElement
	private CurrentElement m_CurrentElement;
	private XMLInterface m_XMLRoot;
	private InputStream m_Input;

	private XMLInputStream(InputStream _Input, Class<?> ... _Classes)
	{
		m_Input = _Input;
		for(Class<?> c : _Classes)
		{
			m_Registry.put(getXMLName(c), c);
		}
	}

	/**
	 * <p>Reads and creates XML elements from the given input stream. The classes
	 * given in the _Classes parameter are used to register as possible XML
	 * container objects in the stream.
	 *
	 * @param _Input The input stream to read the XML data from.
	 * @param _Classes An arbitrary list of XML interface classes to be registered for instantiation.
	 * @return The root element of the xml structure read from stream, or null, if an exception occurred.
	 */
	public static XMLInterface readFromStream(InputStream _Input, Class<?> ... _Classes)
	{
		return new XMLInputStream(_Input, _Classes).readXML();
	}

	private XMLInterface readXML()
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// keep external entities and DTDs from being resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xmlr = factory.newSAXParser().getXMLReader();
			xmlr.setContentHandler(new DefaultHandler()
			{
				@Override
				public void startElement(String _Uri, String _LocalName, String _Name, Attributes _Attrs)
				{
					try
					{
						// Every element needs a numeric xml-id. If it is missing, the parse fails
						// and the element is skipped with no stack push, which unbalances
						// endElement.
						int id = Integer.parseInt(_Attrs.getValue("xml-id"));
						XMLInterface desc;
						// An xml-ref reuses an object read earlier with the same id, so shared
						// references come back as one instance.
						if(_Name.equals("xml-ref"))
              {
							desc = m_ObjectsRead.get(id);
						}
						else
						{
							// Needs a public no-arg constructor. An unknown name gives a
							// NullPointerException that is caught and logged.
							desc = (XMLInterface)XMLInputStream.this.m_Registry.get(_Name).newInstance();
							m_ObjectsRead.put(id, desc);
							desc.readXMLAttributes(_Attrs);
						}

						CurrentElement currentElement = new CurrentElement(desc);

						if(m_CurrentElement != null)
							m_CurrentElement.addSubElement(currentElement);

						// The parent is pushed, even when it is null at the root, so endElement
						// can restore it.
						m_InputStack.addFirst(m_CurrentElement);
						m_CurrentElement = currentElement;
					}
					catch(Exception e)
					{
						e.printStackTrace();
						System.out.println("xml element instantiation failed for name " + _Name);
					}
				}

				@Override
				public void endElement(String _Uri, String _LocalName, String _Name)
				{
					// The element closed last is the root once parsing ends.
					m_XMLRoot = m_CurrentElement.getElement();
					m_CurrentElement = m_InputStack.removeFirst();
				}
			});

			xmlr.parse(new InputSource(new BufferedReader(new InputStreamReader(m_Input, "UTF-8"))));

			return m_XMLRoot;
		}
		catch(Exception e)
		{
			System.out.println("Reading xml stream failed.");
			System.out.println("...the exception was: '" + e.getMessage() + "'");
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Gives each child the next index within its parent, starting at 0 in document order.
	 */
	static class CurrentElement
	{
		private XMLInterface m_Element;
		private int m_SubElementCount;

		public CurrentElement(XMLInterface _Element)
		{
			m_Element = _Element;
		}

		public void addSubElement(CurrentElement _Sub)
		{
			m_Element.addXMLElement(m_SubElementCount++, _Sub.m_Element);
		}

		public XMLInterface getElement()
		{
			return m_Element;
		}
	}
}
