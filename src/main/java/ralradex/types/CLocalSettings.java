package ralradex.types;

import java.io.Serializable;
import java.util.LinkedList;

import jallanex.res.RxSettings;
import ralradex.typesg.LocalSetting;

/**
 * The local settings of this client workstation, as read from the server: LocalSetting rows
 * looked up by their key. The rows are held once per client process, so the static getters read
 * the rows that the last constructed instance was given; before that, and for a key that has no
 * row, every getter returns its default.
 */
public class CLocalSettings implements Serializable
{
	/** Key of the DICOM AE title this workstation calls with. */
	public static final int KEY_CLIENT_AE_TITLE = 160;
	/** Key of the institution name written to DICOM objects. */
	public static final int KEY_INSTITUTION_NAME = 161;
	/** Key of the department name written to DICOM objects. */
	public static final int KEY_DEPARTMENT_NAME = 162;
	/** Key of the station name written to DICOM objects. */
	public static final int KEY_STATION_NAME = 163;

	/** AE title used when the workstation has none of its own. */
	public static final String DEFAULT_CLIENT_AE_TITLE = RxSettings.DEFAULT_CLIENT_AE_TITLE;

	private static LinkedList<LocalSetting> m_Settings = new LinkedList<LocalSetting>();

	/**
	 * Takes the given rows as this workstation's local settings.
	 *
	 * @param settings the rows read from the server; null means none
	 */
	public CLocalSettings(LinkedList<LocalSetting> settings)
	{
		setSettings(settings);
	}

	private static synchronized void setSettings(LinkedList<LocalSetting> settings)
	{
		// A new list is built, so later changes to the caller's list do not reach the cache, and
		// null rows are left out. The getters never see a partly filled list, because they take
		// the same lock.
		m_Settings = new LinkedList<LocalSetting>();
		if (settings != null)
		{
			for (LocalSetting ls : settings)
			{
				if (ls != null)
					m_Settings.add(ls);
			}
		}
	}

	/**
	 * @param key the setting key
	 * @return the row of the key, or null when there is none
	 */
	public static synchronized LocalSetting getSetting(int key)
	{
		// This is a linear search. If two rows share a key, the first one wins.
		for (LocalSetting ls : m_Settings)
		{
			if (ls.getSKey() == key)
				return ls;
		}
		return null;
	}

	/**
	 * Puts the row in place of the row of the same key, or adds it.
	 *
	 * @param setting the row as stored on the server
	 */
	public static synchronized void replaceSetting(LocalSetting setting)
	{
		// A null setting throws NullPointerException here.
		LocalSetting old = getSetting(setting.getSKey());
		if (old != null)
			m_Settings.set(m_Settings.indexOf(old), setting);
		else
			m_Settings.add(setting);
	}

	/**
	 * Drops the row of the key from the cache.
	 *
	 * @param key the setting key
	 */
	public static synchronized void removeSetting(int key)
	{
		LocalSetting old = getSetting(key);
		if (old != null)
			m_Settings.remove(old);
	}

	/**
	 * @return the int value of the key, or defaultValue when the key has no row
	 */
	public static int getIntVal(int key, int defaultValue)
	{
		// Only the lookup holds the lock. The value is read from the row after the lock has been
		// released.
		LocalSetting ls = getSetting(key);
		return (ls != null) ? ls.getIntValue() : defaultValue;
	}

	/**
	 * @return the int value of the key, or 0 when the key has no row
	 */
	public static int getIntVal(int key)
	{
		return getIntVal(key, 0);
	}

	/**
	 * @return the double value of the key, or defaultValue when the key has no row
	 */
	public static double getDoubleValue(int key, double defaultValue)
	{
		LocalSetting ls = getSetting(key);
		return (ls != null) ? ls.getDoubleValue() : defaultValue;
	}

	/**
	 * @return the string value of the key, or defaultValue when the key has no row or the row has
	 *         no string
	 */
	public static String getStringVal(int key, String defaultValue)
	{
		LocalSetting ls = getSetting(key);
		return (ls != null && ls.getStringValue() != null) ? ls.getStringValue() : defaultValue;
	}

	/**
	 * @return the string value of the key, or an empty string when there is none
	 */
	public static String getStringVal(int key)
	{
		return getStringVal(key, "");
	}

	/**
	 * @param allowNull true to get null, false to get an empty string, when there is no value
	 * @return the string value of the key
	 */
	public static String getStringVal(int key, boolean allowNull)
	{
		// For example, getStringVal(key, true) returns null for a key without a row, and
		// getStringVal(key, false) returns "".
		return getStringVal(key, allowNull ? null : "");
	}

	/**
	 * The AE title that DICOM messages from the given workstation are sent with: the workstation's
	 * own setting when these settings belong to it, else DEFAULT_CLIENT_AE_TITLE.
	 *
	 * @param clientWsID device ID of the workstation
	 * @return the calling AE title, never empty
	 */
	public static String getDefaultClientAeTitle(int clientWsID)
	{
		LocalSetting ls = getSetting(KEY_CLIENT_AE_TITLE);
		// The row is used only when it belongs to the given workstation and holds non-blank text.
		// A blank value or another workstation's row falls back to the default.
		if (ls != null && ls.getClientWsID() == clientWsID && ls.getStringValue() != null
				&& ls.getStringValue().trim().length() > 0)
			return ls.getStringValue().trim();
		return DEFAULT_CLIENT_AE_TITLE;
	}

	/**
	 * @return the institution name set for this workstation, or null when none is set
	 */
	public static String getDefaultInstitutionName()
	{
		return getStringVal(KEY_INSTITUTION_NAME, null);
	}

	/**
	 * @return the department name set for this workstation, or null when none is set
	 */
	public static String getDefaultDepartmentName()
	{
		return getStringVal(KEY_DEPARTMENT_NAME, null);
	}

	/**
	 * @return the station name set for this workstation, or null when none is set
	 */
	public static String getDefaultStationName()
	{
		return getStringVal(KEY_STATION_NAME, null);
	}
}
