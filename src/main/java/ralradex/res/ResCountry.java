package ralradex.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Names of the countries a person or an address can be given, read once, when the class is first
 * used, from the bundle named by MESSAGE_FILE; each name is keyed by COUNTRY_ and the country code.
 */
public class ResCountry extends RxRes {

	/**
	 * Base name of the bundle that holds the texts: ralradex/res/ResCountry.properties on the class path.
	 */
	private static final String MESSAGE_FILE = "ralradex.res.ResCountry";

	/**
	 * Declared above the static block, which reads it.
	 */
	private static final ResourceBundle bundle = getResBundle(MESSAGE_FILE);

	/** ISO 3166 two-letter codes of the countries, as stored with persons and addresses. */
	public static final String[] COUNTRY_CODES = {
		"AF", "AL", "DZ", "AS", "AD", "AO", "AI", "AQ", "AG", "AR", "AM", "AW", "AU", "AT", "AZ", "BS",
		"BH", "BD", "BB", "BY", "BE", "BZ", "BJ", "BM", "BT", "BO", "BA", "BW", "BV", "BR", "IO", "VG",
		"BN", "BG", "BF", "BI", "KH", "CM", "CA", "CV", "BQ", "KY", "CF", "TD", "CL", "CN", "CX", "CC",
		"CO", "KM", "CG", "CD", "CK", "CR", "HR", "CU", "CW", "CY", "CZ", "CI", "DK", "DJ", "DO", "DM",
		"EC", "EG", "SV", "GQ", "ER", "EE", "SZ", "ET", "FK", "FO", "FJ", "FI", "FR", "GF", "PF", "TF",
		"GA", "GM", "GE", "DE", "GH", "GI", "GR", "GL", "GD", "GP", "GU", "GT", "GG", "GW", "GN", "GY",
		"HT", "HM", "HN", "HK", "HU", "IS", "IN", "ID", "IR", "IQ", "IE", "IM", "IL", "IT", "JM", "JP",
		"JE", "JO", "KZ", "KE", "KI", "KW", "KG", "LA", "LV", "LB", "LS", "LR", "LY", "LI", "LT", "LU",
		"MO", "MG", "MW", "MY", "MV", "ML", "MT", "MH", "MQ", "MR", "MU", "YT", "MX", "FM", "MD", "MC",
		"MN", "ME", "MS", "MA", "MZ", "MM", "NA", "NR", "NP", "NL", "NC", "NZ", "NI", "NG", "NE", "NU",
		"NF", "KP", "MK", "MP", "NO", "OM", "PK", "PW", "PS", "PA", "PG", "PY", "PE", "PH", "PN", "PL",
		"PT", "PR", "QA", "RO", "RU", "RW", "RE", "WS", "SM", "SA", "SN", "RS", "SC", "SL", "SG", "SX",
		"SK", "SI", "SB", "SO", "ZA", "GS", "KR", "SS", "ES", "LK", "BL", "SH", "KN", "LC", "MF", "PM",
		"VC", "SD", "SR", "SJ", "SE", "CH", "SY", "ST", "TW", "TJ", "TZ", "TH", "TL", "TG", "TK", "TO",
		"TT", "TN", "TR", "TM", "TC", "TV", "UM", "VI", "UG", "UA", "AE", "GB", "US", "UY", "UZ", "VU",
		"VA", "VE", "VN", "WF", "EH", "YE", "ZM", "ZW", "AX" };

	/** Names of the countries, in the order of COUNTRY_CODES. */
	public static final String[] COUNTRY_STRINGS;

	static {
		// The names run parallel to COUNTRY_CODES: COUNTRY_STRINGS[i] is the text for
		// COUNTRY_CODES[i]. Reordering or adding a code therefore moves its name too, and every
		// new code needs a matching COUNTRY_ key in the bundle.
		COUNTRY_STRINGS = new String[COUNTRY_CODES.length];
		for (int i = 0; i < COUNTRY_CODES.length; i++) {
			// The key is made from the code, e.g. "AF" is looked up as COUNTRY_AF. This block runs
			// during class initialization, so bundle and COUNTRY_CODES must be declared above it;
			// moved below, they would still be null here.
			COUNTRY_STRINGS[i] = getResString(bundle, "COUNTRY_" + COUNTRY_CODES[i]);
		}
	}

	/**
	 * Only static members are used, so instances are never created.
	 */
	private ResCountry() {
	}

}
