package renvitec.axceph;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * status.xml: the time (ms since 1970) this side last said it is alive; written anew while the
 * cephalometric module runs, so an old value marks an abandoned session.
 */
@Root(name = "Status", strict = false)
public class RxStatusXML implements IIntegrationXML {

	/**
	 * Stamped when the object is made, not when generateXML runs, so each fresh time needs a new
	 * instance.
	 */
	@Element(required = false, name = "Time")
	private long m_StatusValue = System.currentTimeMillis();

	@Override
	public String generateXML() {
		return IntegrationXMLWriter.toXML(this);
	}

	public long getStatusValue() {
		return m_StatusValue;
	}
}
