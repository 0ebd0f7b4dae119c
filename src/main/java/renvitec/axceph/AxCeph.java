package renvitec.axceph;

import java.util.LinkedList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The part of integration.xml written for the cephalometric module: the action to take and the
 * documents of the patient. Documents are added from several export threads at once.
 */
@Root(name = "AxCeph", strict = false)
public class AxCeph {

	@Element(required = false, name = "Action")
	private AxAction m_Action;

	/**
	 * Starts empty, so addDocument never meets a null list.
	 */
	@ElementList(required = false, name = "Documents", type = AxDocument.class)
	private LinkedList<AxDocument> m_Documents = new LinkedList<AxDocument>();

	public AxAction getAction() {
		return m_Action;
	}

	public void setAction(AxAction aAction) {
		m_Action = aAction;
	}

	/**
	 * Adds a document; null (an image that could not be exported) is skipped.
	 */
	public synchronized void addDocument(AxDocument aDocument) {
		if (aDocument != null)
			m_Documents.add(aDocument);
	}

	/**
	 * Returns the live list. Only adding is synchronized, so a caller that iterates while export
	 * threads may still add must lock this object too.
	 */
	public synchronized LinkedList<AxDocument> getDocuments() {
		return m_Documents;
	}
}
