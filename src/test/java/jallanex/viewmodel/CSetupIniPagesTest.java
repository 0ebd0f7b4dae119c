package jallanex.viewmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jallanex.datamodel.CSetup;
import jallanex.uitools.RxIniReader;

class CSetupIniPagesTest
{
	@Test
	void pageChangeIsWrittenToIniAndShownWhenReopened(@TempDir Path dir) throws Exception
	{
		Path ini = dir.resolve("didapi.ini");
		Files.write(ini, List.of("[GUI]", "IntraSelected = 1", "IntraControlName = ProSensor Ethernet",
				"", "[PROSENSOR]", "AutoExpThresholdS0 = 120"));
		CSetup setup = new CSetup();
		// the reader the setup and all its pages share, here on a file of the test's own
		CSetup.m_IniReader = new RxIniReader(ini.toString());

		new CPageSetup(setup);
		assertEquals("ProSensor Ethernet", setup.getIntraCtrlName());
		CPageProSensor page = new CPageProSensor(setup);
		assertEquals(120, page.m_spinnerModelS0.getNumber().intValue());

		page.m_spinnerModelS0.setValue(2000);
		page.OnOK();
		CSetup.m_IniReader.saveIni();

		CSetup.m_IniReader = new RxIniReader(ini.toString());
		CPageProSensor reopened = new CPageProSensor(setup);
		assertEquals(2000, reopened.m_spinnerModelS0.getNumber().intValue());
		assertEquals("ProSensor Ethernet", CSetup.m_IniReader.getParameter("GUI", "IntraControlName", ""));
	}
}
