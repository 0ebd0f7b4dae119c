/*
 * Event value pairing a Types constant with optional localized text, with no setters after
 * construction; the one-argument constructor supplies an empty string.
 */
package belsatec.localunit;

public class LocalUnitEvent
{
	/**
	 * UNKNOWN is the field's initial value, but both constructors overwrite it with the given
	 * type.
	 */
	public enum Types {
		UNKNOWN,
		CONNECTION_ESTABLISHED,
		CONNECTION_LOST,
		CAMERA_ACTIVATED,
		CAMERA_DEACTIVATED,
		IMAGE_FREEZE_REQUESTED,
		IMAGE_SAVE_REQUESTED,
		PLANSCAN_ACTIVATED,
		PLANSCAN_DEACTIVATED,
		PLANSCAN_TOGGLE_SCAN,
		PLANSCAN_CREATE_MODEL,
		PLANSCAN_STATUS_UP,
		PLANSCAN_STATUS_DOWN,
		HELP_CODE_ON,
		HELP_CODE_OFF,
		ERROR_ON,
		ERROR_OFF,
		USER_LOGGED_IN,
		USER_LOGGED_OUT
	}

	private Types m_type = Types.UNKNOWN;
	private String m_localizedText = "";
	
	public LocalUnitEvent(Types type)
	{
		this(type, "");
	}
	
	public LocalUnitEvent(Types type, String localizedText)
	{
		m_type = type;
		m_localizedText = localizedText;
	}
	
	public Types getType() {
		return m_type;
	}
	
	public String getLocalizedText()
	{
		return m_localizedText;
	}
}
