package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxApplication;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import solmetra.types.CPatient;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;

/** The guide order zip holds the volume as DICOM and, for the implants' guide, the plan. */
class GuideOrderTest
{
	@Test
	void orderZipHoldsTheVolumeAndForImplantsThePlan() throws Exception
	{
		int n = 16;
		short[][] voxels = new short[n][n * n];
		for (int z = 4; z < 12; z++)
			for (int i = 0; i < n * n; i++)
				voxels[z][i] = 2000;
		ImageInfo info = new ImageInfo();
		info.setImageType(CImage.TYPE_CBCT);
		info.setImageSubType(CImage.IST_3D_IMAGE);
		info.setPixelSize(300);
		CImage volume = new CImage(info, null);
		volume.setRawImage(new RawImage(n, n, n, voxels, null));
		volume.set3DViews(new java.util.LinkedList<>());
		Implant implant = new Implant();
		implant.setModel("GT-4010");
		volume.addImplant(new CImplant(implant));
		ImageController controller = new ImageController(null, null, null, null, false, null, null);
		controller.setCImage(volume, 0);

		Img3DModule module = new Img3DModule();
		module.m_App = (IRxApplication) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRxApplication.class }, (proxy, method, args) -> null);
		module.m_ClientWorkstation = new Device();
		Person person = new Person();
		person.setLastName("Guide");
		module.m_CPatient = new CPatient(person, null);

		HashMap<String, String> implants = entries(new GuideOrder(module, controller, 0).createOrder());
		assertEquals(2, implants.size());
		assertTrue(implants.get("Rx3D.DCM").startsWith("DICM", 128));
		assertTrue(implants.get("Rx3D.xml").contains("GT-4010"));

		HashMap<String, String> volumeOnly = entries(new GuideOrder(module, controller, 1).createOrder());
		assertEquals(1, volumeOnly.size());
		assertTrue(volumeOnly.get("Rx3D.DCM").startsWith("DICM", 128));
	}

	/** The entries of the zip by name, their bytes as ISO-8859-1 text. */
	private static HashMap<String, String> entries(String zip) throws Exception
	{
		HashMap<String, String> map = new HashMap<String, String>();
		try (ZipFile zf = new ZipFile(zip))
		{
			for (ZipEntry e : java.util.Collections.list(zf.entries()))
				map.put(e.getName(), new String(zf.getInputStream(e).readAllBytes(), "ISO-8859-1"));
		}
		return map;
	}
}
