package ralradex.types;

import java.util.HashMap;

/**
 * Run-time properties of the client process, set from the command line and by the modules while
 * they run (viewer mode, monitor, look of the UI and the like). A property that was never set
 * has its default: false for the boolean ones, except KEY_B_NEWLOOK which is true, and 0 for the
 * numeric ones.
 */
public final class RxProperties
{
	/** The UI is drawn in the new look. */
	public static final String KEY_B_NEWLOOK = "newlook";
	/** The process runs as the stand-alone viewer. */
	public static final String KEY_B_IS_VIEWER = "viewer";
	/** The viewer runs in demo mode. */
	public static final String KEY_B_IS_VIEWER_DEMO_MODE = "viewer.demo";
	/** The client runs in the medical (non-dental) mode. */
	public static final String KEY_B_IS_MEDICAL = "medical";
	/** The client runs in a development environment. */
	public static final String KEY_B_IS_DEV_ENV = "devenv";
	/** Implant testing functions are on. */
	public static final String KEY_B_IMPLANT_TESTING = "implant.testing";
	/** Jaw tracking runs on simulated data. */
	public static final String KEY_B_SIMULATED_JAW_TRACKING = "jawtracking.simulated";
	/** Surface rendering is off. */
	public static final String KEY_B_NO_SURFACE = "nosurface";
	/** A smile design CAD/CAM export is in progress. */
	public static final String KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON = "smiledesign.cadcamexport";
	/** Zero-based number of the monitor the client opens on. */
	public static final String KEY_N_MONITOR = "monitor";
	/** Threshold for the jaw segmentation; 0 means the built-in one. */
	public static final String KEY_N_SEGMENTATION_THRESHOLD = "segmentation.threshold";

	/**
	 * Shared by the whole process. Every access goes through the synchronized static methods,
	 * which all lock on the class.
	 */
	private static final HashMap<String, Object> m_Properties = new HashMap<String, Object>();

	static
	{
		// Seeds the one boolean default that is true. Without this, KEY_B_NEWLOOK would read false
		// until something set it.
		m_Properties.put(KEY_B_NEWLOOK, Boolean.TRUE);
	}

	private RxProperties()
	{
	}

	/**
	 * Sets a property; a later get returns the value given here.
	 *
	 * @param key one of the KEY_ names
	 * @param value a Boolean for KEY_B_ keys, an Integer for KEY_N_ keys
	 */
	public static synchronized void setProperty(String key, Object value)
	{
		m_Properties.put(key, value);
	}

	/**
	 * @param key one of the KEY_B_ names
	 * @return the value, Boolean.FALSE when it was never set
	 */
	public static synchronized Boolean getBoolProperty(String key)
	{
		Object value = m_Properties.get(key);
		if (value instanceof Boolean)
			return (Boolean) value;
		// A value stored as text, such as one from the command line, is parsed. Only "true" in any
		// case gives true; any other text gives false.
		if (value != null)
			return Boolean.valueOf(value.toString().trim());
		return Boolean.FALSE;
	}

	/**
	 * @param key one of the KEY_N_ names
	 * @return the value, 0 when it was never set or is not a number
	 */
	public static synchronized Integer getIntProperty(String key)
	{
		Object value = m_Properties.get(key);
		if (value instanceof Integer)
			return (Integer) value;
		if (value != null)
		{
			try
			{
				// The text is trimmed first, so " 2" reads as 2. "2.5", or a number too large for
				// an int, throws and falls through to 0.
				return Integer.valueOf(value.toString().trim());
			}
			catch (NumberFormatException ex)
			{
				// not a number: the default below
			}
		}
		return Integer.valueOf(0);
	}
}
