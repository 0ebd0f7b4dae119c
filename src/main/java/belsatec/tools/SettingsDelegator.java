/*
 * Lets callers read local setting values by id and write changed values back through DbTools,
 * tagged with this workstation's device id. Most reads use static CLocalSettings methods, while
 * double reads and the double write check use the settings instance the application gave at
 * construction.
 */
package belsatec.tools;

import belsatec.imodule.IRxApplication;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import solmetra.typesg.Device;

/**
 *	Simple litte class to get Settings for CLocalSettings
 */

public class SettingsDelegator
{
	private CLocalSettings m_CLocalSettings;
	private Device m_ClientWorkstation;
	private IBaseProxy m_BaseProxy;
	
	private IRxApplication m_App;

	/**
	 * The settings instance, workstation and proxy are captured once here, so objects the
	 * application swaps in later are not seen.
	 */
	public SettingsDelegator(IRxApplication app)
	{
		m_App = app;
		m_CLocalSettings = m_App.getLocalSettings();
		m_ClientWorkstation = m_App.getClientWorkstation();
		m_BaseProxy = m_App.getBaseProxy();
	}
	
	public int getIntVal(int lcallacrID, int defaultValue)
	{
		return CLocalSettings.getIntVal(lcallacrID, defaultValue);
	}

	public double getDoubleValue(int lclloacrId, double defaultVal) 
	{
		return m_CLocalSettings.getDoubleValue(lclloacrId, defaultVal);
	}

	public int getIntVal(int lcllocrID)
	{
		return CLocalSettings.getIntVal(lcllocrID);
	}

	public String getStringVal(int lcllocrID)
	{
		return CLocalSettings.getStringVal(lcllocrID);
	}

	public String getStringVal(int lcllocrID, String strDefaultVal)
	{
		return CLocalSettings.getStringVal(lcllocrID, strDefaultVal);
	}

	/**
	 * Writes only when the value differs from the stored one, with -1 standing in for an unset id,
	 * so setting -1 on an unset id writes nothing. Errors are printed to standard output and never
	 * thrown.
	 */
	public void setLocalSettingValue(int id, int value)
	{
		try{
			if (value == CLocalSettings.getIntVal(id, -1)) return;

			LocalSetting ls = new LocalSetting();
			ls.setIntValue(value);

			DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, id, m_ClientWorkstation.getDeviceID(), ls);
		}catch(Throwable t){t.printStackTrace(System.out);}
	}

	public int getLocalSettingsValue(int currentID, int iDefaultValue)
	{
		return (CLocalSettings.getIntVal(currentID, iDefaultValue));
	}

	public void setLocalSettingValue(int id, String value)
	{
		try{
			// An unset id compares as the empty string, and a null value throws inside the try,
			// where it is caught and printed.
			if (value.equals(CLocalSettings.getStringVal(id, ""))) return;

			LocalSetting ls = new LocalSetting();
			ls.setStringValue(value);

			DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, id, m_ClientWorkstation.getDeviceID(), ls);
		}catch(Throwable t){t.printStackTrace(System.out);}
	}

	public String getLocalSettingsValue(int currentID, String strDefaultValue)
	{
		return (CLocalSettings.getStringVal(currentID, strDefaultValue));
	}

	public void setLocalSettingValue(int id, double value)
	{
		try{
			// Compares with the instance's value, again using -1 for an unset id.
			if (value == m_CLocalSettings.getDoubleValue(id, -1)) return;

			LocalSetting ls = new LocalSetting();
			ls.setDoubleValue(value);

			DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, id, m_ClientWorkstation.getDeviceID(), ls);
		}catch(Throwable t){t.printStackTrace(System.out);}
	}

	public double getLocalSettingsValue(int currentID, double dDefaultValue) 
	{
		// Without a settings instance this returns -1 and ignores the given default.
		if(m_CLocalSettings == null)
			return -1;
		return m_CLocalSettings.getDoubleValue(currentID, dDefaultValue);
	}

}
