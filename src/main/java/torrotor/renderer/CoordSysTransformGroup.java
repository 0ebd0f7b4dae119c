package torrotor.renderer;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A coordinate system marker: the x (red), y (green) and z (blue) axes as lines of the given
 * length from an origin.
 */
public class CoordSysTransformGroup extends TransformGroup
{
	/**
	 * Builds the axes of the given length, placed at origin.
	 */
	public CoordSysTransformGroup(double length, Vector3d origin)
	{
		Transform3D t = new Transform3D();
		// The origin is set by the transform, so the lines start at local zero.
		t.setTranslation(origin);
		setTransform(t);

		// There are six vertices, one pair per axis, each vertex with its own colour so both ends
		// of a line match.
		LineArray axes = new LineArray(6, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		Point3d o = new Point3d();
		axes.setCoordinates(0, new Point3d[] {
				o, new Point3d(length, 0, 0),
				o, new Point3d(0, length, 0),
				o, new Point3d(0, 0, length)});
		Color3f red = new Color3f(1f, 0f, 0f);
		Color3f green = new Color3f(0f, 1f, 0f);
		Color3f blue = new Color3f(0f, 0f, 1f);
		axes.setColors(0, new Color3f[] {red, red, green, green, blue, blue});
		addChild(new Shape3D(axes));
	}
}
