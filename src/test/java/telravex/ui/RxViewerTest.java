package telravex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvitec.module.XRayViewerModule;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;
import telravex.dicom.DicomImportDlg;
import telravex.tools.ViewerImporterTest;

/**
 * Starts the viewer as its command line does, with two 2D images to import, and opens one of
 * them in the 2D module.
 */
public class RxViewerTest {

	/**
	 * Disposes every frame, so findModule in a later test cannot pick up a module from an earlier
	 * viewer.
	 */
	@AfterEach
	public void closeWindows() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	@Test
	public void startImportsImagesAndOpensOneIn2dModule() throws Exception {
		File[] files = ViewerImporterTest.writeSampleData();
		// The image paths follow "altimages", each separated by '*'.
		RxViewer.main(new String[] { "altimages*" + files[0] + "*" + files[1] });

		XRayViewerModule module = null;
		ArrayList<CDecodedImage> images = null;
		// Polls every 100 ms for up to 60 s until the module is found and holds both imports.
		for (int i = 0; i < 600 && (images == null || images.size() < 2); i++) {
			Thread.sleep(100);
			if (module == null)
				module = findModule();
			ImgContext ctx = module != null ? module.getImageContext() : null;
			images = ctx != null ? ctx.getImages() : null;
		}
		assertNotNull(module, "the viewer shows no 2D module");
		assertNotNull(images, "the 2D module holds no images");
		assertEquals(2, images.size());
		final XRayViewerModule xray = module;
		final CDecodedImage pan = images.get(0);
		// Runs on the EDT and waits, so the open images read below already include the added one.
		SwingUtilities.invokeAndWait(() -> xray.addImageToView(pan.getImageID(), false));

		LinkedList<CDecodedImage> open = xray.getOpenImages(true);
		assertEquals(1, open.size());
		assertEquals(pan.getImageID(), open.getFirst().getImageID());
		// 480 is the width the sample panoramic was written with.
		assertEquals(480, open.getFirst().getImage().getWidth());
	}

	/**
	 * A start on a folder that holds only a zip of a 2D image imports that image, and the search
	 * folder given as well is not searched: its DICOM files would open the DICOM import dialog.
	 */
	@Test
	public void startOnZipFolderImportsOnlyTheZip(@TempDir File folder, @TempDir File search) throws Exception {
		ViewerImporterTest.writeSampleZip(folder);
		File volume = ViewerImporterTest.writeSampleData()[2];
		for (String name : new String[] { "a.dcm", "b.dcm" })
			Files.copy(volume.toPath(), new File(search, name).toPath());
		RxViewer.main(new String[] { "altimagepath*" + folder, "searchfolder=" + search });

		XRayViewerModule module = null;
		ArrayList<CDecodedImage> images = null;
		for (int i = 0; i < 600 && (images == null || images.isEmpty()); i++) {
			Thread.sleep(100);
			if (module == null)
				module = findModule();
			ImgContext ctx = module != null ? module.getImageContext() : null;
			images = ctx != null ? ctx.getImages() : null;
		}
		assertNotNull(images, "the 2D module holds no images");
		// After the zip's image has arrived, waits 2 s more so that a DICOM import dialog from the
		// search folder would have had time to show.
		Thread.sleep(2000);
		for (Window w : Window.getWindows())
			assertFalse(w instanceof DicomImportDlg && w.isShowing(), "the DICOM import dialog opens");
		// One image means only the zip was imported and neither search folder DICOM was.
		assertEquals(1, module.getImageContext().getImages().size());
	}

	/**
	 * Returns a module only from a frame that is showing, which passes over frames already
	 * disposed.
	 */
	private static XRayViewerModule findModule() {
		for (Frame f : Frame.getFrames()) {
			XRayViewerModule m = find(f);
			if (m != null && f.isShowing())
				return m;
		}
		return null;
	}

	/**
	 * Depth-first search through the component tree; returns the first module found.
	 */
	private static XRayViewerModule find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof XRayViewerModule)
				return (XRayViewerModule)child;
			if (child instanceof Container) {
				XRayViewerModule m = find((Container)child);
				if (m != null)
					return m;
			}
		}
		return null;
	}
}
