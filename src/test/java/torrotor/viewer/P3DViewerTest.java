package torrotor.viewer;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import telravex.tools.ViewerImporterTest;
import torrotor.module.Img3DViewerModule;
import torrotor.renderer.RayTracingPanel;

/**
 * Starts the 3D viewer program on a small volume, as its command line "img=" does, and waits for
 * the volume's slices in its window, which fits the screen and renders the volume.
 */
public class P3DViewerTest {

	@Test
	public void startShowsSlicesOfTheGivenVolume() throws Exception {
		File volume = ViewerImporterTest.writeSampleData()[2];
		P3DViewer.main(new String[] { "img=" + volume.getPath() });

		final BufferedImage[] slice = new BufferedImage[1];
		final JFrame[] frame = new JFrame[1];
		final Img3DViewerModule[] module = new Img3DViewerModule[1];
		// Polls every 100 ms for up to 300 rounds, about 30 s, until the middle slice shows the
		// bright centre.
		for (int i = 0; i < 300 && !bright(slice[0]); i++) {
			Thread.sleep(100);
			// The frames and the viewer's components are read on the event thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (Frame f : Frame.getFrames()) {
						if (f.isVisible() && f instanceof JFrame && ((JFrame)f).getContentPane().getComponentCount() > 0
								&& ((JFrame)f).getContentPane().getComponent(0) instanceof Img3DViewerModule) {
							frame[0] = (JFrame)f;
							module[0] = (Img3DViewerModule)frame[0].getContentPane().getComponent(0);
							// The slice image is read only once the controller holds a volume;
							// before that, the panel has nothing to show.
							if (module[0].getImageController().getCImage() != null)
								slice[0] = module[0].getVoxelCubeUI().getPanel("Z").m_Image;
						}
					}
				}
			});
		}
		assertNotNull(frame[0]);
		// the window fits the screen, and the volume is rendered in 3D as no -no3d was given: the
		// rendering view shows the ball through the scene drawn over it
		final BufferedImage[] rendered = new BufferedImage[1];
		// Polls in the same way until the rendering view paints a bright centre.
		for (int i = 0; i < 300 && !bright(rendered[0]); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					RayTracingPanel view = (RayTracingPanel)findRayTracingPanel(frame[0].getContentPane());
					// Above 2 pixels each way, the image can be created and bright() can read
					// pixel (1, 1) as well as the centre.
					if (view != null && view.getWidth() > 2 && view.getHeight() > 2) {
						rendered[0] = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
						Graphics2D g = rendered[0].createGraphics();
						// Painting into an off-screen image keeps the check independent of what
						// the screen shows.
						view.paint(g);
						g.dispose();
					}
				}
			});
		}
		assertTrue(bright(rendered[0]), "the volume is not rendered");
		// The height is read before dispose, which closes the window.
		int frameHeight = frame[0].getHeight();
		frame[0].dispose();
		assertTrue(frameHeight <= frame[0].getGraphicsConfiguration().getBounds().height);
		assertTrue(module[0].m_RenderingEnabled);
		// no license file here: the viewer runs unlicensed
		assertNull(P3DViewer.m_License);
		assertNotNull(slice[0]);
		assertTrue(bright(slice[0]));
	}

	/** The first rendering view in the container's tree. */
	private static Component findRayTracingPanel(Container c) {
		// Depth-first search: a direct child is checked before its own children.
		for (Component child : c.getComponents()) {
			if (child instanceof RayTracingPanel)
				return child;
			if (child instanceof Container) {
				Component found = findRayTracingPanel((Container)child);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The sample volume's middle slice is bright in the centre and dark at the corner. */
	private static boolean bright(BufferedImage slice) {
		// The centre's blue channel has to exceed the corner's by more than 100, so a uniform or
		// empty image never counts as bright.
		return slice != null && (slice.getRGB(slice.getWidth() / 2, slice.getHeight() / 2) & 0xff) > (slice.getRGB(1, 1) & 0xff) + 100;
	}
}
