package jallanex.viewmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import static belsatec.client.RxClientFixture.inDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jallanex.datamodel.CSetup;
import jallanex.datamodel.intrasensors.CBaseIntraBox;
import jallanex.datamodel.panxraydevs.CProlineDimax1;
import jallanex.datamodel.panxraydevs.CSensorDimax1;
import jallanex.uitools.RxIniReader;

class CSetupIniPagesTest
{
	/** Choosing the calibration folder itself as the copy's target leaves its files as they were. */
	@Test
	void copyingCalibrationFilesOntoTheirOwnFolderKeepsThem(@TempDir Path dir) throws Exception
	{
		Path calib = Files.createDirectory(dir.resolve("calib"));
		Files.writeString(calib.resolve("sensor.cal"), "gain 1.5");
		CSetup setup = new CSetup();
		setup.setCalibFilePath(calib.toString());
		CPageCommon page = new CPageCommon(setup);
		Field button = CPageCommon.class.getDeclaredField("m_butCopyCalib");
		button.setAccessible(true);
		AbstractButton copy = (AbstractButton) button.get(page);

		SwingUtilities.invokeLater(copy::doClick);
		JFileChooser target = inDialog(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			target.setSelectedFile(calib.toFile());
			target.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> {});

		assertEquals("gain 1.5", Files.readString(calib.resolve("sensor.cal")));
	}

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

	/** Ceph levels stored without autolevels go back unchanged when the page is confirmed. */
	@Test
	void cephLevelsStayWhenConfirmedWithAutolevelsOff(@TempDir Path dir) throws Exception
	{
		Path ini = dir.resolve("didapi.ini");
		Files.write(ini, List.of("[GUI]", "PanSelected = 1", "PanDeviceName = ProMax Ethernet"));
		CSetup setup = new CSetup();
		CSetup.m_IniReader = new RxIniReader(ini.toString());
		new CPageSetup(setup);

		// the ceph sensor holds the default clip levels, 0.010 each, and autolevels off
		new CPreprocessCephPage(setup).OnOK();
		assertEquals("0.01", CSetup.m_IniReader.getParameter("DIMAX2_C", "ClipHighPct", ""));
		assertEquals("0.01", CSetup.m_IniReader.getParameter("DIMAX2_C", "ClipLowPct", ""));
	}

	/** A level typed wrong on the intraoral page still lets OK save the page. */
	@Test
	void intraPageSavesWithLevelTypedWrong(@TempDir Path dir) throws Exception
	{
		Path ini = dir.resolve("didapi.ini");
		Files.write(ini, List.of("[GUI]", "IntraSelected = 1", "IntraControlName = ProSensor Ethernet"));
		CSetup setup = new CSetup();
		CSetup.m_IniReader = new RxIniReader(ini.toString());
		new CPageSetup(setup);

		CPreprocessIntraPage page = new CPreprocessIntraPage(setup);
		page.m_inpProWhite.setText("0,5");
		page.m_inpProGamma.setText("0.8");
		page.OnOK();
		assertEquals("0.8", CSetup.m_IniReader.getParameter("PROSENSOR", "Gamma", ""));
	}

	/** A saved device or box that is not in its table builds the pages as if none were chosen. */
	@Test
	void pagesBuildWithUnknownSavedDevice(@TempDir Path dir) throws Exception
	{
		Path ini = dir.resolve("didapi.ini");
		Files.write(ini, List.of("[GUI]", "PanSelected = 1", "PanDeviceName = Old Unit",
				"IntraSelected = 1", "IntraControlName = Old Box"));
		CSetup setup = new CSetup();
		CSetup.m_IniReader = new RxIniReader(ini.toString());
		new CPageSetup(setup);

		assertNull(new CPreprocessPanPage(setup).m_sensor);
		assertNull(new CPreprocessIntraPage(setup).m_sensor);
		new CPagePreProc(setup);
	}

	/** The older pan sensor's values are shown, and saved in its own section, not the newer one's. */
	@Test
	@SuppressWarnings("unchecked")
	void olderPanSensorValuesAreShownAndSavedInTheirSection(@TempDir Path dir) throws Exception
	{
		Path ini = dir.resolve("didapi.ini");
		Files.write(ini, List.of("[GUI]"));
		CSetup setup = new CSetup();
		CSetup.m_IniReader = new RxIniReader(ini.toString());
		CSensorDimax1 sensor = new CSensorDimax1();
		sensor.m_sensorData.setGamma(0.8);
		CProlineDimax1 device = new CProlineDimax1(0, sensor, null);
		setup.getPanHash().put(device.getHashKey(), device);
		setup.setPanDeviceName(device.getHashKey());

		CPreprocessPanPage page = new CPreprocessPanPage(setup);
		assertEquals("0.8", page.m_inpDimax1Gamma.getText());
		page.m_inpDimax1White.setText("0.3");
		page.OnOK();
		assertEquals("0.3", CSetup.m_IniReader.getParameter("DIMAX", "ClipHighPct", ""));
		assertEquals("", CSetup.m_IniReader.getParameter("DIMAX2_P", "ClipHighPct", ""));
	}

	/** DICE and FMH held by the sensor are shown, and go back unchanged when the page is confirmed. */
	@Test
	void intraDiceAndFmhStayWhenConfirmed(@TempDir Path dir) throws Exception
	{
		Path ini = dir.resolve("didapi.ini");
		Files.write(ini, List.of("[GUI]", "IntraSelected = 1", "IntraControlName = ProSensor Ethernet"));
		CSetup setup = new CSetup();
		CSetup.m_IniReader = new RxIniReader(ini.toString());
		new CPageSetup(setup);
		CBaseIntraBox box = (CBaseIntraBox) setup.getIntraHash().get("ProSensor Ethernet");
		box.getSensorBase().m_sensorData.setDICE(true);
		box.getSensorBase().m_sensorData.setFMH(true);

		new CPreprocessIntraPage(setup).OnOK();
		assertEquals("1", CSetup.m_IniReader.getParameter("PROSENSOR", "LogFilter", ""));
		assertEquals("1", CSetup.m_IniReader.getParameter("PROSENSOR", "Fmh", ""));
	}

	/** Devices unticked on the setup page stay unticked when the tool is started again. */
	@Test
	void untickedDevicesStayUntickedWhenReopened(@TempDir Path dir) throws Exception
	{
		Path ini = dir.resolve("didapi.ini");
		Files.write(ini, List.of("[GUI]", "IntraSelected = 1", "IntraControlName = ProSensor Ethernet",
				"PanSelected = 1", "PanDeviceName = ProMax Ethernet"));
		CSetup setup = new CSetup();
		CSetup.m_IniReader = new RxIniReader(ini.toString());
		CPageSetup page = new CPageSetup(setup);
		for (String name : new String[] { "m_cbUseIntra", "m_cbUsePan" })
		{
			Field box = CPageSetup.class.getDeclaredField(name);
			box.setAccessible(true);
			((AbstractButton) box.get(page)).doClick();
		}
		CSetup.m_IniReader.saveIni();

		CSetup reopened = new CSetup();
		CSetup.m_IniReader = new RxIniReader(ini.toString());
		assertFalse(new CPageSetup(reopened).isIntraSelected());
		assertFalse(reopened.getUsePanDevice());
	}
}
