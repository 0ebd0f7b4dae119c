package renvitec.axceph;

/**
 * A document of the file exchange with the cephalometric module (integration.xml, result.xml,
 * status.xml): it gives its own XML text, which AxCephXMLHandler writes.
 */
public interface IIntegrationXML {

	/**
	 * The document as XML text; null when it cannot be serialised.
	 */
	public String generateXML();
}
