package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

import sellemex.types.RawImage;

/**
 * The stitch join: two volumes cut from one with a known overlap are found at that overlap, on
 * whichever side, and joined back into the original.
 */
class StitchDialogStitchTest {

	/**
	 * Volume sizes along axis 0 (columns), axis 1 (rows) and axis 2 (frames).
	 */
	private static final int W = 20, H = 12, F = 16;

	/** The part of vol from..to (exclusive) along the axis. */
	private static RawImage cut(short[][] vol, int axis, int from, int to) {
		// Only the cut axis shrinks to to - from; the other two keep the full volume size.
		int[] d = { axis == 0 ? to - from : W, axis == 1 ? to - from : H, axis == 2 ? to - from : F };
		short[][] data = new short[d[2]][d[0] * d[1]];
		for (int z = 0; z < d[2]; z++)
			for (int y = 0; y < d[1]; y++)
				for (int x = 0; x < d[0]; x++)
					data[z][y * d[0] + x] = vol[z + (axis == 2 ? from : 0)][(y + (axis == 1 ? from : 0)) * W + x + (axis == 0 ? from : 0)];
		return new RawImage(d[0], d[1], d[2], data, null);
	}

	@Test
	void cutVolumesStitchBackIntoTheOriginal() {
		// The fixed seed makes the volume repeatable, and random content keeps a wrong overlap
		// from matching by chance.
		Random random = new Random(7);
		short[][] vol = new short[F][W * H];
		for (short[] slice : vol)
			for (int i = 0; i < slice.length; i++)
				slice[i] = (short) random.nextInt(4096);

		// side by side, overlap of 6 columns
		RawImage joined = StitchDialog.stitch(cut(vol, 0, 0, 13), cut(vol, 0, 7, W), 0);
		assertEquals(W, joined.getWidth());
		assertArrayEquals(vol, joined.getData16());

		// one above the other, overlap of 5 slices, the upper volume given second
		joined = StitchDialog.stitch(cut(vol, 2, 6, F), cut(vol, 2, 0, 11), 2);
		assertEquals(F, joined.getNumFrames());
		assertArrayEquals(vol, joined.getData16());
	}
}
