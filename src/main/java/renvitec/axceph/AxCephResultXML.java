package renvitec.axceph;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * result.xml: how the cephalometric module ended. A new one, written when the session starts,
 * says "running"; the module writes the result over it.
 */
@Root(name = "Result", strict = false)
public class AxCephResultXML implements IIntegrationXML {

	/** Ended without error. */
	public static final int STATUS_OK = 0;
	/** Still running. */
	public static final int STATUS_RUNNING = 1;

	/**
	 * Defaults to running, so a result.xml written at session start and not yet overwritten by the
	 * module reads as still running.
	 */
	@Element(required = false, name = "Status")
	private int m_ResultStatus = STATUS_RUNNING;

	@Element(required = false, name = "Message")
	private String m_ResultMessage = "";

	@Override
	public String generateXML() {
		return IntegrationXMLWriter.toXML(this);
	}

	public int getResultStatus() {
		return m_ResultStatus;
	}

	public String getResultMessage() {
		return m_ResultMessage;
	}

}
