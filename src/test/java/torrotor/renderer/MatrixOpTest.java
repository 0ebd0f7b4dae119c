package torrotor.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

class MatrixOpTest
{
	/** Saved rotations are put back with Transform3D.setEuler, so the angles must invert it. */
	@Test
	void eulerAnglesInvertTransform3DSetEuler()
	{
		// The y angle lies inside (-π/2, π/2), where the three angles are unique.
		Vector3d in = new Vector3d(0.3, -0.7, 2.1);
		Transform3D t = new Transform3D();
		t.setEuler(in);
		// The uniform scale of 2.5 must not change the angles read back.
		t.setScale(2.5);
		Matrix4d m = new Matrix4d();
		t.get(m);

		Vector3d out = MatrixOp.getEulerAngles(m);
		assertEquals(in.x, out.x, 1e-9);
		assertEquals(in.y, out.y, 1e-9);
		assertEquals(in.z, out.z, 1e-9);
	}
}
