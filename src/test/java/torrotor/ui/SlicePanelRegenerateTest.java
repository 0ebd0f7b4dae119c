package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;

/** A slice panel samples its slice image from the loaded volume. */
public class SlicePanelRegenerateTest
{
	@Test
	public void regenerateSamplesTheVolume()
	{
		int n = 32;
		// Each frame is one short array of n rows of n voxels, so voxel (x, y, z) sits at
		// data[z][y * n + x].
		short[][] data = new short[n][n * n];
		// a bright block in the middle of the cube, dark around it
		for (int z = 12; z < 20; z++)
			for (int y = 12; y < 20; y++)
				for (int x = 12; x < 20; x++)
					data[z][y * n + x] = 3000;
		CImage image = new CImage(null, new LinkedList<>(), new LinkedList<>());
		image.setRawImage(new RawImage(n, n, n, data, null));
		ImageController controller = new ImageController(null, null, null, null, false, null, null);
		controller.setCImage(image, 0);
		controller.updateLookupTable(4096, 2048);

		CubeOrientation orientation = controller.getNewCrossCubeOrientation(0);
		orientation.resetView(false);
		SlicePanel panel = new SlicePanel(orientation, null, null, controller, 0, "Z", Color.WHITE, false);
		SlicePanelPainter painter = new SlicePanelPainter(new AbstractSlicePanel[] { panel });
		painter.setSize(100, 100);
		panel.setSlicePanelPainter(painter);
		panel.m_Width = n;
		panel.m_Height = n;
		panel.m_Depth = n;
		// Slice n / 2 = 16 cuts through the bright block, which spans 12 to 19 on every axis.
		panel.m_Slice = n / 2;
		panel.setScale();
		panel.regenerate(true);

		assertNotNull(panel.m_Image);
		// Two different colours show that the image was drawn from the volume's contrast and not
		// left uniform.
		assertNotEquals(panel.m_Image.getRGB(5, 5), panel.m_Image.getRGB(50, 50));
	}
	@Test
	public void zoomingInRegeneratesTheSliceLarger()
	{
		int n = 32;
		short[][] data = new short[n][n * n];
		for (int z = 12; z < 20; z++)
			for (int y = 12; y < 20; y++)
				for (int x = 12; x < 20; x++)
					data[z][y * n + x] = 3000;
		CImage image = new CImage(null, new LinkedList<>(), new LinkedList<>());
		image.setRawImage(new RawImage(n, n, n, data, null));
		ImageController controller = new ImageController(null, null, null, null, false, null, null);
		controller.setCImage(image, 0);
		controller.updateLookupTable(4096, 2048);
		CubeOrientation orientation = controller.getNewCrossCubeOrientation(0);
		orientation.resetView(false);
		SlicePanel panel = new SlicePanel(orientation, null, null, controller, 0, "Z", Color.WHITE, false);
		SlicePanelPainter painter = new SlicePanelPainter(new AbstractSlicePanel[] { panel });
		painter.setSize(100, 100);
		panel.setSlicePanelPainter(painter);
		panel.m_Width = n;
		panel.m_Height = n;
		panel.m_Depth = n;
		panel.m_Slice = n / 2;
		panel.setScale();
		panel.regenerate(true);
		// The count from before the zoom is the baseline; after zooming in, the block has to cover
		// more pixels.
		int before = brightPixels(panel.m_Image);

		// Nothing calls regenerate after this, so the zoom has to redraw m_Image itself.
		panel.zoom(true, false);

		assertTrue(brightPixels(panel.m_Image) > before, "the block is not larger after zooming in");
	}

	/**
	 * Counts pixels whose low byte of the ARGB value, the blue channel, is above 128; for a grey
	 * image this is the bright area.
	 */
	private static int brightPixels(BufferedImage image)
	{
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xff) > 128)
					count++;
		return count;
	}

	@Test
	public void regionDragWithoutPressInsideImageDoesNothing()
	{
		int n = 8;
		CImage image = new CImage(null, new LinkedList<>(), new LinkedList<>());
		image.setRawImage(new RawImage(n, n, n, new short[n][n * n], null));
		ImageController controller = new ImageController(null, null, null, null, false, null, null);
		controller.setCImage(image, 0);
		SlicePanel panel = new SlicePanel(controller.getNewCrossCubeOrientation(0), null, null, controller, 0, "Z", Color.WHITE, false);
		// the rectangle tool is on and its press fell outside the image, so no region was begun
		panel.m_CurrentActionMode = SlicePanel.SQUARE_ROI_ADDING;
		UserActionAdapter drag = new UserActionAdapter();
		drag.setPoint(3, 3);

		// False means the drag was not handled, because no region had been begun that it could
		// extend.
		assertFalse(panel.handleMouseDrag(drag));
	}
}
