package torrotor.module;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import sellemex.types.CImage;
import telravex.tools.ViewerImporterTest;
import telravex.ui.RxViewer;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;

/**
 * The viewer's 3D module turns rendering on, and a renderer of its image controller (the Java 3D
 * scene of a CubeRenderer with the rendering panel over it) draws the viewer's sample volume.
 */
public class Img3DViewerModuleRendererTest
{
	@Test
	public void moduleRendersTheSampleVolume() throws Exception
	{
		RxViewer viewer = new RxViewer(new String[0]);
		Img3DViewerModule module = new Img3DViewerModule(viewer);
		module.initModule(viewer);
		// initModule must have turned rendering on, or the drawing below means nothing.
		assertTrue(module.m_RenderingEnabled, "the viewer's 3D module does not render");

		CImage volume = ViewerImporterTest.sampleVolume();
		ImageController controller = module.getImageController();
		controller.setCImage(volume, 0);
		// without the implant controls, as the Ceph view builds its own: their scene objects are
		// static, and the 3D viewer's test in this JVM holds them in its module's renderer
		CubeRenderer cubeRenderer = new CubeRenderer(controller, 1, null, null, false);
		RendererPanelRT rendererPanel = new RendererPanelRT(module, controller, cubeRenderer, true);
		rendererPanel.setImage(volume.getRawImage(), 1, 1, true);

		RayTracingPanel view = rendererPanel.getRayTracingPanel();
		// The view and the target image are both 96 x 96, so (48, 48) is the middle and (2, 2) a
		// corner.
		view.setSize(96, 96);
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		view.paintRenderedImage(g);
		g.dispose();
		// Frees the render buffers once the frame has been drawn into the image.
		view.clearBuffers();

		// the ball lies in the middle of the view, the corners see past the volume
		int middle = image.getRGB(48, 48) & 0xFF, corner = image.getRGB(2, 2) & 0xFF;
		assertTrue(middle > corner + 50, "middle " + middle + ", corner " + corner);
	}
}
