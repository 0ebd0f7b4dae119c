package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;

/** The voxel cube holds a loaded volume and measures regions of it. */
public class VoxelCubeTest
{
	/**
	 * A cube made from a width x height x frames volume in which every voxel has the same value.
	 */
	private static VoxelCube cubeOf(int width, int height, int frames, int value)
	{
		short[][] data = new short[frames][width * height];
		for (short[] frame : data)
			Arrays.fill(frame, (short) value);
		CImage image = new CImage(null, new LinkedList<>(), new LinkedList<>());
		image.setRawImage(new RawImage(width, height, frames, data, null));
		VoxelCube cube = new VoxelCube();
		cube.setCImage(image);
		return cube;
	}

	@Test
	public void nonCubeVolumeAbove12BitsIsScaledIntoTheCube()
	{
		// 8 x 4 x 8 is not a cube, and 8000 is above the 12-bit limit of 4095.
		VoxelCube cube = cubeOf(8, 4, 8, 8000);

		for (short[] frame : cube.getData())
			for (short v : frame)
				assertTrue((v & 0xffff) <= 4095);
	}

	@Test
	public void cubicalRegionReportsItsFirstVoxelWhenThatIsTheLargest()
	{
		VoxelCube cube = cubeOf(8, 8, 8, 0);
		short[][] data = cube.getData();
		// the values fall away from the region's corner, where each band of it starts
		for (int z = 0; z < 8; z++)
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 8; x++)
					data[z][y * 8 + x] = (short) (2000 - 100 * (y + z));

		double[] hu = cube.getCubicalHU(new Point3d(1, 1, 1), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0),
				new Vector3d(0, 0, 1), 4, 4, 4, false);

		// The region reports 800 in this slot for its largest voxel, 1800.
		assertEquals(800.0, hu[2], 0.0);
	}
}
