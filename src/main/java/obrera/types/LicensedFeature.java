package obrera.types;

/* CLASS DECLARATOR */
public class LicensedFeature {

/* MEMBER VARIABLES */
	private FeatureCode m_FeatureCode;
	/**
	 * Values are stored as given, with no range or null checks. The meaning of the expiry int is
	 * left to the callers.
	 */
	private int m_NumberUsers;
	private int m_ExpiryDate;

/* METHODS */
	/**
	 * 
	 * @param featureCode
	 * @param numberOfUsers
	 * @param expiryDate
	 */
	public LicensedFeature(
		FeatureCode featureCode,
		int numberOfUsers,
		int expiryDate
	) {
		// featureCode may be null, and getFeatureCode() will then return null.
		m_FeatureCode = featureCode;
		m_NumberUsers = numberOfUsers;
		m_ExpiryDate = expiryDate;
	}
	
	/**
	 * @return m_FeatureCode
	 */
	public FeatureCode getFeatureCode() { return m_FeatureCode; }
	
	/**
	 * @return m_NumberUsers
	 */
	public int getNumberUsers() { return m_NumberUsers; }
	
	/**
	 * @return m_ExpiryDate
	 */
	public int getExpiryDate() { return m_ExpiryDate; }
	
}
