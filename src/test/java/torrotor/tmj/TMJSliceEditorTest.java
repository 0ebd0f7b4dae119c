package torrotor.tmj;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** The joint views' slider panel for the section distance, width and layer thickness. */
class TMJSliceEditorTest
{
	/** The small panel's thickness slider follows a thickness set at the controller. */
	@Test
	void smallEditorFollowsTheController() throws Exception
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
	private static ImageController volume()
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
