package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Trilinear sampling of a 16-bit volume, as the volume resampling and slicing use it.
 */
class StitchDialogTest {

	@Test
	void interpolatesBetweenVoxelsAndHoldsAtTheEdge() {
		// 2 x 2 x 2 volume whose value is 100*x + 10*y + z
		short[][] data = new short[2][4];
		for (int z = 0; z < 2; z++)
			for (int y = 0; y < 2; y++)
				for (int x = 0; x < 2; x++)
					data[z][y * 2 + x] = (short) (100 * x + 10 * y + z);

		// At the centre, every axis is halfway: 100 * 0.5 + 10 * 0.5 + 0.5 = 55.5.
		assertEquals(55.5, StitchDialog.interpBIL(0.5, 0.5, 0.5, 2, 2, data), 1e-9);
		// A quarter of the way along x only: 100 * 0.25 = 25.
		assertEquals(25.0, StitchDialog.interpBIL(0.25, 0, 0, 2, 2, data), 1e-9);
		// on the last voxel the missing neighbours are the edge itself
		assertEquals(111.0, StitchDialog.interpBIL(1, 1, 1, 2, 2, data), 1e-9);
	}
}
