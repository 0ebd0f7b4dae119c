/*
 * Defines the attribute types as numbered constants and, in a static block, fills five static
 * lookup tables keyed by type: the value class an attribute holds, a button label, a plugin text,
 * a tooltip and a tag. The private init method fills the tables once, during class initialization
 * and after every constant exists; afterwards the public static getters only read them. Default
 * texts are built from each constant's asString() result. FIRST and END are derived from DUMMY and
 * from HARD.next() through the base class.
 */
package sytavio.enums;

import java.util.Hashtable;

/**
 * Attribute types are the noun part of attribute tags.
 */
public final class AttributeType extends EnumeratedType {
	private static final long serialVersionUID = 2L;
	/**
	 * Value class per type: Boolean for the answer types, Double or Integer for the numeric ones,
	 * String for CUSTOM. All five tables are declared above the static block because static
	 * initializers run in text order, and init would otherwise write into a null table.
	 */
	private static Hashtable<AttributeType, Class> m_Classes = new Hashtable<AttributeType, Class>();
	/**
	 * Button labels, by default the default text with its first letter upper-cased.
	 */
	private static Hashtable<AttributeType, String> m_ButtonStrings = new Hashtable<AttributeType, String>();
	/**
	 * Plugin texts, by default the lower-cased name with underscores turned into spaces.
	 */
	private static Hashtable<AttributeType, String> m_PluginTexts = new Hashtable<AttributeType, String>();
	/**
	 * Tooltips, by default the button label.
	 */
	private static Hashtable<AttributeType, String> m_Tooltips = new Hashtable<AttributeType, String>();
	/**
	 * Tags are not unique: several types map to the same string, so this table can't be inverted
	 * to find one type from a tag.
	 */
	private static Hashtable<AttributeType, String> m_Tags = new Hashtable<AttributeType, String>();

	/**
	 * Internal placeholder attribute type.
	 */
	public static final AttributeType DUMMY = new AttributeType(9999);

	/**
	 * Values run without gaps from 0 here to 63 at HARD; only DUMMY lies outside that range, at
	 * 9999.
	 */
	public static final AttributeType HAS_CONDITION = new AttributeType(0);

	public static final AttributeType LINGUAL = new AttributeType(1);
	public static final AttributeType BUCCAL = new AttributeType(2);
	public static final AttributeType MESIAL = new AttributeType(3);
	public static final AttributeType DISTAL = new AttributeType(4);
	public static final AttributeType OCCLUSAL = new AttributeType(5);

	public static final AttributeType LEFT = new AttributeType(6);
	public static final AttributeType RIGHT = new AttributeType(7);

	/*
	 * enumerations for simple answer types columns
	 */
	public static final AttributeType KENNEDY_CLASS_I = new AttributeType(8);
	public static final AttributeType KENNEDY_CLASS_II = new AttributeType(9);
	public static final AttributeType KENNEDY_CLASS_III = new AttributeType(10);
	public static final AttributeType KENNEDY_CLASS_IV = new AttributeType(11);
	public static final AttributeType CROWN = new AttributeType(12);
	public static final AttributeType CROWNROOT = new AttributeType(13);
	public static final AttributeType YES = new AttributeType(14);
	public static final AttributeType NO = new AttributeType(15);
	public static final AttributeType POSITIVE = new AttributeType(16);
	public static final AttributeType NEGATIVE = new AttributeType(17);
	public static final AttributeType PULPAL_INVOLVEMENT = new AttributeType(18);
	public static final AttributeType NO_PULPAL_INVOLVEMENT = new AttributeType(
			19);
	public static final AttributeType V_HORIZONTAL = new AttributeType(20);
	public static final AttributeType VERTICAL_APICAL = new AttributeType(21);
	public static final AttributeType VERTICAL_MIDDLE = new AttributeType(22);
	public static final AttributeType VERTICAL_CORONAL = new AttributeType(23);
	public static final AttributeType APICAL = new AttributeType(24);
	public static final AttributeType CERVICAL = new AttributeType(25);
	public static final AttributeType MIDROOT = new AttributeType(26);
	public static final AttributeType SINUS = new AttributeType(27);
	public static final AttributeType NASOFOSSA = new AttributeType(28);
	public static final AttributeType SUBMANDIBULARFOSSA = new AttributeType(29);
	public static final AttributeType MANDIBULAR_CANAL = new AttributeType(30);
	public static final AttributeType LOCALIZED = new AttributeType(31);
	public static final AttributeType GENERALIZED = new AttributeType(32);
	public static final AttributeType MILD = new AttributeType(33);
	public static final AttributeType MODERATE = new AttributeType(34);
	public static final AttributeType SEVERE = new AttributeType(35);
	public static final AttributeType GINGIVAL = new AttributeType(36);
	public static final AttributeType PERIODONTAL = new AttributeType(37);
	public static final AttributeType PERICORONAL = new AttributeType(38);
	public static final AttributeType UPPER = new AttributeType(39);
	public static final AttributeType LOWER = new AttributeType(40);
	public static final AttributeType FLAT = new AttributeType(41);
	public static final AttributeType ELEVATED = new AttributeType(42);
	public static final AttributeType ULCERATED = new AttributeType(43);
	public static final AttributeType NONULCERATED = new AttributeType(44);
	public static final AttributeType HOMOGENEOUS = new AttributeType(45);
	public static final AttributeType NONHOMOGENEOUS = new AttributeType(46);
	public static final AttributeType CORRECTED = new AttributeType(47);
	public static final AttributeType NONCORRECTED = new AttributeType(48);
	public static final AttributeType PAIN = new AttributeType(49);
	public static final AttributeType NO_PAIN = new AttributeType(50);

	/*
	 * enumerations for numeric value columns
	 */
	public static final AttributeType WIDTH = new AttributeType(51);
	public static final AttributeType HEIGHT = new AttributeType(52);
	public static final AttributeType LENGTH = new AttributeType(53);
	public static final AttributeType SIZE = new AttributeType(54);
	public static final AttributeType CUSTOM = new AttributeType(55);
	public static final AttributeType DECIMAL = new AttributeType(56);
	public static final AttributeType INTEGER = new AttributeType(57);

	/*
	 * enumerations for simple answer type columns
	 */
	public static final AttributeType VERTICAL = new AttributeType(58);
	public static final AttributeType HORIZONTAL = new AttributeType(59);
	public static final AttributeType MESIOANGULAR = new AttributeType(60);
	public static final AttributeType DISTOANGULAR = new AttributeType(61);

	public static final AttributeType SOFT = new AttributeType(62);
	public static final AttributeType HARD = new AttributeType(63);

	/**
	 * FIRST aliases DUMMY, whose 9999 is the highest number here, so FIRST is not the type with
	 * the smallest value.
	 */
	public static final AttributeType FIRST = DUMMY;
	/**
	 * Computed during field initialization, before the static block runs; the block makes no init
	 * call for END itself.
	 */
	public static final AttributeType END = (AttributeType) HARD.next();

	static {
		// Text to show on input buttons in the button box
		// last argument is tag
		init(DUMMY, Boolean.class, null, null, null, "[dummy]");
		init(HAS_CONDITION, Boolean.class, null, null, null, "[]");
		init(LINGUAL, Boolean.class, null, null, null, "[lbmdo]");
		init(BUCCAL, Boolean.class, null, null, null, "[lbmdo]");
		init(MESIAL, Boolean.class, null, null, null, "[lbmdo]");
		init(DISTAL, Boolean.class, null, null, null, "[lbmdo]");
		init(OCCLUSAL, Boolean.class, null, null, null, "[lbmdo]");
		init(LEFT, Boolean.class, null, null, null, "[lr]");
		init(RIGHT, Boolean.class, null, null, null, "[lr]");
		init(KENNEDY_CLASS_I, Boolean.class, null, null, null, "[kc]");
		init(KENNEDY_CLASS_II, Boolean.class, null, null, null, "[kc]");
		init(KENNEDY_CLASS_III, Boolean.class, null, null, null, "[kc]");
		init(KENNEDY_CLASS_IV, Boolean.class, null, null, null, "[kc]");
		init(CROWN, Boolean.class, null, null, null, "[cr]");
		init(CROWNROOT, Boolean.class, null, null, null, "[cr]");
		init(YES, Boolean.class, null, null, null, "[yn]");
		init(NO, Boolean.class, null, null, null, "[yn]");
		init(POSITIVE, Boolean.class, null, null, null, "[pn]");
		init(NEGATIVE, Boolean.class, null, null, null, "[pn]");
		init(PULPAL_INVOLVEMENT, Boolean.class, null, null, null, "[pi]");
		init(NO_PULPAL_INVOLVEMENT, Boolean.class, null, null, null, "[pi]");
		init(V_HORIZONTAL, Boolean.class, null, null, null, "[hamd]");
		init(VERTICAL_APICAL, Boolean.class, null, null, null, "[hamd]");
		init(VERTICAL_MIDDLE, Boolean.class, null, null, null, "[hamd]");
		init(VERTICAL_CORONAL, Boolean.class, null, null, null, "[hamd]");
		init(APICAL, Boolean.class, null, null, null, "[acm]");
		init(CERVICAL, Boolean.class, null, null, null, "[acm]");
		init(MIDROOT, Boolean.class, null, null, null, "[acm]");
		init(SINUS, Boolean.class, null, null, null, "[snsm]");
		init(NASOFOSSA, Boolean.class, null, null, null, "[snsm]");
		init(SUBMANDIBULARFOSSA, Boolean.class, null, null, null, "[snsm]");
		init(MANDIBULAR_CANAL, Boolean.class, null, null, null, "[snsm]");
		init(LOCALIZED, Boolean.class, null, null, null, "[lg]");
		init(GENERALIZED, Boolean.class, null, null, null, "[lg]");
		init(MILD, Boolean.class, null, null, null, "[mms]");
		init(MODERATE, Boolean.class, null, null, null, "[mms]");
		init(SEVERE, Boolean.class, null, null, null, "[mms]");
		init(GINGIVAL, Boolean.class, null, null, null, "[gpp]");
		init(PERIODONTAL, Boolean.class, null, null, null, "[gpp]");
		init(PERICORONAL, Boolean.class, null, null, null, "[gpp]");
		init(UPPER, Boolean.class, null, null, null, "[ul]");
		init(LOWER, Boolean.class, null, null, null, "[ul]");
		init(FLAT, Boolean.class, null, null, null, "[fe]");
		init(ELEVATED, Boolean.class, null, null, null, "[fe]");
		init(ULCERATED, Boolean.class, null, null, null, "[un]");
		init(NONULCERATED, Boolean.class, null, null, null, "[un]");
		init(HOMOGENEOUS, Boolean.class, null, null, null, "[hn]");
		init(NONHOMOGENEOUS, Boolean.class, null, null, null, "[hn]");
		init(CORRECTED, Boolean.class, null, null, null, "[cn]");
		init(NONCORRECTED, Boolean.class, null, null, null, "[cn]");
		// PAIN and NO_PAIN reuse "[pn]", already given to POSITIVE and NEGATIVE, so four types
		// share that tag.
		init(PAIN, Boolean.class, null, null, null, "[pn]");
		init(NO_PAIN, Boolean.class, null, null, null, "[pn]");
		// From here the numeric types map to Double, except INTEGER, which maps to Integer.
		init(WIDTH, Double.class, null, null, null, "[nw]");
		init(HEIGHT, Double.class, null, null, null, "[nh]");
		init(LENGTH, Double.class, null, null, null, "[nl]");
		init(SIZE, Double.class, null, null, null, "[ns]");
		init(DECIMAL, Double.class, null, null, null, "[nd]");
		init(INTEGER, Integer.class, null, null, null, "[ni]");
		// CUSTOM (55) is registered after INTEGER (57); call order has no effect because the
		// tables are keyed by type. CUSTOM is the only type mapped to String.
		init(CUSTOM, String.class, null, null, null, "[sub]");
		init(VERTICAL, Boolean.class, null, null, null, "[vhmd]");
		init(HORIZONTAL, Boolean.class, null, null, null, "[vhmd]");
		init(MESIOANGULAR, Boolean.class, null, null, null, "[vhmd]");
		init(DISTOANGULAR, Boolean.class, null, null, null, "[vhmd]");
		init(SOFT, Boolean.class, null, null, null, "[sh]");
		init(HARD, Boolean.class, null, null, null, "[sh]");
	}

	/**
	 * Private, so only code in this class can construct attribute types.
	 */
	private AttributeType(int i) {
		super(i);
	}

	/**
	 * Passes this class and the name to the base class lookup and narrows the result to
	 * AttributeType.
	 */
	public static AttributeType fromString(String name) {
		return (AttributeType) fromString(AttributeType.class, name);
	}

	/**
	 * Only delegates, so asString() keeps the base behavior that init relies on for default texts.
	 */
	@Override
	public String asString() {
		return super.asString();
	}

	/**
	 * Passes this class and the number, for example 14 for YES, to the base class lookup.
	 */
	public static AttributeType fromInt(int i) {
		return (AttributeType) fromInt(AttributeType.class, i);
	}

	/**
	 * Each getter reads one table. A type without an entry yields null, and a null argument throws
	 * NullPointerException because Hashtable rejects null keys.
	 */
	public static String getButtonText(AttributeType type) {
		return m_ButtonStrings.get(type);
	}

	public static String getPluginText(AttributeType type) {
		return m_PluginTexts.get(type);
	}

	public static String getTooltip(AttributeType type) {
		return m_Tooltips.get(type);
	}

	public static String getTag(AttributeType type) {
		return m_Tags.get(type);
	}

	/**
	 * This static overload leaves Object.getClass() intact, so a call with no argument still
	 * returns the runtime class. This one returns the registered value class, for example
	 * Double.class for WIDTH.
	 */
	public static Class getClass(AttributeType type) {
		return m_Classes.get(type);
	}

	/**
	 * Used to init external texts of attribute types
	 * 
	 * @param buttonText
	 *            - if null, then defaultText is used and capitalized
	 * @param pluginText
	 *            - if null, then defaultText is used
	 * @param tooltipText
	 *            - if null, then buttonText is used
	 */
	private static void init(AttributeType type, Class clazz,
			String buttonText, String pluginText, String tooltipText, String tag) {
		// Example: if asString() gave "NO_PAIN", defaultText becomes "no pain"; replaceAll reads
		// "_" as a regex that matches only the underscore.
		String defaultText = type.asString().toLowerCase().replaceAll("_", " ");
		if (buttonText == null) {
			// In the example the button text becomes "No pain". An empty asString() result would
			// make substring(0, 1) throw StringIndexOutOfBoundsException.
			buttonText = defaultText.substring(0, 1).toUpperCase()
					+ defaultText.substring(1);
		}
		m_ButtonStrings.put(type, buttonText);

		// The plugin text keeps the lower-case form, "no pain" in the example.
		if (pluginText == null) {
			pluginText = defaultText;
		}
		m_PluginTexts.put(type, pluginText);

		// The tooltip falls back to buttonText only after buttonText has its own default, so here
		// it becomes "No pain". Computed earlier, it would stay null and the put below would
		// throw.
		if (tooltipText == null) {
			tooltipText = buttonText;
		}
		m_Tooltips.put(type, tooltipText);

		// Hashtable.put rejects null values, so clazz and tag must both be non-null.
		m_Classes.put(type, clazz);
		m_Tags.put(type, tag);
	}

	/**
	 * Printing a type shows asString(), the same name the default texts are built from.
	 */
	@Override
	public String toString() {
		return asString();
	}
}
