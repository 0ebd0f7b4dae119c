package renvitec.axceph;

import java.io.StringWriter;

import org.simpleframework.xml.core.Persister;

/**
 * Serialises the simple-xml mapped integration documents.
 */
class IntegrationXMLWriter {

	private IntegrationXMLWriter() {
	}

	/**
	 * The XML text of a mapped object, or null (the error is printed) when it cannot be written.
	 */
	static String toXML(Object aSource) {
		try {
			StringWriter lWriter = new StringWriter();
			new Persister().write(aSource, lWriter);
			return lWriter.toString();
		} catch (Exception e) {
			// The error goes to standard output, not the log, and the caller only sees null.
			e.printStackTrace(System.out);
			return null;
		}
	}
}
