package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

/**
 * The STL export's crop views paint a volume that has more frames than rows.
 */
class ExportSTLDlgTest
{
	@Test
	void cropViewsPaintVolumeWithMoreFramesThanRows() throws Exception
	{
		// 24 frames against 8 rows: an index that mixes frames and rows runs past the 8 rows.
		int w = 16, h = 8, frames = 24;
		short[][] voxels = new short[frames][w * h];
		for (int z = 0; z < frames; z++)
			for (int i = 0; i < w * h; i++)
				voxels[z][i] = (short) (100 + z * 10 + i % w);
		ImageInfo info = new ImageInfo();
		info.setPixelSize(300);
		CImage volume = new CImage(info, null);
		volume.setRawImage(new RawImage(w, h, frames, voxels, null));
		ArrayList<JPanel> views = new ArrayList<JPanel>();
		SwingUtilities.invokeAndWait(() -> {
			ExportSTLDlg dlg = new ExportSTLDlg((Frame) null, volume, null, 0, 0, 0.0);
			collect(dlg.getContentPane(), views);
			// Painting runs inside invokeAndWait, so an exception while painting comes back out
			// and fails the test.
			BufferedImage screen = new BufferedImage(250, 250, BufferedImage.TYPE_INT_RGB);
			for (JPanel view : views)
				view.paint(screen.createGraphics());
			dlg.dispose();
		});
		// The dialog holds exactly two crop views.
		assertEquals(2, views.size());
	}

	private static void collect(Container c, ArrayList<JPanel> views)
	{
		for (Component k : c.getComponents())
		{
			// Crop views are found by class name.
			if (k.getClass().getName().endsWith("CropPanel"))
				views.add((JPanel) k);
			else if (k instanceof Container)
				collect((Container) k, views);
		}
	}
}
