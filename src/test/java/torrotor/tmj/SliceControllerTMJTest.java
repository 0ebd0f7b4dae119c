package torrotor.tmj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.SettingsDelegator;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import torrotor.module.ImageController;

/** The TMJ slice controller keeps each view's slice inside its sections and the loaded data range. */
public class SliceControllerTMJTest
{
	@Test
	public void aSliceOnePastTheLastSectionIsNotTaken()
	{
		SliceControllerTMJ sc = new SliceControllerTMJ(volume());
		sc.resetData("T");
		// Sets up the view CR, whose section count and slice are read below.
		sc.createNewPA(8, 16, 24, 16, "R");
		int sections = sc.getDataRange("CR");
		assertTrue(sections > 0);
		double slice = sc.getCurrentSlice("CR");

		// Sections run from 0 to sections - 1, so this index is one past the last.
		sc.sliceChange(sections, "CR", false);

		// The slice from before must stand unchanged.
		assertEquals(slice, sc.getCurrentSlice("CR"));
	}

	@Test
	public void resetDataKeepsThePartlyLoadedRange()
	{
		ImageController controller = volume();
		// Only slices 10 to 30 are loaded.
		controller.setDataRange(10, 30);
		SliceControllerTMJ sc = new SliceControllerTMJ(controller);

		// The reset must keep the loaded range of 10 to 30, not widen it to the whole volume.
		sc.resetData("T");

		assertEquals(10, sc.getDataRangeMin());
		assertEquals(30, sc.getDataRangeMax());
	}

	/** A controller with an empty 32 x 32 x 32 volume of 0.3 mm voxels. */
	private static ImageController volume()
	{
		int n = 32;
		ImageInfo info = new ImageInfo();
		// 300 gives the 0.3 mm voxels.
		info.setPixelSize(300);
		CImage image = new CImage(info, new LinkedList<>(), new LinkedList<>());
		image.setRawImage(new RawImage(n, n, n, new short[n][n * n], null));
		ImageController controller = new ImageController(null, null, null, null, false, new SettingsDelegator(new RxApplicationAdapter()), null);
		controller.setCImage(image, 0);
		return controller;
	}
}
