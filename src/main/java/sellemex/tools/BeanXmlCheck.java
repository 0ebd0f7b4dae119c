package sellemex.tools;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks bean XML from a file or another party before XMLDecoder reads it, so that decoding
 * creates only the objects that the file's writer stores.
 */
public class BeanXmlCheck {

	private static final List<String> ELEMENTS = Arrays.asList("java", "object", "void", "array", "null", "string",
			"char", "byte", "short", "int", "long", "float", "double", "boolean");
	/** The calls XMLEncoder writes for lists, maps and public fields. */
	private static final List<String> METHODS = Arrays.asList("add", "put", "set", "getField");

	/**
	 * Returns true if the XML holds only XMLEncoder's elements, objects and arrays of the given
	 * classes, the calls above and no class property; false otherwise or if it cannot be parsed.
	 */
	public static boolean isAllowed(byte[] data, Class<?>... classes) {
		final Set<String> names = new HashSet<String>();
		names.add(XMLDecoder.class.getName());
		for (Class<?> c : classes)
			names.add(c.getName());
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new ByteArrayInputStream(data), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
					String c = atts.getValue("class");
					String m = atts.getValue("method");
					if (!ELEMENTS.contains(qName) || (c != null && !names.contains(c)) || (m != null && !METHODS.contains(m))
							|| "class".equalsIgnoreCase(atts.getValue("property")))
						throw new SAXException(qName);
				}
			});
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
