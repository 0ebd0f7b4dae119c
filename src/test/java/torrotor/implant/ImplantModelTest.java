package torrotor.implant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedList;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.RawImage;
import sellemex.typesg.Implant;
import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;

/** A stored implant opens with the axis it was stored with. */
public class ImplantModelTest
{
	@Test
	public void aStoredImplantLyingAlongXKeepsItsApex()
	{
		// Post and apex lie 10 voxels apart along x.
		assertOpensAsStored(new Point3d(10, 20, 30), new Point3d(20, 20, 30));
	}

	@Test
	public void aStoredUprightImplantWithItsApexAboveKeepsItsApex()
	{
		// Post and apex lie 10 voxels apart along z, with the apex at the lower z.
		assertOpensAsStored(new Point3d(20, 20, 40), new Point3d(20, 20, 30));
	}

	private static void assertOpensAsStored(Point3d post, Point3d apex)
	{
		// An all-zero 64³ volume only gives the controller a cube orientation to work with.
		int n = 64;
		CImage volume = new CImage(null, new LinkedList<>(), new LinkedList<>());
		volume.setRawImage(new RawImage(n, n, n, new short[n][n * n], null));
		ImageController controller = new ImageController(null, null, null, null, false, null, null);
		controller.setCImage(volume, 0);
		CubeOrientation orientation = controller.getNewCubeOrientation(0, false);

		// a 2 mm implant at 0.2 mm voxels: 10 voxels from post to apex
		Implant implant = new Implant();
		implant.setImplantLength(2.0);
		implant.setDisplayDiam(0.8);
		implant.setOcclusalX(post.x);
		implant.setOcclusalY(post.y);
		implant.setOcclusalZ(post.z);
		implant.setApicalX(apex.x);
		implant.setApicalY(apex.y);
		implant.setApicalZ(apex.z);
		ImplantModel model = new ImplantModel(new CImplant(implant), 0.2, orientation);

		// Control point 1 is the apex; it must match the stored apex within 0.001.
		Point3d opened = model.getCtrlPoints().get(1);
		assertEquals(apex.x, opened.x, 1e-3, "apex x " + opened);
		assertEquals(apex.y, opened.y, 1e-3, "apex y " + opened);
		assertEquals(apex.z, opened.z, 1e-3, "apex z " + opened);
	}
}
