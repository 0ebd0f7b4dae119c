package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

class STLImportDialogTest {

	/** Model markers and the same markers moved rigidly give back that rotation and translation. */
	@Test
	void markerFitRecoversRigidTransform() {
		Matrix4d moved = new Matrix4d();
		// A 137° rotation about a skewed axis plus a translation.
		moved.set(new AxisAngle4d(0.3, -0.5, 0.8, Math.toRadians(137)));
		moved.setTranslation(new Vector3d(41.5, -12.0, 73.25));
		// Three markers not on a line, the fewest that fix a rigid transform.
		Point3d[] model = { new Point3d(10, 2, -4), new Point3d(-7, 15, 3), new Point3d(5, -9, 22) };
		Point3d[] volume = new Point3d[3];
		for (int i = 0; i < 3; i++) {
			volume[i] = new Point3d(model[i]);
			moved.transform(volume[i]);
		}

		Matrix4d fit = STLImportDialog.fitMarkers(model, volume);

		// All 16 elements are compared, the bottom row 0, 0, 0, 1 too.
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				assertEquals(moved.getElement(r, c), fit.getElement(r, c), 1e-9, "element " + r + "," + c);
	}
}
