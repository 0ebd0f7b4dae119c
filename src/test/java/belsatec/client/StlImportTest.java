package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import sellemex.iclient.I3DImagingServices;

import torrotor.module.Img3DModule;

/**
 * The 3D module's import of a file named .stl that holds no STL ends in the module's message on
 * the malformed STL, and its progress dialog closes.
 */
public class StlImportTest {

	@Test
	public void wrongStlFileEndsInTheModulesMessage() throws Exception {
		RxApplication app = loggedIn();
		openNewPatient("Stl" + System.nanoTime());
		Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		onEDT(() -> app.selectModule(img3d, false));
		File stl = File.createTempFile("scan", ".stl");
		Files.write(stl.toPath(), "not a surface scan\n".getBytes("US-ASCII"));

		// imported as the module's 3D import does with the file the user picked
		SwingUtilities.invokeLater(() -> img3d.import3DService(stl.getPath()));
		// the surface view is made first, which may take a while
		JOptionPane message = null;
		for (int i = 0; i < 3 && message == null; i++)
			message = waitFor(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
					.map(w -> find(w, JOptionPane.class, p -> p.getMessageType() == JOptionPane.ERROR_MESSAGE))
					.filter(p -> p != null).findFirst().orElse(null));
		assertNotNull(message, "the import shows no message");
		assertEquals("Vertices:0 Bytes:" + stl.length(), message.getMessage());
		assertNull(Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && find(w, JProgressBar.class, b -> true) != null)
				.findFirst().orElse(null), "the progress dialog stays open");
		Window shown = SwingUtilities.getWindowAncestor(message);
		onEDT(() -> shown.dispose());
	}
}
