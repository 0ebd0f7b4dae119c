package belsatec.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;

/**
 * Settings written through DbTools reach the server and are read back through the client's
 * caches; unset settings give the caller's default.
 */
class DbToolsSettingsTest
{
	/**
	 * JUnit makes a new instance for each test, so this list starts empty in every test.
	 */
	private final List<String> m_Calls = new ArrayList<String>();

	private IBaseProxy server()
	{
		// Every call is recorded. Only the three calls the tests expect get an answer, so any
		// other server call fails the test.
		return (IBaseProxy) Proxy.newProxyInstance(IBaseProxy.class.getClassLoader(), new Class<?>[] { IBaseProxy.class },
			(proxy, method, args) -> {
				m_Calls.add(method.getName());
				switch (method.getName())
				{
					case "insertLocalSetting":
						// The copy gets id 7, standing for the id the server gives a new row.
						LocalSetting inserted = new LocalSetting((LocalSetting) args[0]);
						inserted.setSettingID(7);
						return inserted;
					case "updateLocalSetting":
						// The setting is the second argument of the update.
						return new LocalSetting((LocalSetting) args[1]);
					case "replaceGlobalSettingValue":
						return args[0];
					default:
						throw new UnsupportedOperationException(method.getName());
				}
			});
	}

	@Test
	void localSettingInsertedThenUpdated() throws Exception
	{
		CLocalSettings settings = new CLocalSettings(null);
		// Setting 405 is unset until it is written, so the caller's defaults come back.
		assertEquals(-1, CLocalSettings.getIntVal(405, -1));
		assertNull(CLocalSettings.getStringVal(405, true));

		LocalSetting value = new LocalSetting();
		value.setStringValue("SCHEDULED_AE");
		DbTools.updateSetting(server(), settings, 405, 3, value);
		LocalSetting again = new LocalSetting();
		again.setStringValue("OTHER_AE");
		// The second write of the same key must update the row the first one inserted.
		DbTools.updateSetting(server(), settings, 405, 3, again);

		// Both the order of the calls and their number are checked.
		assertEquals(List.of("insertLocalSetting", "updateLocalSetting"), m_Calls);
		assertEquals("OTHER_AE", CLocalSettings.getStringVal(405));
		// The id the insert gave stays after the update.
		assertEquals(7, CLocalSettings.getSetting(405).getSettingID());
	}

	@Test
	void globalSettingsLoadedAndReplaced()
	{
		GlobalSetting gs = new GlobalSetting();
		gs.setSKey(100);
		gs.setIntValue(1);
		gs.setStringValue("x");
		LinkedList<GlobalSetting> list = new LinkedList<GlobalSetting>();
		list.add(gs);
		// The cache holds only key 100, so keys 101 and 2000 give their defaults.
		RxSettings.setGlobalSettings(list);
		assertEquals(1, RxSettings.getGN(100, 0));
		assertEquals(5, RxSettings.getGN(101, 5));
		assertEquals("dflt", RxSettings.getGS(2000, "dflt"));

		assertTrue(DbTools.replaceGlobalSettingN(server(), 175, 1, null));
		assertTrue(DbTools.replaceGlobalSettingS(server(), 174, "SCU_AE", null));
		assertEquals(1, RxSettings.getGN(175, 0));
		assertEquals("SCU_AE", RxSettings.getGS(174, null));
		// Replacing keys 175 and 174 must leave the other loaded settings in place.
		assertEquals(1, RxSettings.getGN(100, 0));
	}
}
