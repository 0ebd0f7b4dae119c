package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedList;

import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import torrotor.module.ImageController;

/** Resetting the view centre of the slice views brings every direction back to the cube's middle. */
public class CrossCubeOrientationResetTest
{
	@Test
	public void resetViewCenterResetsEveryDirection()
	{
		int n = 32;
		CImage image = new CImage(null, new LinkedList<>(), new LinkedList<>());
		image.setRawImage(new RawImage(n, n, n, new short[n][n * n], null));
		ImageController controller = new ImageController(null, null, null, null, false, null, null);
		controller.setCImage(image, 0);
		CubeOrientation orientation = controller.getNewCrossCubeOrientation(0);
		// Puts every direction's centre in the middle first.
		orientation.resetView(false);
		// the sagittal view stays centred, the coronal and axial views were moved
		orientation.getCenter(CubeOrientation.DIR_Y).set(3, 4, 5);
		orientation.getCenter(CubeOrientation.DIR_Z).set(3, 4, 5);

		// The reset changed something, so it must return true.
		assertTrue(orientation.resetViewCenter(false), "the reset is not reported");
		// For n = 32 the middle is (16, 16, 16).
		Vector3d middle = new Vector3d(n / 2.0, n / 2.0, n / 2.0);
		assertEquals(middle, orientation.getCenter(CubeOrientation.DIR_Y));
		assertEquals(middle, orientation.getCenter(CubeOrientation.DIR_Z));
	}
}
