package torrotor.jawtracking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import belsatec.imodule.RxApplicationAdapter;
import belsatec.tools.SettingsDelegator;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import torrotor.module.ImageController;

/** The jaw tracking controller keeps its picked marker points in voxels. */
public class JawTrackingControllerTest
{
	/** Converting the picked points to millimetres twice gives the same points and leaves the voxel points as they were. */
	@Test
	public void millimetreConversionLeavesVoxelPointsAlone()
	{
		int n = 32;
		ImageInfo info = new ImageInfo();
		info.setPixelSize(300);
		CImage image = new CImage(info, new LinkedList<>(), new LinkedList<>());
		image.setRawImage(new RawImage(n, n, n, new short[n][n * n], null));
		ImageController imageController = new ImageController(null, null, null, null, false, new SettingsDelegator(new RxApplicationAdapter()), null);
		imageController.setCImage(image, 0);
		JawTrackingController controller = new JawTrackingController(imageController);
		controller.addSphereCenterPoint(new Point3d(10, 12, 8), true);
		ArrayList<Point3d> voxels = controller.getTrackingCenterPointsInVoxels();

		ArrayList<Point3d> first = controller.invertAndScaleCenterPointsVoxelToMillimeter(voxels);
		ArrayList<Point3d> second = controller.invertAndScaleCenterPointsVoxelToMillimeter(voxels);

		assertEquals(new Point3d(10, 12, 8), voxels.get(0));
		assertEquals(first, second);
	}
}
