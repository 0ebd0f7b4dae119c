package ralradex.types;

import java.util.LinkedList;

import ralradex.typesg.GlobalSetting;

/**
 * Cache of the global settings read from the server. The values are kept in three sparse arrays
 * indexed by the numeric setting key: int values (getGN), string values (getGS) and double
 * values (getGD). The list of GlobalSetting rows they came from is kept as well, for callers that
 * look up per-user rows.
 * <p>
 * Before setGlobalSettings is called, every getter returns the default it is given, so a client
 * without a server connection runs on plain defaults.
 */
public final class RxSettings
{
	// Setting values indexed by key
	private static Integer[] m_GlobalSettingsI;
	private static String[] m_GlobalSettingsS;
	private static Double[] m_GlobalSettingsD;

	/**
	 * The rows the arrays were filled from; never null.
	 */
	private static LinkedList<GlobalSetting> m_GlobalSettings = new LinkedList<GlobalSetting>();

	private RxSettings()
	{
	}

	/**
	 * Replaces the whole cache with the given rows. A row sets the int, string and double value of
	 * its key at once; a null string value leaves the string slot empty. A null list clears the
	 * cache.
	 *
	 * @param settings the global settings as read from the server, may be null
	 */
	public static synchronized void setGlobalSettings(LinkedList<GlobalSetting> settings)
	{
		// The given list is kept, not copied, so getGlobalSettings hands out the caller's own
		// list.
		m_GlobalSettings = (settings != null) ? settings : new LinkedList<GlobalSetting>();
		// Starts at -1, so an empty list, or one with only negative keys, gives arrays of length 0
		// and every getter returns its default.
		int maxKey = -1;
		for (GlobalSetting gs : m_GlobalSettings)
		{
			if (gs != null && gs.getSKey() > maxKey)
				maxKey = gs.getSKey();
		}
		// The arrays are sized to the largest key. Keys 3 and 40 give length 41, and the slots in
		// between stay null.
		m_GlobalSettingsI = new Integer[maxKey + 1];
		m_GlobalSettingsS = new String[maxKey + 1];
		m_GlobalSettingsD = new Double[maxKey + 1];
		for (GlobalSetting gs : m_GlobalSettings)
		{
			// Negative keys are skipped because they cannot index the arrays.
			if (gs != null && gs.getSKey() >= 0)
				storeValues(gs);
		}
	}

	/**
	 * @return the cached global setting rows; the list itself is returned, so rows added to it
	 *         are seen by later callers
	 */
	public static LinkedList<GlobalSetting> getGlobalSettings()
	{
		return m_GlobalSettings;
	}

	/**
	 * Puts the row in the cache: the cached row with the same setting ID (or, for a row not yet
	 * stored, the same key and int value, as per-user rows are told apart) is replaced, otherwise
	 * the row is added; the key's string and double values are set from it.
	 *
	 * @param setting the row to cache; null is ignored
	 */
	public static synchronized void replaceGlobalSettingValue(GlobalSetting setting)
	{
		if (setting == null)
			return;
		GlobalSetting old = null;
		for (GlobalSetting gs : m_GlobalSettings)
		{
			// Only the first matching row is replaced. A row with a setting ID of 0 or less is
			// matched by key plus int value.
			boolean sameRow = (setting.getSettingID() > 0)
				? gs.getSettingID() == setting.getSettingID()
				: gs.getSKey() == setting.getSKey() && gs.getIntValue() == setting.getIntValue();
			if (sameRow)
			{
				old = gs;
				break;
			}
		}
		if (old != null)
			m_GlobalSettings.set(m_GlobalSettings.indexOf(old), setting);
		else
			m_GlobalSettings.add(setting);
		// The int slot is left as it was; replaceGlobalIntSettingValue sets that one.
		replaceGS(setting.getSKey(), setting.getStringValue());
		replaceGD(setting.getSKey(), setting.getDoubleValue());
	}

	/**
	 * Sets the cached int value of the row's key from the row, as returned by the server after a
	 * replace.
	 *
	 * @param setting the row written; null is ignored
	 */
	public static void replaceGlobalIntSettingValue(GlobalSetting setting)
	{
		if (setting == null)
			return;
		// Only the int slot changes. The row list and the string and double slots stay as they
		// are.
		replaceGN(setting.getSKey(), setting.getIntValue());
	}

	private static void storeValues(GlobalSetting gs)
	{
		int key = gs.getSKey();
		m_GlobalSettingsI[key] = Integer.valueOf(gs.getIntValue());
		m_GlobalSettingsD[key] = Double.valueOf(gs.getDoubleValue());
		// A null string keeps what the slot already holds, which after the fresh arrays above is
		// null.
		if (gs.getStringValue() != null)
			m_GlobalSettingsS[key] = gs.getStringValue();
	}

	/**
	 * Reads an int setting given in whole percent as a fraction, so 25 gives 0.25.
	 */
	public static double getGNasPct(int key, int defaultValue)
	{
		// Divides by 100.0d, not 100, so 5 gives 0.05 rather than 0.
		return getGN(key, defaultValue) / 100.0d;
	}

	/**
	 * @param key the setting key
	 * @param defaultValue returned when the key has no int value
	 * @return the int value of the key
	 */
	public static int getGN(int key, int defaultValue)
	{
		// The getters are not synchronized. The field is read once into a local so that a
		// concurrent setGlobalSettings cannot swap the array between the bounds check and the
		// read.
		Integer[] values = m_GlobalSettingsI;
		if (values != null && key >= 0 && key < values.length && values[key] != null)
			return values[key].intValue();
		return defaultValue;
	}

	/**
	 * @param key the setting key
	 * @param defaultValue returned when the key has no string value
	 * @return the string value of the key
	 */
	public static String getGS(int key, String defaultValue)
	{
		String[] values = m_GlobalSettingsS;
		if (values != null && key >= 0 && key < values.length && values[key] != null)
			return values[key];
		return defaultValue;
	}

	/**
	 * @param key the setting key
	 * @param defaultValue returned when the key has no double value
	 * @return the double value of the key
	 */
	public static double getGD(int key, double defaultValue)
	{
		Double[] values = m_GlobalSettingsD;
		if (values != null && key >= 0 && key < values.length && values[key] != null)
			return values[key].doubleValue();
		return defaultValue;
	}

	/**
	 * Sets the cached int value of a key; the array grows to fit and keeps what it held.
	 */
	public static synchronized void replaceGN(int key, int value)
	{
		// Every negative key throws here, unlike in setGlobalSettings, which skips them. Below -1
		// the array size is negative, and -1 gives an index out of range.
		m_GlobalSettingsI = grow(m_GlobalSettingsI, key, new Integer[key + 1]);
		m_GlobalSettingsI[key] = Integer.valueOf(value);
	}

	/**
	 * Sets the cached string value of a key; the array grows to fit and keeps what it held.
	 */
	public static synchronized void replaceGS(int key, String value)
	{
		m_GlobalSettingsS = grow(m_GlobalSettingsS, key, new String[key + 1]);
		m_GlobalSettingsS[key] = value;
	}

	/**
	 * Sets the cached double value of a key; the array grows to fit and keeps what it held.
	 */
	public static synchronized void replaceGD(int key, double value)
	{
		m_GlobalSettingsD = grow(m_GlobalSettingsD, key, new Double[key + 1]);
		m_GlobalSettingsD[key] = Double.valueOf(value);
	}

	/**
	 * Returns the array itself when it already fits. Otherwise it copies into bigger, sized
	 * exactly key + 1, so growing from length 4 for key 10 gives length 11.
	 */
	private static <T> T[] grow(T[] values, int key, T[] bigger)
	{
		if (values != null && values.length > key)
			return values;
		if (values != null)
			System.arraycopy(values, 0, bigger, 0, values.length);
		return bigger;
	}
}
