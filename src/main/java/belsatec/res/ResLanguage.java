package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Names of the languages a person can speak, read once, when the class is first used, from the
 * bundle named by MESSAGE_FILE; each name is keyed by LANGUAGE_ and the language code.
 */
public class ResLanguage extends RxRes {

	/**
	 * Base name of the bundle that holds the texts: belsatec/res/ResLanguage.properties on the class path.
	 */
	private static final String MESSAGE_FILE = "belsatec.res.ResLanguage";

	/**
	 * Declared above the static block, which reads it.
	 */
	private static final ResourceBundle bundle = getResBundle(MESSAGE_FILE);

	/** ISO 639-1 codes of the languages a person can speak, as stored with the person. */
	public static final String[] LANGUAGE_CODES = {
			"en", "ar", "bg", "cs", "da", "de", "el", "es", "et", "fi", "fr", "he",
			"hr", "hu", "is", "it", "ja", "ko", "lt", "lv", "nl", "no", "pl", "pt",
			"ro", "ru", "sk", "sl", "sr", "sv", "th", "tr", "uk", "vi", "zh" };
	/** Names of the languages, in the order of LANGUAGE_CODES. */
	public static final String[] LANGUAGE_STRINGS;

	static {
		// LANGUAGE_STRINGS has the same length as LANGUAGE_CODES, so index i of both names the
		// same language.
		LANGUAGE_STRINGS = new String[LANGUAGE_CODES.length];
		for (int i = 0; i < LANGUAGE_CODES.length; i++) {
			// The key is LANGUAGE_ plus the code, for example LANGUAGE_de, so each code added to
			// LANGUAGE_CODES needs a matching entry in the bundle.
			LANGUAGE_STRINGS[i] = getResString(bundle, "LANGUAGE_" + LANGUAGE_CODES[i]);
		}
	}

	/**
	 * Only static members are used, so instances are never created.
	 */
	private ResLanguage() {
	}

}
