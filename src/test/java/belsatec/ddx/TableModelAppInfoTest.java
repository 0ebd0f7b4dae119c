package belsatec.ddx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import belsatec.res.img.ResImg;

/**
 * An edit of the registered-name cell changes the registered name and leaves the account name; the
 * email column neither shows nor edits the time zone.
 */
class TableModelAppInfoTest
{
	@Test
	void editOfRegisteredNameKeepsAccountName()
	{
		CAppInfo info = new CAppInfo();
		info.setReg_name("Registered");
		info.setName("Account");
		ArrayList<CAppInfo> rows = new ArrayList<CAppInfo>();
		rows.add(info);
		String[][] columns = { { ResImg.L_DDXAppRegName, "1" }, { ResImg.L_DDXAccountName, "1" } };
		TableModelAppInfo model = new TableModelAppInfo(columns, rows);

		model.setValueAt("Renamed", 0, 0);
		assertEquals("Renamed", model.getValueAt(0, 0));
		assertEquals("Account", model.getValueAt(0, 1));
	}

	@Test
	void emailColumnLeavesTheTimezone()
	{
		CAppInfo info = new CAppInfo();
		info.setName("Account");
		info.setTimezone("Europe/Helsinki");
		ArrayList<CAppInfo> rows = new ArrayList<CAppInfo>();
		rows.add(info);
		String[][] columns = { { ResImg.L_DDXAccountName, "1" }, { ResImg.L_DDXAccountEmail, "1" } };
		TableModelAppInfo model = new TableModelAppInfo(columns, rows);

		assertEquals("", model.getValueAt(0, 1));
		model.setValueAt("lab@example.com", 0, 1);
		assertEquals("Europe/Helsinki", info.getTimezone());
	}
}
