package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.importSampleVolume;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.media.j3d.Canvas3D;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.res.img.ResImg;

import ralradex.res.RxText;

import sellemex.iclient.I3DImagingServices;
import sellemex.types.CImplant;

import torrotor.module.Img3DModule;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RxBranchGroup;
import torrotor.res.ResImg3D;
import torrotor.ui.STLImportDialog;

/**
 * The 3D module's surface scan import and tooth segmentation on the sample volume: the import
 * wizard takes the volume marker clicked in the module's rendering once the model marker is set,
 * and a tooth picked on the tooth map after a brush stroke enables Finish, which adds the segmented
 * tooth to the volume. The wizard's OK adds the surface to the volume and shows it; both meshes are
 * stored on the server.
 */
public class SurfaceImportAndSegmentationTest {

	@Test
	public void importWizardTakesTheVolumeMarker() throws Exception {
		Img3DModule img3d = openSampleVolume("Scan");
		File stl = Files.createTempFile("block", ".stl").toFile();
		// A box of 20 by 12 by 8 mm as binary STL.
		Files.write(stl.toPath(), blockSTL(20, 12, 8));

		// the tool bar's IOS import, clicked
		JComponent ios = Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.map(w -> find(w, JComponent.class, c -> c.isShowing() && ResImg3D.TIP_IOS_IMPORT.equals(c.getToolTipText())))
				.filter(c -> c != null).findFirst().orElse(null);
		// Press and release are posted separately, as the window system delivers a real click.
		post(new MouseEvent(ios, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false,
				MouseEvent.BUTTON1));
		post(new MouseEvent(ios, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		STLImportDialog wizard = showing(STLImportDialog.class);
		assertNotNull(wizard, "the import wizard does not open");

		// the model chosen in the wizard's file chooser
		JButton select = find(wizard, JButton.class, b -> (RxText.L_SELECT + "...").equals(b.getText()));
		// Queued, since the click opens a modal file chooser that would hold this call.
		SwingUtilities.invokeLater(() -> select.doClick());
		JFileChooser chooser = waitFor(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.map(w -> find(w, JFileChooser.class, c -> true)).filter(c -> c != null).findFirst().orElse(null));
		// Selecting and approving in one event thread step answers the chooser as the user's pick
		// and Open would.
		onEDT(() -> {
			chooser.setSelectedFile(stl);
			chooser.approveSelection();
		});

		// the model marker: a right click on the model in the middle of the wizard's view
		Canvas3D model = find(wizard, Canvas3D.class, c -> true);
		// The canvas must be laid out before its centre means anything; the fixed pause then gives
		// the model time to be drawn, as nothing here signals that.
		waitFor(() -> model.isShowing() && model.getWidth() > 0);
		Thread.sleep(1000);
		post(new MouseEvent(model, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
				model.getWidth() / 2, model.getHeight() / 2, 1, false, MouseEvent.BUTTON3));
		// waitFor is given 1 or null, so the assert sees 1 only once the wizard has reached step
		// 1.
		assertEquals(Integer.valueOf(1), waitFor(() -> wizard.getStep() == 1 ? 1 : null), "the model marker is not set");

		// the volume marker: a left click on the volume surface in the middle of the rendering
		RayTracingPanel rendering = img3d.getRayTracingPanel();
		int x = rendering.getWidth() / 2, y = rendering.getHeight() / 2;
		post(new MouseEvent(rendering, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
				false, MouseEvent.BUTTON1));
		post(new MouseEvent(rendering, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
		assertEquals(Integer.valueOf(2), waitFor(() -> wizard.getStep() == 2 ? 2 : null), "the volume marker does not register");
		// One volume marker is recorded for the first pair.
		assertEquals(1, rendering.m_BallBackupsCoordsVolumeImport.size());

		// the other two pairs, then OK: the surface is stored, added to the volume and shown
		for (int i = 1; i < 3; i++) {
			// i 1 gives step 2 and d -20, i 2 gives step 4 and d 20, so the pairs sit left-below
			// and right-above the centre, with the same offsets on model and volume.
			int step = 2 * i, d = 40 * i - 60;
			post(new MouseEvent(model, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
					model.getWidth() / 2 + d, model.getHeight() / 2 - d / 2, 1, false, MouseEvent.BUTTON3));
			// Only the model click's step is checked here; the volume clicks are checked by the
			// marker count after the loop.
			assertEquals(Integer.valueOf(step + 1), waitFor(() -> wizard.getStep() == step + 1 ? step + 1 : null));
			post(new MouseEvent(rendering, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x + d, y - d / 2,
					1, false, MouseEvent.BUTTON1));
			post(new MouseEvent(rendering, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x + d, y - d / 2, 1, false,
					MouseEvent.BUTTON1));
		}
		// Three pairs of markers.
		assertEquals(3, rendering.m_BallBackupsCoordsVolumeImport.size());
		JButton ok = find(wizard, JButton.class, b -> RxText.L_OK.equals(b.getText()));
		// Queued, so this thread can wait for the wizard to close.
		SwingUtilities.invokeLater(() -> ok.doClick());
		assertTrue(waitFor(() -> !wizard.isShowing()), "the wizard stays open");
		// The surface is taken as the volume's implant of type 4.
		CImplant surface = waitFor(() -> img3d.getImageController().getCImage().getImplants().stream()
				.filter(i -> i.getImplant().getImplantType() == 4).findFirst().orElse(null));
		assertNotNull(surface, "the surface is not added to the volume");
		byte[] mesh = img3d.getImageController().getBinaryFileBytes(surface.getImplant().getSourceFile());
		// More than 84 bytes, the length of a binary STL with no facets, so some mesh data was
		// read back.
		assertTrue(mesh != null && mesh.length > 84, "the mesh is not stored");
		// The renderer is reached through the rendering's RendererPanelRT ancestor.
		RxBranchGroup shown = ((RendererPanelRT) SwingUtilities.getAncestorOfClass(RendererPanelRT.class, rendering)).getCubeRenderer()
				.getIOScanDynamicBranchGroups().values().stream().findFirst().orElse(null);
		// Visibility alone is not enough: the parent's child mask must have this child's bit set
		// as well.
		assertTrue(shown != null && shown.isVisible() && shown.getParent() != null
				&& shown.getParent().getChildMask().get(shown.getParent().indexOfChild(shown)), "the surface is not shown");
	}

	@Test
	public void toothPickedAfterABrushStrokeEnablesFinish() throws Exception {
		Img3DModule img3d = openSampleVolume("Teeth");
		// Matched by tool tip or text.
		AbstractButton tool = showingButton(ResImg3D.L_TOOTH_SEGMENTATION);
		onEDT(() -> tool.doClick());
		// The Finish button appearing marks the panel as open.
		JButton finish = waitFor(() -> (JButton) showingButton(ResImg.L_FINISH));
		assertNotNull(finish, "the tooth segmentation panel does not open");

		// a brush stroke on the axial slice, released right after its last move as a hand's is: held
		// still, the smallest brush's sphere (3 voxels on this zoomed-in slice) shrinks away under the
		// level set's curvature before the release stops it
		Component slice = img3d.getVoxelCubeUI().getPanel("Z").getSlicePanelPainter();
		// The stroke starts at the slice's centre.
		int x = slice.getWidth() / 2, y = slice.getHeight() / 2;
		post(new MouseEvent(slice, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
				MouseEvent.BUTTON1));
		// Posted directly, without post's 300 ms pause, so the release follows the move at once.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(slice, MouseEvent.MOUSE_DRAGGED,
				System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x + 5, y + 3, 1, false, MouseEvent.BUTTON1));
		post(new MouseEvent(slice, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x + 5, y + 3, 1, false, MouseEvent.BUTTON1));
		// An empty event thread task returns only after the events queued before it are handled,
		// so Finish is read after the stroke.
		onEDT(() -> {
		});
		assertFalse(finish.isEnabled(), "Finish is enabled before a tooth is picked");

		// tooth 8 picked on the map, where the map shows it (22 pixel icon at 118, 16): the click
		// goes to whatever lies there, as a user's would
		Component map = find(SwingUtilities.getWindowAncestor(finish), Component.class,
				c -> c.getClass().getSimpleName().equals("ToothMapView"));
		Container parent = map.getParent();
		// 129, 27 is the icon's centre: 118 + 22 / 2 and 16 + 22 / 2, from the map's own corner.
		Point at = new Point(map.getX() + 129, map.getY() + 27);
		// The point is turned into the deepest component's own coordinates, so anything lying over
		// the map gets the press.
		Component target = SwingUtilities.getDeepestComponentAt(parent, at.x, at.y);
		Point p = SwingUtilities.convertPoint(parent, at, target);
		// Only a press is posted; Finish is expected to follow from it.
		post(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false,
				MouseEvent.BUTTON1));
		assertTrue(waitFor(() -> finish.isEnabled()), "Finish stays disabled");

		// Finish: the segmented tooth is added to the volume, its mesh stored on the server
		onEDT(() -> finish.doClick());
		// The segmented tooth is the volume's implant of type 5.
		CImplant tooth = waitFor(() -> img3d.getImageController().getCImage().getImplants().stream()
				.filter(i -> i.getImplant().getImplantType() == 5).findFirst().orElse(null));
		assertNotNull(tooth, "Finish adds no tooth to the volume");
		byte[] mesh = img3d.getImageController().getBinaryFileBytes(tooth.getImplant().getSourceFile());
		// The same 84 byte bound as for the surface's mesh.
		assertTrue(mesh != null && mesh.length > 84, "the tooth's mesh is not stored");
	}

	/** Opens a new patient in the 3D module's explorer with the sample volume imported through its 3D import. */
	private static Img3DModule openSampleVolume(String name) throws Exception {
		RxApplication app = loggedIn();
		openNewPatient(name + System.nanoTime());
		Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		importSampleVolume(img3d);
		// the explorer chosen in the menu of the module's view label
		onEDT(() -> img3d.setIndex(1));
		// The Z panel's image being set marks the slices as shown.
		assertNotNull(waitFor(() -> img3d.getVoxelCubeUI().isShowing() ? img3d.getVoxelCubeUI().getPanel("Z").m_Image : null),
				"the slices are not shown");
		return img3d;
	}

	/** The showing button of the module's tool bars or panels with that tool tip or text, or null. */
	private static AbstractButton showingButton(String tip) {
		// The first match over all showing windows; null when none matches.
		return Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.map(w -> find(w, AbstractButton.class, b -> b.isShowing() && (tip.equals(b.getToolTipText()) || tip.equals(b.getText()))))
				.filter(b -> b != null).findFirst().orElse(null);
	}

	/** Posts a mouse event to the event queue, as the window system does, and waits for it. */
	private static void post(MouseEvent e) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
		// A fixed pause, not a check that the event was handled; slow handlers may still be
		// running.
		Thread.sleep(300);
	}

	/** A binary STL of an x by y by z mm box with a corner at the origin. */
	private static byte[] blockSTL(float x, float y, float z) {
		float[][] c = new float[8][];
		for (int i = 0; i < 8; i++)
			c[i] = new float[] { (i & 1) * x, (i >> 1 & 1) * y, (i >> 2 & 1) * z };
		int[][] faces = { { 0, 2, 3, 1 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 4, 6, 2 }, { 1, 3, 7, 5 } };
		// An 80 byte header, a 4 byte count, then 50 bytes per facet: 84 + 12 * 50 = 684.
		ByteBuffer b = ByteBuffer.allocate(84 + 12 * 50).order(ByteOrder.LITTLE_ENDIAN);
		b.position(80);
		// 12 facets, two for each face of the box.
		b.putInt(12);
		for (int[] f : faces) {
			for (int[] t : new int[][] { { f[0], f[1], f[2] }, { f[0], f[2], f[3] } }) {
				// A zero normal; the three corners follow.
				b.putFloat(0).putFloat(0).putFloat(0);
				for (int v : t)
					b.putFloat(c[v][0]).putFloat(c[v][1]).putFloat(c[v][2]);
				// The two byte attribute count closes each facet.
				b.putShort((short) 0);
			}
		}
		return b.array();
	}
}
