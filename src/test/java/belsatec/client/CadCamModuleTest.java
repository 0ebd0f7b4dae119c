package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.Test;

import sytavio.txplan.JTreeTable;
import sytavio.txplan.TreeTableModel;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;

import solmetra.types.CPatient;

import torrotor.module.Img3DModule;
import torrotor.module.ImgCadCamModule;
import torrotor.res.ResImg3D;

import vallanix.tools.CadCamImporter;

/**
 * The CAD/CAM module against the server stand-in: the STL scan that a CAD/CAM session leaves in
 * its case folder is imported into the patient as the module's launcher does when the session
 * ends; with the patient opened again, the case lists the scan, and the case list's "View STL" shows
 * it in the 3D module's surface view.
 */
public class CadCamModuleTest {

	@Test
	public void importedScanIsListedAndOpensAgain() throws Exception {
		RxApplication app = loggedIn();
		CPatient patient = openNewPatient("Scan" + System.nanoTime());
		ImgCadCamModule cadcam = (ImgCadCamModule) app.getServiceProvider(ICadCamServices.class);
		Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		onEDT(() -> app.selectModule(cadcam, false));
		assertSame(cadcam, app.getCurrentModule());

		// the case folder as the session leaves it: a tetrahedron in stl/Prep.stl (binary STL)
		File caseFolder = Files.createTempDirectory("case").toFile();
		File stl = new File(caseFolder, CadCamImporter.STL_FOLDER + "/Prep.stl");
		stl.getParentFile().mkdirs();
		float[][] corners = { { 0, 0, 0 }, { 10, 0, 0 }, { 0, 10, 0 }, { 0, 0, 10 } };
		int[][] faces = { { 0, 2, 1 }, { 0, 1, 3 }, { 0, 3, 2 }, { 1, 2, 3 } };
		ByteBuffer data = ByteBuffer.allocate(84 + 50 * faces.length).order(ByteOrder.LITTLE_ENDIAN);
		data.position(80);
		data.putInt(faces.length);
		for (int[] f : faces) {
			data.putFloat(0).putFloat(0).putFloat(0);
			for (int c : f)
				data.putFloat(corners[c][0]).putFloat(corners[c][1]).putFloat(corners[c][2]);
			data.putShort((short) 0);
		}
		Files.write(stl.toPath(), data.array());

		// imported as the launcher does: the case first, then the STL folder into it
		String scanID = "" + System.currentTimeMillis();
		LinkedList<CImage> scans = new LinkedList<CImage>();
		CImage caseImage = CadCamImporter.importCadcamContents(img3d, img3d.m_ImagingProxy, null, patient, scans,
				caseFolder.getPath(), null, null, null, scanID, new File(caseFolder.getParent(), scanID + ".zip").getPath(),
				CadCamImporter.RUN_MODE_NEW, new HashMap<>(), 0, false, true);
		assertNotNull(caseImage, "the case is not stored");
		CadCamImporter.importSTLdir(img3d, img3d.m_ImagingProxy, caseImage, scans, caseFolder.getPath(), scanID,
				CadCamImporter.RUN_MODE_NEW, new HashMap<>());
		assertEquals(1, scans.size(), "the scan is not stored");
		onEDT(() -> cadcam.addToCaseList(caseImage, scans));

		// the patient opened again: the case lists the scan, read back from the server
		onEDT(() -> app.closePatient());
		onEDT(() -> app.setActivePatient(patient));
		onEDT(() -> app.selectModule(cadcam, false));
		int scanImageID = scans.getFirst().getImageID();
		ArrayList<CImage> listed = waitFor(() -> {
			ArrayList<CImage> l = cadcam.getCurrentCaseSTLs(caseImage.getImageID());
			return (l != null && !l.isEmpty()) ? l : null;
		});
		assertNotNull(listed, "the case does not list the scan");
		assertEquals(scanImageID, listed.get(0).getImageID());

		// the scan's row, under its case, opened from the list's menu as the user does
		JTreeTable table = find(cadcam, JTreeTable.class, t -> true);
		JTree tree = (JTree) table.getDefaultRenderer(TreeTableModel.class);
		onEDT(() -> {
			for (int r = 0; r < tree.getRowCount(); r++)
				tree.expandRow(r);
		});
		Integer scanRow = waitFor(() -> {
			for (int r = 0; r < tree.getRowCount(); r++) {
				if ("Prep".equals(tree.getPathForRow(r).getLastPathComponent().toString()))
					return r;
			}
			return null;
		});
		assertNotNull(scanRow, "the case list shows no row of the scan");
		Rectangle row = table.getCellRect(scanRow, 0, true);
		onEDT(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON3_DOWN_MASK, row.x + 5, row.y + row.height / 2, 1, false, MouseEvent.BUTTON3)));
		JMenuItem open = waitFor(() -> Arrays.stream(Window.getWindows()).map(w -> find(w, JMenuItem.class,
				i -> ResImg3D.L_VIEW_STL.equals(i.getText()) && i.isShowing())).filter(Objects::nonNull).findFirst().orElse(null));
		assertNotNull(open, "the case list has no view menu for the scan");
		onEDT(() -> {
			MenuSelectionManager.defaultManager().clearSelectedPath();
			open.doClick();
		});
		CImage shown = waitFor(() -> img3d.m_SurfaceScanUI != null ? img3d.m_SurfaceScanUI.getCurrentScan() : null);
		assertNotNull(shown, "the scan is not shown");
		assertEquals(scanImageID, shown.getImageID());
		assertSame(img3d, app.getCurrentModule());
	}

	@Test
	public void failedOrderUploadIsNotTakenAsStored() throws Exception {
		RxApplication app = loggedIn();
		openNewPatient("Order" + System.nanoTime());
		ImgCadCamModule cadcam = (ImgCadCamModule) app.getServiceProvider(ICadCamServices.class);
		Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		onEDT(() -> app.selectModule(cadcam, false));
		File order = File.createTempFile("order", ".xml");
		Files.write(order.toPath(), "<java/>".getBytes());
		// the server is lost while the order is stored
		IImagingProxy server = img3d.m_ImagingProxy;
		img3d.m_ImagingProxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IImagingProxy.class }, (p, m, a) -> {
					throw new RemoteException("connection lost");
				});
		try {
			assertThrows(RuntimeException.class, () -> cadcam.saveCadCamOrder(null, null, null, null, order));
		} finally {
			img3d.m_ImagingProxy = server;
		}
	}
}
