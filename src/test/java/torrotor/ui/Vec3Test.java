package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Vec3Test
{
	/** HUDlg steps its frame round the implant axis with transform: right-hand turn about this vector. */
	@Test
	void transformTurnsAboutThisAxisByRightHandRule()
	{
		// The axis has length 2 and the result still has length 1, so only the axis's direction
		// counts: (1, 0, 0) turned a right-hand quarter turn about +z gives (0, 1, 0).
		Vec3 r = new Vec3(0, 0, 2).transform(new Vec3(1, 0, 0), Math.PI / 2);
		assertEquals(0, r.x, 1e-12);
		assertEquals(1, r.y, 1e-12);
		assertEquals(0, r.z, 1e-12);
	}
}
