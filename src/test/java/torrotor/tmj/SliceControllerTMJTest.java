package torrotor.tmj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedList;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.client.RxClientFixture;
import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.SettingsDelegator;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationFactory;
import torrotor.panoramic.SliceFactory;

/**
 * The TMJ slice controller keeps each view's slice inside its sections and the loaded data range,
 * and the joint views' slider panels follow it.
 */
public class SliceControllerTMJTest
{
	@Test
	public void aSliceOnePastTheLastSectionIsNotTaken()
	{
		SliceControllerTMJ sc = new SliceControllerTMJ(volume());
		sc.resetData("T");
		sc.createNewPA(8, 16, 24, 16, "R");
		int sections = sc.getDataRange("CR");
		assertTrue(sections > 0);
		double slice = sc.getCurrentSlice("CR");

		sc.sliceChange(sections, "CR", false);

		assertEquals(slice, sc.getCurrentSlice("CR"));
	}

	@Test
	public void resetDataKeepsThePartlyLoadedRange()
	{
		ImageController controller = volume();
		controller.setDataRange(10, 30);
		SliceControllerTMJ sc = new SliceControllerTMJ(controller);

		sc.resetData("T");

		assertEquals(10, sc.getDataRangeMin());
		assertEquals(30, sc.getDataRangeMax());
	}

	/** The joint views' small slider panel follows a thickness set at the controller. */
	@Test
	public void smallEditorFollowsTheController() throws Exception
	{
		ActionController controller = new ActionController(new ImageController(null, null, null, null, false, null, null),
				new SliceFactory(), new AnnotationFactory(), null, null, null);
		SliceControllerTMJ sc = new SliceControllerTMJ(volume());
		controller.addSliceController("T", sc);
		TMJSliceEditor editor = new TMJSliceEditor(controller, "CR", TMJSliceEditor.MODE_SMALL);
		JSlider thickness = RxClientFixture.find(editor.getPanel(), JSlider.class, s -> s.getMaximum() == 50);

		SwingUtilities.invokeAndWait(() -> {
			sc.resetData("T");
			controller.adjustThickness(2.0, false, "CR");
		});

		assertEquals(20, thickness.getValue());
	}

	/** A controller with an empty 32 x 32 x 32 volume of 0.3 mm voxels. */
	public static ImageController volume()
	{
		int n = 32;
		ImageInfo info = new ImageInfo();
		info.setPixelSize(300);
		CImage image = new CImage(info, new LinkedList<>(), new LinkedList<>());
		image.setRawImage(new RawImage(n, n, n, new short[n][n * n], null));
		ImageController controller = new ImageController(null, null, null, null, false, new SettingsDelegator(new RxApplicationAdapter()), null);
		controller.setCImage(image, 0);
		return controller;
	}
}
