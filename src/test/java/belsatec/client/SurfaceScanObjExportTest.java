package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import sellemex.iclient.I3DImagingServices;

import torrotor.module.Img3DModule;

/**
 * The surface view's export as OBJ: an imported STL model shown in the view is written as OBJ, and
 * the export names the file it wrote.
 */
public class SurfaceScanObjExportTest {

	@Test
	public void importedModelIsExportedAsObj() throws Exception {
		RxApplication app = loggedIn();
		openNewPatient("Obj" + System.nanoTime());
		Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		onEDT(() -> app.selectModule(img3d, false));

		// a tetrahedron as binary STL
		float[][] corners = { { 0, 0, 0 }, { 10, 0, 0 }, { 0, 10, 0 }, { 0, 0, 10 } };
		// Four faces, each a triangle of three corners.
		int[][] faces = { { 0, 2, 1 }, { 0, 1, 3 }, { 0, 3, 2 }, { 1, 2, 3 } };
		// 84 + 50 * 4 = 284 bytes: header, count and one 50 byte record for each face.
		ByteBuffer data = ByteBuffer.allocate(84 + 50 * faces.length).order(ByteOrder.LITTLE_ENDIAN);
		data.position(80);
		data.putInt(faces.length);
		for (int[] f : faces) {
			data.putFloat(0).putFloat(0).putFloat(0);
			for (int c : f)
				data.putFloat(corners[c][0]).putFloat(corners[c][1]).putFloat(corners[c][2]);
			data.putShort((short) 0);
		}
		File stl = File.createTempFile("scan", ".stl");
		Files.write(stl.toPath(), data.array());
		// Queued, so this thread can poll for the shown model.
		SwingUtilities.invokeLater(() -> img3d.import3DService(stl.getPath()));
		// m_SurfaceScanUI is null until the import has made the surface view.
		assertNotNull(waitFor(() -> img3d.m_SurfaceScanUI != null ? img3d.m_SurfaceScanUI.getCurrentScan() : null), "the model is not shown");

		File folder = Files.createTempDirectory("obj").toFile();
		LinkedList<String> written = new LinkedList<String>();
		// Run on the event thread; the returned names are copied into the list the test keeps.
		onEDT(() -> written.addAll(img3d.m_SurfaceScanUI.exportAllVisibleSurfaceScans(folder.getPath(), "model", 1, false, true)));
		assertEquals(1, written.size(), "the export names no file");
		// The name is put in the message so a failure shows the path.
		assertTrue(new File(written.getFirst()).isFile(), "the named file is not written: " + written.getFirst());
	}
}
