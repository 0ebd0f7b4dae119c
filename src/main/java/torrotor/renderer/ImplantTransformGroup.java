/*
 * Builds a Java 3D transform node that holds a flat-shaded square prism stretched between two
 * points. The constructor first calls setOrientation, which fills the shared transform field so
 * that local -z points from pa to pb and the local origin sits at pb. It then builds the prism
 * with cylinderImplant along local z from len down to 0 and attaches it to the implant shape.
 * Because local z=len lands on pa, the prism spans exactly from pa to pb. resize swaps in a new
 * prism on the same shape, addImplant restores the one built at construction, and normVal supplies
 * the face normals for both prism builders.
 */
package torrotor.renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class ImplantTransformGroup extends TransformGroup {
	/**
	 * Fixed negative z axis that setOrientation measures each rotation from. Only read, never
	 * changed.
	 */
	private static final Vector3f FIXED_AXIS = new Vector3f(0.0f, 0.0f, -1.0f);

	/**
	 * Shared between the constructor and setOrientation: setOrientation fills in its translation
	 * and rotation, and the constructor then hands it to setTransform, so setOrientation has to
	 * run first.
	 */
	Transform3D transform = new Transform3D();

	/**
	 * Geometry built in the constructor, kept so that addImplant can put it back on the shape
	 * after resize has replaced it.
	 */
	Geometry implantGeom;

	PointArray pointArray;

	Shape3D implant = new Shape3D();

	Shape3D nerve;

	public ImplantTransformGroup(Point3f pa, Point3f pb, float radius) {

		implant.setAppearance(createAppearance());
		// Capabilities can only be set before the node is compiled or live. The appearance
		// capabilities let other code replace or override the look later on.
		implant.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		implant.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		implant.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		setOrientation(pa, pb);

		// Set the transform of the node
		setTransform(transform);
		addChild(implant);

		implantGeom = cylinderImplant(pa, pb, radius);
		addImplant();
	}

	public void addImplant() {
		implant.setGeometry(this.implantGeom);
	}

	public void setOrientation(Point3f pa, Point3f pb) {

		// Move to the final coordinate
		transform.setTranslation(new Vector3f(pb));

		// pa and pb must differ, because a zero-length difference normalizes to NaN components,
		// which then carry into the angle and the rotation.
		Vector3f size = new Vector3f(pb.x - pa.x, pb.y - pa.y, pb.z - pa.z);

		// Normalize the main vector
		size.normalize();

		// Compute the angle between the initial orientation and the final one
		// (axis is the axis of rotation)
		float angle = size.angle(FIXED_AXIS);

		// Compute the axis of rotation
		Vector3f axis = new Vector3f();
		// When size is parallel or antiparallel to FIXED_AXIS the cross product is zero, so a
		// fixed x axis is used instead; for the antiparallel case this still gives a half-turn
		// about a perpendicular axis.
		axis.cross(FIXED_AXIS, size);
		if (axis.length() < 0.000001)
			axis.x = -1.0f;

		// Example: pa=(0,0,0) and pb=(1,0,0) give size (1,0,0), angle π/2 and axis (0,-1,0). A
		// quarter turn of (0,0,-1) about that axis yields (1,0,0), so local -z now points from pa
		// to pb.
		AxisAngle4f an = new AxisAngle4f(axis.x, axis.y, axis.z, angle);

		// setRotation changes only the rotational part, so the translation written above is kept.
		transform.setRotation(an);
	}

	/**
	 * Writes the new cylinder into the shape's geometry, which the constructor allows also on a live
	 * scene graph; addImplant afterwards puts back the geometry built in the constructor.
	 */
	public void resize(Point3f pa, Point3f pb, float r) {
		implant.setGeometry(cylinderImplant(pa, pb, r));
	}

	/**
	 * Component read and write on the material allow its colors to be read or changed after the
	 * shape is live.
	 */
	private Appearance createAppearance() {
		Appearance appearance = new Appearance();

		Material material = new Material();
		material.setAmbientColor(0.2f, 0.7f, 0.1f);
		material.setDiffuseColor(0.3f, 0.8f, 0.2f);
		material.setSpecularColor(1.0f, 1.0f, 1.0f);
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);

		appearance.setMaterial(material);

		return appearance;
	}

	public Geometry cylinderImplant(final Point3f pa, final Point3f pb, float radius) {

		// Four sides make a square prism. Each side writes 12 vertices (a top triangle, a bottom
		// triangle and two wall triangles), which sets the TriangleArray size to 4*12 = 48 and
		// leaves j at 48 after the loop.
		int sampCylinderNum = 4;

		Point3f[] temp2 = new Point3f[sampCylinderNum + 1];
		Point3f[] temp3 = new Point3f[sampCylinderNum + 1];

		TriangleArray geo = new TriangleArray(sampCylinderNum * 12, GeometryArray.COORDINATES
				| GeometryArray.COLOR_3 | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_3);

		float len = pa.distance(pb);

		System.out.println("len " + len);

		Color3f cyanColor = new Color3f(0.5f, 0.0f, 1.0f); // implant

		// Cylinder is built along the local z axis, from len down to 0
		Point3f temp0 = new Point3f(0.0f, 0.0f, len);
		Point3f temp1 = new Point3f(0.0f, 0.0f, 0.0f);

		int j = 0;

		for (int i = 0; i < sampCylinderNum; i++) {
			// The ring corners at 0, 90, 180 and 270 degrees are (r,0), (0,r), (-r,0) and (0,-r).
			// temp2 holds them at the top (z=len) and temp3 at the bottom (z=0).
			temp2[i] = new Point3f(radius * (float) Math.cos(i * 2 * Math.PI / sampCylinderNum),
					radius * (float) Math.sin(i * 2 * Math.PI / sampCylinderNum), temp0.z);

			temp3[i] = new Point3f(radius * (float) Math.cos(i * 2 * Math.PI / sampCylinderNum),
					radius * (float) Math.sin(i * 2 * Math.PI / sampCylinderNum), temp1.z);
		}
		// Repeating corner 0 at the end lets index i+1 wrap around, so the last side closes the
		// ring without a modulo.
		temp2[sampCylinderNum] = temp2[0];
		temp3[sampCylinderNum] = temp3[0];

		for (int i = 0; i < sampCylinderNum; i++) {

			// Each triangle gets one flat normal shared by its three vertices. For the top cap it
			// points along +z with length radius squared, and the bottom cap's normal below points
			// along -z.
			Vector3f temp = normVal(temp0, temp2[i], temp2[i + 1]);
			geo.setCoordinate(j, temp0);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

			geo.setCoordinate(j, temp2[i + 1]);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

			geo.setCoordinate(j, temp2[i]);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

			temp = normVal(temp1, temp3[i + 1], temp3[i]);
			geo.setCoordinate(j, temp1);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

			geo.setCoordinate(j, temp3[i]);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

			geo.setCoordinate(j, temp3[i + 1]);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

			// Both triangles of a wall quad between corners i and i+1 get normals of the same
			// direction, with length radius*len*√2 for four sides.
			temp = normVal(temp2[i + 1], temp3[i + 1], temp2[i]);
			geo.setCoordinate(j, temp2[i]);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

			geo.setCoordinate(j, temp2[i + 1]);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

			geo.setCoordinate(j, temp3[i + 1]);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

			temp = normVal(temp3[i + 1], temp3[i], temp2[i]);
			geo.setCoordinate(j, temp2[i]);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

			geo.setCoordinate(j, temp3[i + 1]);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

			geo.setCoordinate(j, temp3[i]);
			geo.setNormal(j, temp);
			geo.setColor(j++, cyanColor);

		}

		return geo;
	}

	private Geometry implantCylinder(final Point3f temp0, final Point3f temp1, float radius) {

		// 750 segments give 9000 vertices. The angle divides by the integer sampCylinderNum / 2,
		// so the count must stay even: 750/2 = 375 and i*π/375 covers one full turn, while 751
		// would also divide by 375 and repeat the first point.
		int sampCylinderNum = 750;

		float r = radius;

		Point3f[] temp2 = new Point3f[sampCylinderNum + 1];
		Point3f[] temp3 = new Point3f[sampCylinderNum + 1];

		Color3f surfaceColor = new Color3f(1.0f, 0.5f, 0.5f);
		Color3f botColor = new Color3f(1.0f, 0.0f, 1.0f);

		TriangleArray implGeom = new TriangleArray(sampCylinderNum * 12, GeometryArray.COORDINATES
				| GeometryArray.COLOR_3 | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2);

		int j = 0;

		for (int i = 0; i < sampCylinderNum; i++) {
			// The ring lies in the x-z plane at y=+0.7 (temp2) and y=-0.7 (temp3) for any inputs.
			// temp0 and temp1 serve only as the centers of the two cap fans.
			temp2[i] = new Point3f(r * (float) Math.cos(i * Math.PI / (sampCylinderNum / 2)), 0.7f, r
					* (float) Math.sin(i * Math.PI / (sampCylinderNum / 2)));

			temp3[i] = new Point3f(r * (float) Math.cos(i * Math.PI / (sampCylinderNum / 2)), -0.7f, r
					* (float) Math.sin(i * Math.PI / (sampCylinderNum / 2)));
		}

		temp2[sampCylinderNum] = temp2[0];
		temp3[sampCylinderNum] = temp3[0];

		for (int i = 0; i < sampCylinderNum; i++) {
			// Top
			implGeom.setCoordinate(j, temp0);

			implGeom.setNormal(j, normVal(temp0, temp2[i + 1], temp2[i]));
			implGeom.setColor(j++, botColor);

			implGeom.setCoordinate(j, temp2[i + 1]);
			implGeom.setNormal(j, normVal(temp0, temp2[i + 1], temp2[i]));
			implGeom.setColor(j++, botColor);

			implGeom.setCoordinate(j, temp2[i]);
			implGeom.setNormal(j, normVal(temp0, temp2[i + 1], temp2[i]));
			implGeom.setColor(j++, botColor);

			// Bot
			implGeom.setCoordinate(j, temp1);
			implGeom.setNormal(j, normVal(temp1, temp3[i], temp3[i + 1]));
			implGeom.setColor(j++, botColor);

			implGeom.setCoordinate(j, temp3[i]);
			implGeom.setNormal(j, normVal(temp1, temp3[i], temp3[i + 1]));
			implGeom.setColor(j++, botColor);

			implGeom.setCoordinate(j, temp3[i + 1]);
			implGeom.setNormal(j, normVal(temp1, temp3[i], temp3[i + 1]));
			implGeom.setColor(j++, botColor);

			// Three points for surface
			implGeom.setCoordinate(j, temp2[i]);
			implGeom.setNormal(j, normVal(temp2[i + 1], temp3[i + 1], temp2[i]));
			implGeom.setColor(j++, botColor);

			implGeom.setCoordinate(j, temp2[i + 1]);
			implGeom.setNormal(j, normVal(temp2[i + 1], temp3[i + 1], temp2[i]));
			implGeom.setColor(j++, botColor);

			implGeom.setCoordinate(j, temp3[i + 1]);
			implGeom.setNormal(j, normVal(temp2[i + 1], temp3[i + 1], temp2[i]));
			implGeom.setColor(j++, botColor);

			// Three points for the bold
			implGeom.setCoordinate(j, temp2[i]);
			implGeom.setNormal(j, normVal(temp3[i + 1], temp3[i], temp2[i]));
			implGeom.setColor(j++, botColor);

			implGeom.setCoordinate(j, temp3[i + 1]);
			implGeom.setNormal(j, normVal(temp3[i + 1], temp3[i], temp2[i]));
			implGeom.setColor(j++, botColor);

			implGeom.setCoordinate(j, temp3[i]);
			implGeom.setNormal(j, normVal(temp3[i + 1], temp3[i], temp2[i]));
			implGeom.setColor(j++, botColor);
		}
		return implGeom;
	}

	// Calculate Normal Vector
	private Vector3f normVal(Point3f norm1, Point3f norm2, Point3f norm3) {

		float[] val1 = new float[3];
		float[] val2 = new float[3];
		float[] val3 = new float[3];

		norm1.get(val1);
		norm2.get(val2);
		norm3.get(val3);

		// Returns the unnormalized cross product (norm2-norm1)×(norm3-norm1), so its length is
		// twice the triangle's area and collinear points give a zero vector. Example: (0,0,0),
		// (1,0,0), (0,1,0) gives (0,0,1).
		Vector3f alpha = new Vector3f(val2[0] - val1[0], val2[1] - val1[1], val2[2] - val1[2]);

		Vector3f beta = new Vector3f(val3[0] - val1[0], val3[1] - val1[1], val3[2] - val1[2]);

		Vector3f normVal = new Vector3f();

		normVal.cross(alpha, beta);

		return normVal;
	}
}
