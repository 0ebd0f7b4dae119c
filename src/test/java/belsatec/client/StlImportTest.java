package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import sellemex.iclient.I3DImagingServices;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

import torrotor.module.Img3DModule;

/**
 * The 3D module's import of a file named .stl: an ASCII STL is stored as a surface image of the
 * patient; a file that holds no STL closes the progress dialog and stores nothing.
 */
public class StlImportTest {

	@Test
	public void asciiStlIsStored() throws Exception {
		// The box is 20 by 12 by 8: bits 0, 1 and 2 of a corner's index give its x, y and z, so
		// corner 5 is (20, 0, 8).
		StringBuilder stl = new StringBuilder("solid box\n");
		int[][] faces = { { 0, 2, 3, 1 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 4, 6, 2 }, { 1, 3, 7, 5 } };
		for (int[] f : faces)
			for (int[] t : new int[][] { { f[0], f[1], f[2] }, { f[0], f[2], f[3] } }) {
				// The normals are written as zero.
				stl.append("  facet normal 0 0 0\n    outer loop\n");
				for (int v : t)
					stl.append("      vertex ").append((v & 1) * 20).append(' ').append((v >> 1 & 1) * 12).append(' ').append((v >> 2 & 1) * 8).append('\n');
				stl.append("    endloop\n  endfacet\n");
			}
		stl.append("endsolid box\n");

		CPatient patient = openNewPatient("Stl" + System.nanoTime());
		importFile(stl.toString().getBytes("US-ASCII"));
		// the progress dialog found may be the surface module start's, closed before the surface is stored
		assertTrue(waitFor(() -> images(patient).size() == 1), "the surface is not stored");
	}

	@Test
	public void wrongStlFileStoresNothing() throws Exception {
		CPatient patient = openNewPatient("Stl" + System.nanoTime());
		// binary, but not as long as the STL of its facet count
		importFile(new byte[100]);
		// All zero bytes give a facet count of 0, so an STL would be 84 bytes long, not 100.
		// importFile has already waited for the import to end, so no polling is needed here.
		assertEquals(0, images(patient).size(), "the wrong file is stored");
		// a file is not the received bytes the module's message speaks of
		assertNull(Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.map(w -> find(w, JOptionPane.class, p -> p.getMessageType() == JOptionPane.ERROR_MESSAGE))
				.filter(p -> p != null).findFirst().orElse(null), "the import shows a message");
	}

	/**
	 * Imports the bytes as a file named .stl on the open patient, as the module's 3D import does with
	 * the file the user picked, and waits until its progress dialog has closed and the module's
	 * threads the import started have ended.
	 */
	private static void importFile(byte[] content) throws Exception {
		RxApplication app = loggedIn();
		Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		onEDT(() -> app.selectModule(img3d, false));
		File stl = File.createTempFile("scan", ".stl");
		Files.write(stl.toPath(), content);

		// Windows and threads are noted before the import, so only the dialog and the threads it
		// adds are waited on.
		List<Window> before = Arrays.asList(Window.getWindows());
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		// Queued, so this thread stays free to watch for the dialog while the import runs on the
		// event thread.
		SwingUtilities.invokeLater(() -> img3d.import3DService(stl.getPath()));
		// the surface view is made first, which may take a while
		Window progress = null;
		// Up to three waits, as one may run out before the progress dialog appears.
		for (int i = 0; i < 3 && progress == null; i++)
			progress = waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> !before.contains(w) && find(w, JProgressBar.class, b -> true) != null)
					.findFirst().orElse(null));
		assertNotNull(progress, "the import shows no progress");
		Window shown = progress;
		assertTrue(waitFor(() -> !shown.isShowing()), "the progress dialog stays open");
		// the import's worker hides its progress dialog before its dispose on the event thread has
		// run, and closes the module's progress dialog again as it ends: a close of the same dialog
		// by the next test's patient open or import meanwhile leaves a pending close waiting forever
		assertTrue(waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> !running.contains(t.getKey())
				&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(Img3DModule.class.getName() + "$")))),
				"the import does not end");
	}

	/** The images of the patient that the server holds. */
	private static LinkedList<ImageInfo> images(CPatient patient) {
		ImageInfo filter = new ImageInfo();
		// Only the new patient's images are asked for.
		filter.setPatientID(patient.getPersonID());
		try {
			return loggedIn().getImagingProxy().getImageInfos(filter);
		} catch (Exception e) {
			// Rethrown unchecked, so the call fits inside the lambdas given to waitFor.
			throw new IllegalStateException(e);
		}
	}
}
