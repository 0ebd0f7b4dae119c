/*
 * Part of the stand-in for the suite's server (a host program that can't be had here): the
 * members of the base proxy (ralradex.iserver.IBaseProxy) that the clients call.
 */
package zendania.standin;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedList;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.types.RomexisVersion;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;

/**
 * Global settings, local settings per workstation, the server's version and time, and the
 * server's system files (in the data folder's sys folder).
 */
final class BaseMembers
{
	/** Members that change data kept in memory. */
	static final String[] CHANGES = { "replaceGlobalSettingValue", "insertGlobalSettingValue", "insertLocalSetting",
		"updateLocalSetting" };

	private final StandInStore m_Store;

	BaseMembers(StandInStore _store, StandInSession _session)
	{
		m_Store = _store;
	}

	/**
	 * The server runs the clients' own version.
	 */
	public RomexisVersion getServerVersion() throws Exception
	{
		return new RomexisVersion();
	}

	public RxDateTime getServerTime() throws Exception
	{
		return RxTimeTools.getRxDateTime();
	}

	/* ------------------------------------------------------------ global settings */

	public LinkedList<GlobalSetting> selectGlobalSettings() throws Exception
	{
		return new LinkedList<GlobalSetting>(m_Store.m_GlobalSettings);
	}

	/**
	 * Stores the setting in place of the row with its setting id; without an id, in place of the
	 * row of its key and int value (the per-user rows), else of the key's only row; else as a new
	 * row.
	 */
	public GlobalSetting replaceGlobalSettingValue(GlobalSetting setting) throws Exception
	{
		GlobalSetting old = null;
		int ofKey = 0;
		GlobalSetting keyRow = null;
		for (GlobalSetting gs : m_Store.m_GlobalSettings)
		{
			if (setting.getSettingID() > 0 ? gs.getSettingID() == setting.getSettingID()
				: gs.getSKey() == setting.getSKey() && gs.getIntValue() == setting.getIntValue())
				old = gs;
			if (gs.getSKey() == setting.getSKey())
			{
				ofKey++;
				keyRow = gs;
			}
		}
		if (old == null && setting.getSettingID() <= 0 && ofKey == 1)
			old = keyRow;
		if (old == null)
			return insertGlobalSettingValue(setting);
		setting.setSettingID(old.getSettingID());
		m_Store.m_GlobalSettings.set(m_Store.m_GlobalSettings.indexOf(old), setting);
		return setting;
	}

	public GlobalSetting insertGlobalSettingValue(GlobalSetting setting) throws Exception
	{
		setting.setSettingID(m_Store.nextID("globalsetting"));
		m_Store.m_GlobalSettings.add(setting);
		return setting;
	}

	/* ------------------------------------------------------------ local settings */

	/**
	 * Returns the local settings of the template's workstation (and key, if set).
	 */
	public LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting) throws Exception
	{
		LinkedList<LocalSetting> found = new LinkedList<LocalSetting>();
		for (LocalSetting ls : m_Store.m_LocalSettings)
		{
			if ((setting.getClientWsID() <= 0 || setting.getClientWsID() == ls.getClientWsID())
				&& (setting.getSKey() <= 0 || setting.getSKey() == ls.getSKey()))
				found.add(ls);
		}
		return found;
	}

	public LocalSetting insertLocalSetting(LocalSetting setting) throws Exception
	{
		setting.setSettingID(m_Store.nextID("localsetting"));
		m_Store.m_LocalSettings.add(setting);
		return setting;
	}

	/**
	 * Stores the new setting in place of the row with the old one's setting id.
	 */
	public LocalSetting updateLocalSetting(LocalSetting oldSetting, LocalSetting newSetting) throws Exception
	{
		newSetting.setSettingID(oldSetting.getSettingID());
		for (Iterator<LocalSetting> it = m_Store.m_LocalSettings.iterator(); it.hasNext();)
		{
			if (it.next().getSettingID() == oldSetting.getSettingID())
				it.remove();
		}
		m_Store.m_LocalSettings.add(newSetting);
		return newSetting;
	}

	/* ------------------------------------------------------------ system files */

	/**
	 * @return the file's bytes, or null if the server has no such file
	 */
	public byte[] getSysFile(String sFileName) throws Exception
	{
		File file = new File(m_Store.sysFolder(), sFileName);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	public byte[] getSysFile(String sDir, String sFileName) throws Exception
	{
		return getSysFile(new File(sDir, sFileName).getPath());
	}

	public void saveSysFile(String sRelativePath, byte[] baData) throws Exception
	{
		File file = new File(m_Store.sysFolder(), sRelativePath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), baData);
	}
}
