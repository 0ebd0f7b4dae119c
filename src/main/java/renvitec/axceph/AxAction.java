package renvitec.axceph;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * What the cephalometric module is asked to do on start: "run" (open the patient) or "open" a
 * file of the session.
 */
@Root(name = "Action", strict = false)
public class AxAction {

	/**
	 * Optional: a file without the type attribute keeps "run", and one without file keeps the
	 * empty name.
	 */
	@Attribute(required = false, name = "type")
	private String m_Action = "run";

	@Attribute(required = false, name = "file")
	private String m_FileName = "";

	/**
	 * simple-xml needs the no-argument constructor to read the element.
	 */
	public AxAction() {
	}

	public AxAction(String aAction, String aFileName) {
		m_Action = aAction;
		m_FileName = aFileName;
	}

	public String getAction() {
		return m_Action;
	}

	public String getFileName() {
		return m_FileName;
	}
}
