package belsatec.tools;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LaunchTarget;
import ralradex.typesg.LocalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

/**
 * Database helpers of the client: writing local and global settings through the server and
 * keeping the client's caches of them (CLocalSettings, RxSettings) in step, looking up the DICOM
 * AE and launch targets the settings point at, and names of persons and devices by ID.
 */
public final class DbTools
{
	/**
	 * The name caches belong to the current proxy; all methods that touch them are synchronized.
	 */
	private static IResourceProxy m_ResourceProxy;
	private static final HashMap<Integer, String> m_PersonNames = new HashMap<Integer, String>();
	private static final HashMap<Integer, String> m_DeviceNames = new HashMap<Integer, String>();

	private DbTools()
	{
	}

	/**
	 * Sets the server connection that getName and getDeviceName look names up through.
	 *
	 * @param proxy the resource proxy of the session
	 */
	public static synchronized void setResourceProxy(IResourceProxy proxy)
	{
		m_ResourceProxy = proxy;
		// The caches are cleared so that names read through an earlier connection are not reused.
		m_PersonNames.clear();
		m_DeviceNames.clear();
	}

	/**
	 * Writes a local setting: the row of the key is updated when the cache holds one, else a new
	 * row is inserted; the cache then holds the row as stored.
	 *
	 * @param proxy the server connection
	 * @param localSettings the client's local settings
	 * @param key the setting key
	 * @param clientWsID device ID of the workstation the setting belongs to
	 * @param setting the value(s) to store; key and workstation are set into it
	 * @throws Exception when the server fails
	 */
	public static void updateSetting(IBaseProxy proxy, CLocalSettings localSettings, int key, int clientWsID,
			LocalSetting setting) throws Exception
	{
		// Key and workstation are written into the caller's object, which is then sent and may be
		// cached.
		setting.setSKey(key);
		setting.setClientWsID(clientWsID);
		// The cache decides whether to update or insert: a key it holds is updated in place.
		LocalSetting old = CLocalSettings.getSetting(key);
		LocalSetting stored;
		if (old != null)
		{
			// The new row takes the old row's ID so that the update hits the same row.
			setting.setSettingID(old.getSettingID());
			stored = proxy.updateLocalSetting(old, setting);
		}
		else
		{
			stored = proxy.insertLocalSetting(setting);
		}
		// When the server returns no row, the cache takes the setting as sent.
		CLocalSettings.replaceSetting(stored != null ? stored : setting);
	}

	/**
	 * Writes the int value of a global setting and puts it in RxSettings. A failure is shown to
	 * the user.
	 *
	 * @return true when written
	 */
	public static boolean replaceGlobalSettingN(IBaseProxy proxy, int key, int value, Component parent)
	{
		GlobalSetting gs = new GlobalSetting();
		gs.setSKey(key);
		gs.setIntValue(value);
		try
		{
			GlobalSetting stored = proxy.replaceGlobalSettingValue(gs);
			// When the server returns nothing, the value as sent is cached.
			RxSettings.replaceGN(key, (stored != null) ? stored.getIntValue() : value);
			return true;
		}
		catch (Exception ex)
		{
			showError(parent, ex);
			return false;
		}
	}

	/**
	 * Writes the string value of a global setting and puts it in RxSettings. A failure is shown to
	 * the user.
	 *
	 * @return true when written
	 */
	public static boolean replaceGlobalSettingS(IBaseProxy proxy, int key, String value, Component parent)
	{
		GlobalSetting gs = new GlobalSetting();
		gs.setSKey(key);
		gs.setStringValue(value);
		try
		{
			GlobalSetting stored = proxy.replaceGlobalSettingValue(gs);
			RxSettings.replaceGS(key, (stored != null) ? stored.getStringValue() : value);
			return true;
		}
		catch (Exception ex)
		{
			showError(parent, ex);
			return false;
		}
	}

	private static void showError(Component parent, Exception ex)
	{
		ex.printStackTrace(System.out);
		JOptionPane.showMessageDialog(parent, RxText.E_UPDATE_GLOBAL_SETTINGS_FAILED + "\n" + ex.getMessage(),
				RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The DICOM AE that a global setting names, asking the user to pick one when the setting names
	 * none that exists.
	 *
	 * @param proxy the server connection
	 * @param parent component the dialogs are shown over
	 * @param key global setting that holds the AE's ID
	 * @param title title of the selection dialog
	 * @return the AE, or null when there is none or the user picked none
	 */
	public static CDicomAe getDicomAE(IImagingProxy proxy, Component parent, int key, String title)
	{
		return getDicomAE(proxy, parent, key, title, false);
	}

	/**
	 * As getDicomAE(proxy, parent, key, title), but with noUI true nothing is shown: null is
	 * returned where the user would be asked.
	 */
	public static CDicomAe getDicomAE(IImagingProxy proxy, Component parent, int key, String title, boolean noUI)
	{
		ArrayList<CDicomAe> aes;
		try
		{
			aes = proxy.selectDicomAes();
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			return null;
		}
		if (aes == null || aes.isEmpty())
			return null;
		// A missing setting gives -1, which matches an AE only if one has ID -1.
		int aeID = RxSettings.getGN(key, -1);
		for (CDicomAe ae : aes)
		{
			// Entries without an AE are skipped here and shown with an empty title below.
			if (ae.getAe() != null && ae.getAe().getAeID() == aeID)
				return ae;
		}
		if (noUI)
			return null;
		String[] titles = new String[aes.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = (aes.get(i).getAe() != null) ? aes.get(i).getAe().getAeTitle() : "";
		// aes is not empty here, so titles[0] exists as the default choice.
		Object choice = JOptionPane.showInputDialog(parent, title, title, JOptionPane.QUESTION_MESSAGE, null, titles,
				titles[0]);
		for (int i = 0; i < titles.length; i++)
		{
			// A cancelled dialog gives null, which matches no title; with equal titles the first
			// such AE is returned.
			if (titles[i].equals(choice))
				return aes.get(i);
		}
		return null;
	}

	/**
	 * @param proxy the server connection
	 * @param clientWsID workstation whose targets to list; 0 for all
	 * @return the launch targets; empty when the server fails
	 */
	public static LinkedList<LaunchTarget> getLaunchTargets(IBaseProxy proxy, int clientWsID)
	{
		LaunchTarget template = new LaunchTarget();
		template.setClientWsID(clientWsID);
		try
		{
			LinkedList<LaunchTarget> targets = proxy.selectLaunchTargets(template);
			if (targets != null)
				return targets;
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
		}
		return new LinkedList<LaunchTarget>();
	}

	/**
	 * The launch target a local setting names as default. When the setting names none that
	 * exists, the first target of the given module is taken.
	 *
	 * @param proxy the server connection
	 * @param moduleID module of the target (low byte of its module ID); 0 for any
	 * @param targets the targets to choose from; null to read them from the server
	 * @param localSettings the client's local settings
	 * @param key local setting that holds the default target's ID
	 * @return the target, or null when there is none
	 */
	public static LaunchTarget getDefaultLaunchTarget(IBaseProxy proxy, int moduleID, LinkedList<LaunchTarget> targets,
			CLocalSettings localSettings, int key)
	{
		if (targets == null)
			targets = getLaunchTargets(proxy, 0);
		// A missing setting gives -1.
		int ltID = CLocalSettings.getIntVal(key, -1);
		for (LaunchTarget lt : targets)
		{
			if (lt.getLtID() == ltID)
				return lt;
		}
		if (moduleID != 0)
		{
			for (LaunchTarget lt : targets)
			{
				// Only the low byte counts: a module ID of 0x0203 gives 3 and so matches moduleID
				// 3.
				if ((lt.getModuleID() & 0xff) == moduleID)
					return lt;
			}
		}
		// With a module given and no target of it, null is returned even when other targets exist.
		return (moduleID == 0 && !targets.isEmpty()) ? targets.getFirst() : null;
	}

	/**
	 * @param personID ID of a person
	 * @return "last first" name of the person, or an empty string when not found
	 */
	public static synchronized String getName(int personID)
	{
		// A cached empty string is a hit as well, so a person not found is not asked for again
		// until the proxy is set.
		String name = m_PersonNames.get(Integer.valueOf(personID));
		if (name != null)
			return name;
		name = "";
		// IDs of 0 or below give an empty string without asking the server, and nothing is cached
		// for them.
		if (m_ResourceProxy != null && personID > 0)
		{
			try
			{
				Person template = new Person();
				template.setPersonID(personID);
				LinkedList<Person> found = m_ResourceProxy.selectPerson(template);
				if (found != null && !found.isEmpty())
				{
					Person p = found.getFirst();
					// With last name "L" and no first name, trim gives "L"; with neither name, an
					// empty string.
					name = ((p.getLastName() != null ? p.getLastName() : "") + " "
						+ (p.getFirstName() != null ? p.getFirstName() : "")).trim();
				}
				// Only reached when the query succeeded; after an exception nothing is cached, so
				// the next call asks again.
				m_PersonNames.put(Integer.valueOf(personID), name);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
		return name;
	}

	/**
	 * @param deviceID ID of a device (workstation)
	 * @return the device's name, or an empty string when not found
	 */
	public static synchronized String getDeviceName(int deviceID)
	{
		String name = m_DeviceNames.get(Integer.valueOf(deviceID));
		if (name != null)
			return name;
		name = "";
		// Unlike getName, every ID is looked up, including 0 and negative ones.
		if (m_ResourceProxy != null)
		{
			try
			{
				Device template = new Device();
				template.setDeviceID(deviceID);
				LinkedList<Device> found = m_ResourceProxy.getDevices(template);
				if (found != null && !found.isEmpty() && found.getFirst().getDeviceName() != null)
					name = found.getFirst().getDeviceName();
				m_DeviceNames.put(Integer.valueOf(deviceID), name);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
		return name;
	}
}
