package torrotor.module;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

/**
 * The tooth segmentation's level set: a brush stroke marks a region, which Finish smooths within
 * its bounding box before it is meshed.
 */
public class LevelSetSegmentationTest
{
	@Test
	public void regionOnTheFirstSliceIsSmoothed()
	{
		// A uniform 16³ volume of 2000 with 0.2 mm voxels, so no image edge steers the level set.
		int n = 16;
		short[][] image = new short[n][n * n];
		for (short[] slice : image)
			Arrays.fill(slice, (short) 2000);
		LevelSetSegmentation segmentation = new LevelSetSegmentation(image, n, n, n, 0.2, 0.2, 0.2);
		// a brush stroke of 0.6 mm (3 voxels) at the volume's first slices
		segmentation.drawControlSphere(new Vector3f(8, 8, 1), 0.6);

		// The 3-voxel sphere around z = 1 reaches past slice 0, so its bounding box meets the
		// volume's first slice, which is the case under test.
		segmentation.smoothPhi(segmentation.getBoundingBox());

		assertTrue(segmentation.getPhi()[1][8 * n + 8] < 0, "the stroke's centre is no longer inside");
	}
}
