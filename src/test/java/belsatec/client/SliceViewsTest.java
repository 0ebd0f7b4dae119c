package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import belsatec.ui.ImageParamDlg;

import ralradex.res.RxText;

import sellemex.iclient.I3DImagingServices;
import sellemex.types.CImage;

import telravex.tools.ViewerImporterTest;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.module.Img3DModule;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Length2D;
import torrotor.ui.AbstractUI;
import torrotor.ui.SlicePanel;
import torrotor.ui.SlicePanelPainter;
import torrotor.ui.VoxelCubeUI;

/**
 * The 3D module's slice views on the sample volume (64 x 64 x 48 voxels of 0.3 mm) imported
 * through the module: measurements in the explorer's slices, the panoramic, implant and TMJ tabs.
 */
public class SliceViewsTest {

	/** The voxel size of the sample volume in millimetres. */
	private static final double VOXEL_MM = 0.3;

	private static Img3DModule s_Img3D;

	/** The 3D module with the sample volume imported on a new patient, once for the class. */
	private static synchronized Img3DModule volumeShown() throws Exception {
		if (s_Img3D == null) {
			RxApplication app = loggedIn();
			openNewPatient("Slices" + System.nanoTime());
			Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
			File volume = ViewerImporterTest.writeSampleData()[2];
			onEDT(() -> app.selectModule(img3d, false));
			SwingUtilities.invokeLater(() -> img3d.import3DService(volume.getPath()));
			ImageParamDlg dialog = waitFor(() -> (ImageParamDlg) Arrays.stream(Window.getWindows())
					.filter(w -> w instanceof ImageParamDlg && w.isShowing() && ((ImageParamDlg) w).getImage() != null)
					.findFirst().orElse(null));
			assertNotNull(dialog, "the import shows no parameters");
			JButton ok = find(dialog, JButton.class, b -> RxText.L_OK.equals(b.getText()));
			onEDT(() -> ok.doClick());
			CImage imported = waitFor(() -> img3d.getImageController().getCImage());
			assertNotNull(imported, "the imported volume is not shown");
			assertNotNull(waitFor(() -> img3d.getVoxelCubeUI().getPanel("Z").m_Image), "the slices are not shown");
			s_Img3D = img3d;
		}
		return s_Img3D;
	}

	/** A left click of the user on the painter at (x, y). */
	private static void click(SlicePanelPainter painter, int x, int y) throws Exception {
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			onEDT(() -> painter.dispatchEvent(new MouseEvent(painter, id, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	@Test
	public void aLengthMeasuredInTheAxialSliceIsInMillimetres() throws Exception {
		Img3DModule img3d = volumeShown();
		VoxelCubeUI explorer = img3d.getVoxelCubeUI();
		SlicePanel axial = explorer.getPanel("Z");
		SlicePanelPainter painter = axial.getSlicePanelPainter();
		AtomicReference<Length2D> stored = new AtomicReference<Length2D>();
		// event 2: the lengths of a view changed
		AnnotationChangeListener listener = new AnnotationChangeListener() {
			@Override
			public void annotationChangePerformed(AnnotationChangeEvent e) {
				if (e.getID() == 2 && "Z".equals(e.getModuleKey())) {
					Vector<Length2D> lengths = ((AnnotationController) e.getSource()).getLengths("Z", axial.getSlice());
					stored.set(lengths.isEmpty() ? null : lengths.lastElement());
				}
			}

			@Override
			public String getModuleKey() {
				return "Z";
			}
		};
		explorer.getController().addAnnotationChangeListener(explorer.getUIKey(), listener);

		// the toolbar's "measure length", then a click at each end, 40 screen pixels apart
		onEDT(() -> explorer.onMeasureMode(true, AbstractUI.LENGTH));
		int x = painter.getWidth() / 2, y = painter.getHeight() / 2, d = 20 * (int) Math.ceil(axial.getScale());
		click(painter, x - d, y);
		click(painter, x + d, y);
		Length2D length = waitFor(stored::get);
		assertNotNull(length, "no length is stored");

		Vector<Point3d> ends = length.getCtrlPnts();
		double voxels = ends.get(0).distance(ends.get(1));
		assertEquals(2 * d / axial.getScale(), voxels, 1.5, "the ends are not where the user clicked");
		assertEquals(voxels * VOXEL_MM, Double.parseDouble(length.getValue().replace(',', '.')), 0.05, "the length is not in millimetres");
		onEDT(() -> explorer.onMeasureMode(false, AbstractUI.LENGTH));
	}
}
