package renvitec.axceph;

import java.security.SecureRandom;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * integration.xml: the session written for the cephalometric module (patient, action, documents)
 * and the part it writes back (the documents it returns).
 */
@Root(name = "Integration", strict = false)
public class AxCephRomexisXML implements IIntegrationXML {

	/** Length of the pass phrase made by GeneratePassPhrase. */
	public static final int PASS_PHRASE_LENGTH = 16;

	/**
	 * 62 letters and digits; 16 picks give 62^16, about 4.8e28, possible phrases.
	 */
	private static final String PASS_PHRASE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	@Attribute(required = false, name = "comId")
	private String m_ComID;

	@Attribute(required = false, name = "language")
	private String m_Language;

	@Element(required = false, name = "Patient")
	private AxPatient m_Patient;

	@Element(required = false, name = "AxCeph")
	private AxCeph m_AxCeph;

	@Element(required = false, name = "Romexis")
	private Romexis m_WrittenBack = new Romexis();

	/**
	 * A random id of the session, letters and digits.
	 */
	public static String GeneratePassPhrase() {
		// Drawn from SecureRandom, so a phrase cannot be predicted from earlier ones.
		SecureRandom lRandom = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < PASS_PHRASE_LENGTH; i++)
			sb.append(PASS_PHRASE_CHARS.charAt(lRandom.nextInt(PASS_PHRASE_CHARS.length())));
		return sb.toString();
	}

	@Override
	public String generateXML() {
		return IntegrationXMLWriter.toXML(this);
	}

	public void setComID(String aComID) {
		m_ComID = aComID;
	}

	public String getLanguage() {
		return m_Language;
	}

	public void setLanguage(String aLanguage) {
		m_Language = aLanguage;
	}

	public AxPatient getPatient() {
		return m_Patient;
	}

	public void setPatient(AxPatient aPatient) {
		m_Patient = aPatient;
	}

	public AxCeph getAxCeph() {
		return m_AxCeph;
	}

	public void setAxCeph(AxCeph aAxCeph) {
		m_AxCeph = aAxCeph;
	}

	/**
	 * Never null: a file without the element reads as an empty one.
	 */
	public Romexis getRomexis() {
		// Reading a file without the Romexis element can leave the field null, so it is recreated
		// here and callers never check for null.
		if (m_WrittenBack == null)
			m_WrittenBack = new Romexis();
		return m_WrittenBack;
	}

	public void setRomexis(Romexis aWrittenBack) {
		m_WrittenBack = aWrittenBack;
	}
}
