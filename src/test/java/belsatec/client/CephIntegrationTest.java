package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import renvitec.module.XRayModule;
import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import telravex.tools.ViewerImporterTest;

/**
 * The 2D module's ceph integration against the server stand-in: with an imported image open, the
 * ceph button writes the integration file, which has the ceph program open the image's file, and
 * runs up to the start of that program (not on this machine).
 */
public class CephIntegrationTest {

	@Test
	public void cephButtonRunsToTheStartOfTheCephProgram() throws Exception {
		RxApplication app = loggedIn();
		openNewPatient("Ceph" + System.nanoTime());
		XRayModule xray = (XRayModule) app.getServiceProvider(IImagingServices.class);
		File image = ViewerImporterTest.writeSampleData()[0];
		onEDT(() -> app.selectModule(xray, false));
		// The image is imported as a ceph image.
		onEDT(() -> xray.importImage(ResImg.L_IMPORT, image, false, new ImageInfo(), true, CImage.TYPE_CEPH, null, -1.0,
				false, false, false, null));
		CDecodedImage open = waitFor(() -> {
			LinkedList<CDecodedImage> images = xray.getOpenImages(true);
			return images.isEmpty() ? null : images.getFirst();
		});
		assertNotNull(open, "the imported image is not open");

		// the module writes its session's files in the temp folder: a new one
		File temp = Files.createTempDirectory("ceph").toFile();
		// The integration file is then looked for only under this new folder, so files left by
		// earlier runs are not found.
		System.setProperty("java.io.tmpdir", temp.getPath());
		// the module's ceph button, in its output tool bar (hidden on a screen as low as the tests')
		AbstractButton ceph = waitFor(() -> RomexisToolBar.m_SubToolBars.get(RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL).stream()
				.flatMap(t -> t.buttons.stream()).filter(b -> ResImg.L_CEPH_MODULE.equals(b.getName()) && b.isEnabled())
				.findFirst().orElse(null));
		assertNotNull(ceph, "no ceph button");
		// invokeLater, because the click ends in a message dialog that would hold up a blocking
		// call on the EDT.
		SwingUtilities.invokeLater(() -> ceph.doClick());

		// The ceph program is not installed here, so the launch fails. The failure message shows
		// that the steps before the launch, including writing the file, have run.
		JOptionPane failed = inDialog(JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith("Failed to launch"));
		assertNotNull(failed, "the start of the ceph program is not reached");
		Path xml = Files.walk(temp.toPath()).filter(f -> f.toString().endsWith("integration.xml")).findFirst().orElse(null);
		assertNotNull(xml, "no integration file");
		// The integration file names the image's file by its bare name, with no folders.
		String name = new File(open.getCImage().getStringAttrib(1)).getName();
		assertTrue(new String(Files.readAllBytes(xml), "UTF-8").contains("<Action type=\"open\" file=\"" + name + "\""),
				"the integration file does not open the image's file " + name);
	}
}
