package renvitec.axceph;

import java.util.LinkedList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The part of integration.xml the cephalometric module writes back: the documents it changed or
 * made, which IntegrationController imports. Empty when written by this side.
 */
@Root(name = "Romexis", strict = false)
public class Romexis {

	/**
	 * Starts empty, so a file written by this side sends no documents back.
	 */
	@ElementList(required = false, name = "Documents", type = AxDocument.class)
	private LinkedList<AxDocument> m_Documents = new LinkedList<AxDocument>();

	public LinkedList<AxDocument> getDocuments() {
		return m_Documents;
	}

	public void addDocument(AxDocument aDocument) {
		m_Documents.add(aDocument);
	}
}
