/*
 * Numbers the supported software and names each one; ids 0 to 3 index SOFTWARE_ARRAY and the code
 * lists in FeatureCode, while -1 means no software.
 */
package obrera.types;

public class LicenseConstants {

	/* Supported servers */

	public final static int SOFTWARE_ID_NULL = -1;
	public final static int SOFTWARE_ID_ROMEXIS = 0;
	public final static int SOFTWARE_ID_CLINICCARE = 1;
	public final static int SOFTWARE_ID_VIEWER = 2;
	public final static int SOFTWARE_ID_ROMEXIS_DEMO = 3;

	/**
	 * Equals the number of names in SOFTWARE_ARRAY; SOFTWARE_ID_NULL is not counted.
	 */
	public final static int SOFTWARE_COUNT = 4;

	/* License software list */

	public final static String[] SOFTWARE_ARRAY = {
		/* ROMEXIS_SERVER */
		"Romexis",
		/* CLINIC_CARE_SERVER */
		"Romexis Clinic Edition",
		/* VIEWER_SERVER */
		"Romexis Viewer",
                "Romexis Demo"
	};
}
