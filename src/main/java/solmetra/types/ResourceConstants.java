package solmetra.types;

/**
 * Interface to define resource property keys.
 *
 */
public interface ResourceConstants
{
	/**
	 * Property keys; the string values are the lookup names, so changing them breaks lookups that
	 * use the literal.
	 */
	public static final String GET_CLINIC_NAME = "getClinicName";
	public static final String GET_CLINIC_ID = "getClinicID";

}
