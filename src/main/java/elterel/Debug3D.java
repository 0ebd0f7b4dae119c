/*
 * Opens a Swing window that holds a Java 3D canvas and shows debug geometry in it: arrows,
 * spheres, disks, triangles, lines, grids, meshes, point clouds and text labels. The constructor
 * builds the frame and the canvas with its SimpleUniverse, then a root BranchGroup with lights,
 * axis arrows and an origin sphere, and then places the camera. Each add method wraps its node in
 * a new BranchGroup and attaches it to that root. This works because the root gets its child
 * capabilities before it goes live. Mouse drags and the wheel change the orbit fields, and
 * changeView rebuilds the view platform transform from them. Labels are projected to pixels and
 * drawn in 2D after each frame, while the replace methods each keep one detachable group that the
 * next call swaps out.
 */
package elterel;

import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.image.TextureLoader;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Geometry;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import tallelio.MAT;

/**
 * The frame owns the universe, the live root group and the camera state, so every add, replace and
 * view method must run on an instance whose constructor has finished.
 */
public class Debug3D extends JFrame {

	static Debug3D m_Instance = null;

	private javax.swing.JPanel m_DrawingPanel;

	/**
	 * Created in createUniverse as an anonymous subclass whose postRender draws the labels.
	 */
	private Canvas3D m_Canvas = null;

	private SimpleUniverse m_Universe = null;

	private BranchGroup m_Scene = null;

	/**
	 * The last drag position. It is null between drags because mouse release clears it, so the
	 * first drag event after a press only records a point and does not move the camera.
	 */
	private Point m_PreviousMousePoint;

	/**
	 * Orbit parameters in degrees: m_Rotation turns about Z and m_Tilt about X (negated in
	 * changeView). m_Distance is the camera offset along the rotated Z axis, and the wheel handler
	 * keeps it within 2 to 100.
	 */
	private double m_Rotation = 200;
	private double m_Tilt = -45;
	private double m_Distance = 40;
	private double m_Zoom = 5;
	private double m_FOV = 45;
	/**
	 * m_X, m_Y and m_Z are pan offsets that changeView adds to the camera translation before
	 * rotating; drags with both buttons change m_X and m_Y.
	 */
	private double m_X, m_Y, m_Z, m_EyePos;

	/**
	 * Drawn on every frame by postRender. Entries are only appended by addLabel, and nothing here
	 * removes them.
	 */
	private LinkedList<Label> m_Labels = new LinkedList<Label>();

	/**
	 * Scales AWT 0–255 channels to 0–1, so Color(255, 128, 0) becomes (1.0, 0.502, 0.0). When lit
	 * is true the color becomes emissive and diffuse is black, so the shape shows its full color
	 * whatever the lights do. When lit is false the color is diffuse with black emission, so the
	 * lights shade it. Ambient always takes the color.
	 */
	private static Appearance createAppearance(Color color, boolean lit) {
		Appearance app = new Appearance();
		Color3f c1 = new Color3f(color.getRed() / 255.f, color.getGreen() / 255.f, color.getBlue() / 255.f);

		Color3f c2 = new Color3f(0.f, 0.f, 0.f);

		Color3f ambColor = c1;
		Color3f emissive = lit ? c1 : c2;
		Color3f diffuse = lit ? c2 : c1;
		Color3f specular = new Color3f(0.1f, 0.1f, 0.1f);

		float shininess = 128.0f;

		ColoringAttributes ca = new ColoringAttributes(c1, ColoringAttributes.NICEST);
		// Lets the coloring color be changed after the appearance is live.
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		app.setColoringAttributes(ca);
		Material mat = new Material(ambColor, emissive, diffuse, specular, shininess);
		app.setMaterial(mat);

		return app;
	}

	public static Node createSphere(Color color, Point3d pos, double r) {

		// A zero radius becomes 0.05 so the marker stays visible; other values, including negative
		// ones, pass through unchanged.
		if (r == 0)
			r = 0.05;
		// Sphere is centred on its local origin, so the TransformGroup translation alone places it
		// at pos.
		Sphere s = new Sphere((float) r, Sphere.GENERATE_NORMALS | Sphere.GENERATE_TEXTURE_COORDS, createAppearance(color, false));
		TransformGroup tg = new TransformGroup();
		tg.addChild(s);
		Transform3D tfx = new Transform3D();
		tfx.setTranslation(new Vector3d(pos));
		tg.setTransform(tfx);

		return tg;
	}

	/**
	 * Builds a transform that carries point p0 with direction n0 onto point p1 with direction n1.
	 * It translates by p1 − p0, then rotates about the line through p1 along n0 × n1 by the angle
	 * between n0 and n1. Because tfx2.mul(tfx) gives tfx2 · tfx, the translation applies first.
	 */
	public static Transform3D align(Point3d p0, Vector3d n0, Point3d p1, Vector3d n1) {
		Transform3D tfx = new Transform3D();
		tfx.setTranslation(new Vector3d(p1.x - p0.x, p1.y - p0.y, p1.z - p0.z));
		Vector3d axis = new Vector3d();
		axis.cross(n0, n1);
		Transform3D tfx2 = rotateAboutAxis(p1, axis, n0.angle(n1));
		tfx2.mul(tfx);
		return tfx2;
	}

	/**
	 * Builds a rotation matrix for a unit axis from its cosine and sine terms, with the angle in
	 * radians. The axis is normalized on a copy, so the caller's vector is left as it was.
	 * Example: axis (0,0,1) and angle π/2 give c = 0 and s = 1, and the first row (0, −1, 0) maps
	 * the X axis onto Y.
	 */
	public static Transform3D rotateAboutAxis(Vector3d axis, double angle) {
		Vector3d naxis = new Vector3d(axis);
		naxis.normalize();
		Transform3D tfx = new Transform3D();

		double c = Math.cos(angle);
		double s = Math.sin(angle);

		// Matrix4d reads this array row by row; the last row is (0,0,0,1), so the matrix has no
		// translation.
		tfx.set(new Matrix4d(new double[] { c + naxis.x * naxis.x * (1 - c), naxis.x * naxis.y * (1 - c) - naxis.z * s, naxis.x * naxis.z * (1 - c) + naxis.y * s, 0, naxis.x * naxis.y * (1 - c) + naxis.z * s, c + naxis.y * naxis.y * (1 - c), naxis.y * naxis.z * (1 - c) - naxis.x * s, 0,

				naxis.x * naxis.z * (1 - c) - naxis.y * s, naxis.y * naxis.z * (1 - c) + naxis.x * s, c + naxis.z * naxis.z * (1 - c), 0,

				0, 0, 0, 1f }));

		return tfx;
	}

	/**
	 * Rotates about an axis line through p instead of the origin. The result is T(p) · R · T(−p),
	 * so a point is shifted by −p, rotated, and shifted back, and points on the line stay fixed.
	 */
	public static Transform3D rotateAboutAxis(Point3d p, Vector3d axis, double ang) {

		Transform3D t1 = new Transform3D();
		Vector3d v = new Vector3d(-p.x, -p.y, -p.z);
		t1.setTranslation(v);

		Transform3D t2 = rotateAboutAxis(axis, ang);

		Transform3D t3 = new Transform3D();
		v = new Vector3d(p.x, p.y, p.z);
		t3.setTranslation(v);
		// The multiplication order matters: swapping the two mul calls would apply the rotation
		// about the origin first.
		t3.mul(t2);
		t3.mul(t1);

		return t3;
	}

	/**
	 * Draws a flat disk at pos facing dir. Only the direction of dir counts, because the thickness
	 * comes from radius / 1000.
	 */
	private Node createDisk(Color color, Point3d pos, Vector3d dir, float radius) {
		float height = (float) dir.length();

		Appearance app = createAppearance(color, false);
		Cylinder c = new Cylinder(radius, radius / 1000, Cylinder.GENERATE_NORMALS | Cylinder.GENERATE_TEXTURE_COORDS, 16, 1, app);

		TransformGroup tg = new TransformGroup();
		tg.addChild(c);
		Transform3D tfx = new Transform3D();
		// Cylinder is centred on its local origin along Y, so lifting it by half its thickness
		// puts its bottom face at the origin, which align then moves to pos.
		tfx.setTranslation(new Vector3d(0, radius / 1000 * 0.5, 0));
		tg.setTransform(tfx);

		TransformGroup cyl = new TransformGroup();
		// The reference vector is tilted slightly off +Y, so its cross product with a dir along ±Y
		// is not zero and align still gets a rotation axis.
		Transform3D tfx1 = align(new Point3d(), new Vector3d(0.000001, 1, 0.0000001), pos, dir);
		Transform3D tfx2 = new Transform3D();
		tfx1.mul(tfx2);
		cyl.setTransform(tfx1);
		cyl.addChild(tg);

		return cyl;
	}

	/**
	 * Draws an arrow whose local +Y is turned onto dir and whose base sits at pos. The shaft has
	 * radius 0.01 and length |dir| − 0.2, and the cone head has radius 0.1 and height 0.3. If
	 * origin is false, only the head is drawn. The shaft and the head share one Appearance.
	 */
	public static Node createArrow(Color color, Point3d pos, Vector3d dir, boolean origin) {
		float height = (float) dir.length();

		Appearance app = createAppearance(color, false);
		Cylinder c = new Cylinder(0.01f, height - 0.2f, Cylinder.GENERATE_NORMALS | Cylinder.GENERATE_TEXTURE_COORDS, 16, 1, app);
		Cone c2 = new Cone(0.1f, 0.3f, Cone.GENERATE_NORMALS | Cone.GENERATE_TEXTURE_COORDS, 16, 1, app);

		TransformGroup tg = new TransformGroup();
		tg.addChild(c2);
		Transform3D tfx = new Transform3D();
		// The cone's centre goes to height − 0.1. For a unit dir the head then spans 0.75 to 1.05,
		// and the shaft spans 0 to 0.8.
		tfx.setTranslation(new Vector3d(0, height - 0.2f + 0.1, 0));
		tg.setTransform(tfx);

		TransformGroup cyl = new TransformGroup();
		Transform3D tfx1 = align(new Point3d(), new Vector3d(0.0001, 1, 0.0001), pos, dir);
		Transform3D tfx2 = new Transform3D();
		tfx1.mul(tfx2);
		cyl.setTransform(tfx1);
		if (origin) {
			TransformGroup tg2 = new TransformGroup();
			tg2.addChild(c);
			Transform3D t3 = new Transform3D();
			// Cylinder is centred on its origin, so shifting it by half its length makes the shaft
			// start at pos.
			t3.setTranslation(new Vector3d(0, (height - 0.2f) * 0.5f, 0));
			tg2.setTransform(t3);

			cyl.addChild(tg2);
		}

		cyl.addChild(tg);

		return cyl;
	}

	/**
	 * Returns the unit normal (p1 − p0) × (p2 − p0). For counter-clockwise points it follows the
	 * right-hand rule, e.g. (0,0,0), (1,0,0), (0,1,0) give (0,0,1).
	 */
	static Vector3f normal(Point3f p0, Point3f p1, Point3f p2) {
		Vector3f v1 = new Vector3f(p1);
		Vector3f v2 = new Vector3f(p2);
		Vector3f po = new Vector3f(p0);
		v1.sub(po);
		v2.sub(po);

		Vector3f res = new Vector3f();
		res.cross(v1, v2);
		res.normalize();
		return res;
	}

	/**
	 * Same as the float version, but the double points are narrowed to float vectors first.
	 */
	static Vector3f normal(Point3d p0, Point3d p1, Point3d p2) {
		Vector3f v1 = new Vector3f(p1);
		Vector3f v2 = new Vector3f(p2);
		Vector3f po = new Vector3f(p0);
		v1.sub(po);
		v2.sub(po);

		Vector3f res = new Vector3f();
		res.cross(v1, v2);
		res.normalize();
		return res;
	}

	/**
	 * Picks three points out of the array by index, as the mesh builders do.
	 */
	public static Vector3f normal(Point3f[] coordinates, int p0, int p1, int p2) {
		return normal(coordinates[p0], coordinates[p1], coordinates[p2]);
	}

	public static Vector3f normal(Point3d[] coordinates, int p0, int p1, int p2) {
		return normal(coordinates[p0], coordinates[p1], coordinates[p2]);
	}

	// Triangles touching a missing (placeholder) point are skipped.
	static int addIndex(Point3f p0, int idx, int[] idx2, Point3f[] crd, int a, int b, int c) {
		// The test compares references, not values: a triangle is skipped only if it uses the
		// shared zero instance that createMesh puts in for null points, so a real point at the
		// origin is kept.
		if ((crd[a] == p0) || (crd[b] == p0) || (crd[c] == p0))
			return idx;
		// Appends the three corners and returns the advanced write position; the caller must size
		// idx2 for the full grid.
		idx2[idx++] = a;
		idx2[idx++] = b;
		idx2[idx++] = c;
		return idx;
	}

	/**
	 * Turns a GeometryInfo into an unlit, double-sided shape with optional texture. If building
	 * the indexed geometry throws, the stack trace is printed and null is returned without an
	 * appearance.
	 */
	public static Shape3D createShape(boolean solid, Color color, BufferedImage texture, GeometryInfo gi) {
		Shape3D shp = null;
		try {
			shp = new Shape3D(gi.getIndexedGeometryArray());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Appearance app = createAppearance(color, false);
		PolygonAttributes pa = new PolygonAttributes();
		// No culling, plus normals flipped on back faces, lights both sides of open surfaces the
		// same way.
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		pa.setBackFaceNormalFlip(true);
		pa.setPolygonMode(solid ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE);

		app.setPolygonAttributes(pa);

		if (texture != null) {

			Texture txt = new TextureLoader(texture, TextureLoader.GENERATE_MIPMAP | TextureLoader.Y_UP, null).getTexture();

			// Only the T direction is clamped; S keeps the texture's default boundary mode.
			txt.setBoundaryModeT(Texture.CLAMP);
			app.setTexture(txt);

			TextureAttributes ta = new TextureAttributes();
			// REPLACE makes the texel color replace the lit material color.
			ta.setTextureMode(TextureAttributes.REPLACE);
			app.setTextureAttributes(ta);
		}

		// This replaces the ColoringAttributes that createAppearance set, so the shape uses
		// Gouraud shading with a default color.
		ColoringAttributes ca = new ColoringAttributes();
		ca.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		app.setColoringAttributes(ca);

		if (shp != null) {
			shp.setAppearance(app);
		}
		return shp;
	}

	/**
	 * Samples a 20×20 patch of the unit sphere, z = √(1 − a² − b²) with a and b in [−0.5, 0.5];
	 * e.g. the corner a = b = −0.5 gives z ≈ 0.707. Points are stored at x·h + y, the layout
	 * createMesh expects.
	 */
	public static Point3d[] createTestMesh() {
		double radius = 1.f;
		int w = 20, h = 20;

		Random rand = new Random();

		Point3d[] coords = new Point3d[w * h];

		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				double a = x / (double) (w - 1) - 0.5;
				double b = y / (double) (h - 1) - 0.5;
				double z = Math.sqrt(radius * radius - b * b);
				z = Math.sqrt(z * z - a * a);
				coords[x * h + y] = new Point3d((float) b, (float) a, (float) z);
			}
		}

		return coords;
	}

	/**
	 * Reads elements 1 to 3 of each MAT as x, y and z.
	 */
	public static Shape3D createGrid(Color color, int w, int h, MAT p, MAT u, MAT v) {
		return createGrid(color, w, h, asPoint3d(p), asVector3d(u), asVector3d(v));

	}

	/**
	 * Draws a w × h cell grid starting at p, with cell edges u and v. It uses flat
	 * ColoringAttributes and no Material, so the lines ignore lighting.
	 */
	public static Shape3D createGrid(Color color, int w, int h, Point3d p, Vector3d u, Vector3d v) {
		Vector3d scale = new Vector3d();
		Vector3d scale2 = new Vector3d();
		Point3d pos = new Point3d();

		Shape3D path = null;
		Appearance axisApp = new Appearance();
		ColoringAttributes ca = new ColoringAttributes();
		ca.setColor(new Color3f(color));
		ca.setShadeModel(ColoringAttributes.SHADE_FLAT);
		axisApp.setColoringAttributes(ca);
		// This counts vertices, two per line: w + 1 lines along v and h + 1 along u. Example: w =
		// 2 and h = 1 give 3 + 2 lines, which is 10 vertices.
		int numLines = 2 * ((w + 1) + (h + 1));

		LineArray lineOfSight = new LineArray(numLines, LineArray.COORDINATES);

		int idx = 0;
		Point3f[] points = new Point3f[numLines];

		// Each pass adds the segment from p + i·u to p + i·u + h·v.
		for (int i = 0; i < w + 1; i++) {
			scale.set(u);
			scale.scale(+i);
			scale2.set(v);
			scale2.scale(0);

			pos.set(p);
			pos.add(scale);
			pos.add(scale2);
			points[idx++] = new Point3f(pos);

			pos.set(p);

			scale.set(u);
			scale.scale(+i);
			scale2.set(v);
			scale2.scale(h);

			pos.set(p);
			pos.add(scale);
			pos.add(scale2);
			points[idx++] = new Point3f(pos);
		}
		// Each pass adds the segment from p + i·v to p + i·v + w·u.
		for (int i = 0; i < h + 1; i++) {
			scale.set(v);
			scale.scale(i);
			scale2.set(u);
			scale2.scale(0);

			pos.set(p);
			pos.add(scale);
			pos.add(scale2);
			points[idx++] = new Point3f(pos);

			pos.set(p);

			scale.set(v);
			scale.scale(i);
			scale2.set(u);
			scale2.scale(w);

			pos.set(p);
			pos.add(scale);
			pos.add(scale2);
			points[idx++] = new Point3f(pos);
		}

		lineOfSight.setCoordinates(0, points);
		path = new Shape3D(lineOfSight, axisApp);
		return path;
	}

	/**
	 * Builds a single flat-shaded triangle: one face normal is shared by all three vertices.
	 * alt_color is passed as the lit flag, so true gives an emissive color.
	 */
	private static Node createTriangle(Color color, boolean alt_color, boolean solid, double poffset, Point3d[] triangle) {

		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		int[] idx = { 0, 1, 2 };
		Vector3f[] normals = new Vector3f[3];
		normals[0] = new Vector3f();
		normals[1] = new Vector3f();
		normals[2] = new Vector3f();

		Vector3f norm = normal(triangle, 0, 1, 2);
		normals[0] = norm;
		normals[1] = norm;
		normals[2] = norm;

		gi.setCoordinates(triangle);
		gi.setCoordinateIndices(idx);
		gi.setNormals(normals);
		gi.setNormalIndices(idx);

		Shape3D shp = new Shape3D(gi.getIndexedGeometryArray());
		Appearance app = createAppearance(color, alt_color);
		PolygonAttributes pa = new PolygonAttributes();
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		pa.setBackFaceNormalFlip(true);
		pa.setPolygonMode(solid ? PolygonAttributes.POLYGON_FILL : PolygonAttributes.POLYGON_LINE);

		// The polygon offset moves the triangle's depth, so coplanar shapes such as lines over
		// faces can be drawn on top of or behind each other.
		pa.setPolygonOffset((float) poffset);
		app.setPolygonAttributes(pa);

		ColoringAttributes ca = new ColoringAttributes();
		ca.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		ca.setColor(new Color3f(255, 0, 0));
		shp.setAppearance(app);

		return shp;
	}

	/**
	 * Wraps the mesh with a lit, emissive-color appearance that is double-sided, Gouraud-shaded
	 * and drawn in the default fill mode.
	 */
	public Shape3D createShape(GeometryInfo gi, Color color, int space, Point3f[] coordinates, int wi, int le) {

		Shape3D shp = new Shape3D(gi.getIndexedGeometryArray());
		Appearance app = createAppearance(color, true);
		PolygonAttributes pa = new PolygonAttributes();
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		pa.setBackFaceNormalFlip(true);
		app.setPolygonAttributes(pa);
		ColoringAttributes ca = new ColoringAttributes();
		ca.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
		app.setColoringAttributes(ca);
		shp.setAppearance(app);
		return shp;
	}

	/**
	 * Same as the four-argument form without texture coordinates.
	 */
	public static GeometryInfo createMesh(Point3d[] coordinates, int w, int h) {
		return createMesh(coordinates, w, h, false);
	}

	/**
	 * Triangulates a grid whose point (i, j) is at index i·h + j, with i < w and j < h. Null
	 * points become a shared zero instance, so addIndex drops every triangle that touches them.
	 * Vertex normals are averaged from adjacent faces for smooth shading.
	 */
	public static GeometryInfo createMesh(Point3d[] coordinates, int w, int h, boolean wtxt) {

		Point3f zero = new Point3f();
		Point3f[] crd = new Point3f[coordinates.length];
		for (int i = 0; i < crd.length; i++) {
			if (coordinates[i] == null)
				crd[i] = zero;
			else
				crd[i] = new Point3f(coordinates[i]);
		}

		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		// The array is sized for the full grid, two triangles per cell. Example: w = h = 3 gives 4
		// cells, so 8 triangles and 24 slots. It is trimmed to l afterwards, once missing points
		// have removed some triangles.
		int[] idx2 = new int[3 * 2 * (w - 1) * (h - 1)];
		int[] idx = idx2;
		int l = 0;
		for (int i = 0; i < w - 1; i++) {
			for (int j = 0; j < h - 1; j++) {

				// The cell (0,0) of a grid with h = 3 yields triangles 0,3,1 and 4,1,3; both
				// follow the same winding, so their normals agree.
				l = addIndex(zero, l, idx, crd, i * h + j, (i + 1) * h + j, i * h + (j + 1));
				l = addIndex(zero, l, idx, crd, (i + 1) * h + (j + 1), i * h + (j + 1), (i + 1) * h + j);
			}
		}

		int triangles = l / 3;

		idx = new int[l];
		System.arraycopy(idx2, 0, idx, 0, l);

		Vector3f[] normals = new Vector3f[crd.length];
		for (int i = 0; i < crd.length; i++) {
			normals[i] = new Vector3f();
		}
		int i = 0;
		// Each face's normal is added to its three corners. After normalizing, every vertex gets
		// the average direction of the faces around it.
		while (i < l) {
			int k1 = idx[i++];
			int k2 = idx[i++];
			int k3 = idx[i++];
			Vector3f n = normal(crd, k1, k2, k3);
			normals[k1].add(n);
			normals[k2].add(n);
			normals[k3].add(n);
		}
		for (int j = 0; j < crd.length; j++) {
			normals[j].normalize();
		}

		gi.setCoordinates(crd);
		gi.setCoordinateIndices(idx);
		gi.setNormals(normals);
		gi.setNormalIndices(idx);

		// There is one texture coordinate per vertex, so the coordinate indices can reuse idx. u
		// runs along j as x / h, e.g. 0, 0.25, 0.5 and 0.75 for h = 4, and v runs along i as y /
		// w.
		if (wtxt) {
			TexCoord2f[] texCoords = new TexCoord2f[crd.length];

			for (int y = 0; y < w; y++)
				for (int x = 0; x < h; x++) {

					texCoords[y * h + x] = new TexCoord2f((float) x / h, (float) y / w);
				}

			gi.setTextureCoordinateParams(1, 2);
			gi.setTextureCoordinates(0, texCoords);
			gi.setTextureCoordinateIndices(0, idx);
		}

		return gi;
	}

	/**
	 * Same grid layout as createMesh, but with one quad per cell and corners (i,j), (i+1,j),
	 * (i+1,j+1), (i,j+1). Null entries are not replaced here, so every point must be present.
	 */
	public static GeometryInfo createQuadMesh(Point3d[] coordinates, int w, int h, boolean wtxt) {

		GeometryInfo gi = new GeometryInfo(GeometryInfo.QUAD_ARRAY);
		int[] idx2 = new int[4 * (w - 1) * (h - 1)];
		int[] idx = idx2;
		int l = 0;
		for (int i = 0; i < w - 1; i++) {
			for (int j = 0; j < h - 1; j++) {
				idx2[l++] = i * h + j;
				idx2[l++] = (i + 1) * h + j;
				idx2[l++] = (i + 1) * h + (j + 1);
				// The fourth corner is written after l moves on, so each cell takes exactly four
				// slots.
				l++;
				idx2[l - 1] = i * h + (j + 1);
			}
		}

		idx = idx2;
		Vector3f[] normals = new Vector3f[coordinates.length];
		for (int i = 0; i < coordinates.length; i++) {
			normals[i] = new Vector3f();
		}
		int i = 0;
		while (i < l) {
			int k1 = idx[i++];
			int k2 = idx[i++];
			int k3 = idx[i++];
			int k4 = idx[i++];
			// The normal of the first three corners is added to all four, including the fourth.
			Vector3f n = normal(coordinates, k1, k2, k3);
			normals[k1].add(n);
			normals[k2].add(n);
			normals[k3].add(n);
			normals[k4].add(n);
		}
		for (int j = 0; j < coordinates.length; j++) {
			normals[j].normalize();
		}

		gi.setCoordinates(coordinates);
		gi.setCoordinateIndices(idx);
		gi.setNormals(normals);
		gi.setNormalIndices(idx);

		if (wtxt) {
			TexCoord2f[] texCoords = new TexCoord2f[coordinates.length];

			for (int x = 0; x < h; x++) {
				for (int y = 0; y < w; y++) {
					// Unlike createMesh, u here runs along i as y / w, and v runs along j as x /
					// h.
					texCoords[y * h + x] = new TexCoord2f((float) y / w, (float) x / h);

				}
			}
			gi.setTextureCoordinateParams(1, 2);
			gi.setTextureCoordinates(0, texCoords);
			gi.setTextureCoordinateIndices(0, idx);
		}

		return gi;
	}

	/**
	 * Reads m_Universe, so createUniverse must run first.
	 */
	public BranchGroup createSceneGraph() {
		// Create the root of the branch graph
		BranchGroup objRoot = new BranchGroup();

		Transform3D tfx = null, tle = null;
		TransformGroup tg = m_Universe.getViewingPlatform().getViewPlatformTransform();

		// Lights only affect nodes within 1000 units of the origin.
		BoundingSphere bounds = new BoundingSphere(new Point3d(), 1000.0);

		Color3f light3Color = new Color3f(0.9f, 0.9f, 0.9f);
		Vector3f light3Direction = new Vector3f(0.0f, -1.0f, 0.0f);
		DirectionalLight light3 = new DirectionalLight(light3Color, light3Direction);
		light3.setInfluencingBounds(bounds);
		objRoot.addChild(light3);

		Color3f light0Color = new Color3f(0.1f, 0.1f, 0.1f);

		AmbientLight light0 = new AmbientLight(light0Color);
		light0.setInfluencingBounds(bounds);
		objRoot.addChild(light0);

		// Axis markers: red +X, green +Y, blue +Z, pink −X, and a white sphere at the origin.
		objRoot.addChild(createArrow(Color.PINK, new Point3d(), new Vector3d(-1, 0, 0), true));
		objRoot.addChild(createArrow(Color.RED, new Point3d(), new Vector3d(1, 0, 0), true));
		objRoot.addChild(createArrow(Color.GREEN, new Point3d(), new Vector3d(0, 1, 0), true));
		objRoot.addChild(createArrow(Color.BLUE, new Point3d(), new Vector3d(0, 0, 1), true));

		objRoot.addChild(createSphere(Color.WHITE, new Point3d(0, 0, 0), 0.1));

		// These capabilities must be set before addBranchGraph makes the root live. Later add and
		// replace calls attach and remove child BranchGroups, and a live group refuses that
		// without these capabilities.
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		return objRoot;
	}

	private Canvas3D createUniverse() {
		// Get the preferred graphics configuration for the default screen
		GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();

		// Create a Canvas3D using the preferred configuration

		m_Canvas = new Canvas3D(config) {
			Object cube;

			@Override
			public void postRender() {
				// postRender runs after each frame is rendered, so the text is drawn over the 3D
				// image.
				J3DGraphics2D gr = getGraphics2D();

				for (Label label : m_Labels) {
					Transform3D vpos = new Transform3D();
					// The current world-to-image-plate transform is read, so labels follow the
					// camera from frame to frame.
					getVworldToImagePlate(vpos);
					Point3d p = new Point3d(label.m_Pos);
					Point2d pp = new Point2d();
					vpos.transform(p);
					getPixelLocationFromImagePlate(p, pp);

					gr.setColor(label.m_Color);
					gr.setFont(Label.m_Font);
					// Each label's world position is projected to a pixel and its text drawn there
					// in its own color, with the shared static font.
					gr.drawString(label.m_Text, (int) pp.x, (int) pp.y);

				}

				// Flushes the queued 2D drawing without waiting for it to finish.
				gr.flush(false);

			}
		};

		m_Universe = new SimpleUniverse(m_Canvas);

		// This nominal placement is overwritten by the changeView call at the end of the
		// constructor.
		m_Universe.getViewingPlatform().setNominalViewingTransform();
		// A 5 ms minimum frame time limits rendering to at most 200 frames per second.
		m_Universe.getViewer().getView().setMinimumFrameCycleTime(5);

		m_Canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) {
				// Clearing the point makes the next drag start from its own first event instead of
				// jumping from the old position.
				m_PreviousMousePoint = null;

			}
		});
		m_Canvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {

			}
		});

		m_Canvas.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent evt) {
				double xc = 0;
				double yc = 0;

				// With both the left and right buttons held, the view pans by 0.05 units per
				// pixel, so a 20-pixel drag to the right lowers m_X by 1. Otherwise each pixel
				// turns the rotation or tilt by one degree.
				if (m_PreviousMousePoint != null) {
					xc = evt.getX() - m_PreviousMousePoint.getX();
					yc = evt.getY() - m_PreviousMousePoint.getY();

					if (SwingUtilities.isLeftMouseButton(evt) && SwingUtilities.isRightMouseButton(evt)) {
						m_X -= 0.05 * xc;
						m_Y += 0.05 * yc;

					} else {

						m_Rotation -= xc;
						m_Tilt += yc;

					}
					changeView();
				}
				// The point is recorded on every drag event, including the first one, which moves
				// nothing.
				m_PreviousMousePoint = evt.getPoint();
			}
		});

		m_Canvas.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent evt) {
				// With Alt held each wheel notch moves 1 unit, otherwise 0.1. A negative rotation,
				// usually scrolling up, moves the camera away. The result is clamped to [2, 100],
				// so scrolling in at 2 has no effect.
				if (evt.isAltDown()) {
					double dd = 1;
					if (evt.getWheelRotation() < 0)
						m_Distance += dd;
					else
						m_Distance -= dd;
					m_Distance = Math.max(2, Math.min(100, m_Distance));
				} else {
					double dd = 0.1;

					if (evt.getWheelRotation() < 0)
						m_Distance += dd;
					else
						m_Distance -= dd;
					m_Distance = Math.max(2, Math.min(100, m_Distance));

				}
				changeView();
			}
		});

		return m_Canvas;
	}

	/**
	 * The camera transform is Rz(rotation) · Rx(−tilt) · T(m_X, m_Y, m_Z + distance). With zero
	 * pan the camera sits distance units from the origin on the rotated Z axis, looking back at
	 * it. Pan offsets are applied in the rotated frame, so they follow the screen axes.
	 */
	public void changeView() {
		Transform3D rot = new Transform3D();
		rot.rotZ(Math.toRadians(m_Rotation));

		Transform3D tilt = new Transform3D();
		tilt.rotX(Math.toRadians(-m_Tilt));

		Transform3D t3dRot = new Transform3D();
		t3dRot.setTranslation(new Vector3d(m_X, m_Y, m_Z + m_Distance));

		rot.mul(rot, tilt);
		t3dRot.mul(rot, t3dRot);

		Vector3f camPos = new Vector3f();
		t3dRot.get(camPos);
		camPos.negate();

		// These view settings are reapplied on every call. Geometry nearer than 0.1 or farther
		// than 100 from the camera is clipped, and the field of view goes from degrees to radians.
		m_Universe.getViewer().getView().setFrontClipDistance(0.1);
		m_Universe.getViewer().getView().setBackClipDistance(100);
		m_Universe.getViewer().getView().setFieldOfView(Math.toRadians(m_FOV));
		m_Universe.getViewingPlatform().getViewPlatformTransform().setTransform(t3dRot);

	}

	/**
	 * Creates new form
	 */
	public Debug3D() {
		// initComponents must create m_DrawingPanel before the canvas is added. createUniverse
		// must precede createSceneGraph, which reads m_Universe. The scene must exist before
		// addBranchGraph makes it live.
		initComponents();
		Canvas3D canvas = createUniverse();

		m_DrawingPanel.add(canvas, java.awt.BorderLayout.CENTER);
		m_Scene = createSceneGraph();

		m_Universe.addBranchGraph(m_Scene);

		changeView();

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		m_DrawingPanel = new javax.swing.JPanel();

		// Closing the window exits the whole JVM.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("3D Viewer");

		m_DrawingPanel.setLayout(new java.awt.BorderLayout());

		// pack sizes the frame to this preferred 800×1400 panel.
		m_DrawingPanel.setPreferredSize(new java.awt.Dimension(800, 1400));
		getContentPane().add(m_DrawingPanel, java.awt.BorderLayout.CENTER);

		pack();
	}

	/**
	 * Each node gets its own BranchGroup because only BranchGroups can be attached to a live
	 * group. These wrappers lack ALLOW_DETACH, so they stay in the scene once added.
	 */
	public void add(Node node) {
		BranchGroup bg = new BranchGroup();
		bg.addChild(node);
		m_Scene.addChild(bg);
	}

	public void addTriangle(Color color, boolean alt_color, boolean solid, double polyoffset, Point3d[] triangle) {
		add(createTriangle(color, alt_color, solid, polyoffset, triangle));

	}

	/**
	 * Convenience form that packs three points into the array the triangle builder expects.
	 */
	public void addTriangle(Color color,  boolean alt_color, boolean solid, double polyoffset, Point3d p1, Point3d p2, Point3d p3) {
		addTriangle(color, alt_color,solid,polyoffset, new Point3d[] { p1, p2, p3 });
	}

	public void addLine(Color color, MAT p1, MAT p2) {

		new Point3d(p1.gets(1), p1.gets(2), p1.gets(3));
		new Point3d(p2.gets(1), p2.gets(2), p2.gets(3));

	}

	/**
	 * Draws a segment as a degenerate wireframe triangle. p3 lies on the line just past p2 by
	 * 0.0001 of its length, e.g. p1 = (0,0,0) and p2 = (1,0,0) give p3 = (1.0001,0,0), so the
	 * outline collapses onto the segment. The lit flag makes the color emissive, and offset −0.5
	 * shifts its depth.
	 */
	public void addLine(Color color,  Point3d p1, Point3d p2) {

		Point3d p3 = new Point3d(p2);
		p3.sub(p1);
		p3.scale(1.0001);
		p3.add(p1);
		
	
		addTriangle(color, true, false, -0.5, p1, p2, p3);
	}

	/**
	 * The groups currently shown by replaceGeometry and replacePointArray; each is null until its
	 * first call.
	 */
	BranchGroup geomBG = null;
	BranchGroup pointBG = null;

	/**
	 * Swaps in new geometry. The previous group is removed first, and the new one gets
	 * ALLOW_DETACH so the next call can remove it. The appearance capabilities let other code read
	 * or replace it while live.
	 */
	public void replaceGeometry(Geometry triangle, Color color) {
		if (geomBG != null)
			m_Scene.removeChild(geomBG);
		BranchGroup bg = new BranchGroup();
		Shape3D s = new Shape3D(triangle, createAppearance(color));
		s.setCapability(Shape3D.ALLOW_APPEARANCE_READ);

		s.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		s.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);

		bg.addChild(s);
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		m_Scene.addChild(bg);

		geomBG = bg;
	}

	/**
	 * A lit material: diffuse is the color darkened once by Color.darker, which scales each
	 * channel by 0.7. Ambient darkens red twice but green and blue once, so red 200 becomes 98 in
	 * ambient and 140 in diffuse. Specular is white.
	 */
	private Appearance createAppearance(Color col) {
		Appearance ap = new Appearance();
		PolygonAttributes pa = new PolygonAttributes();
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		pa.setBackFaceNormalFlip(true);
		pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);

		ap.setPolygonAttributes(pa);

		Material matL = new Material();

		Color3f scolor = new Color3f(col.darker().darker().getRed() / 255.f, col.darker().getGreen() / 255.f, col.darker().getBlue() / 255.f);
		Color3f color = new Color3f(col.darker().getRed() / 255.f, col.darker().getGreen() / 255.f, col.darker().getBlue() / 255.f);
		Color3f acolor = new Color3f(1f, 1f, 1f);
		matL.setShininess(20.5f);
		matL.setAmbientColor(scolor);
		matL.setDiffuseColor(color);
		matL.setSpecularColor(acolor);
		// Lets material colors be read and changed while the shape is live.
		matL.setCapability(Material.ALLOW_COMPONENT_WRITE);
		matL.setCapability(Material.ALLOW_COMPONENT_READ);
		ap.setMaterial(matL);

		// Keeps the original AWT color on the appearance so it can be recovered later.
		ap.setUserData(col);

		return ap;
	}

	/**
	 * Shows a point cloud in place of the previous one. The three lists must match index by index,
	 * and normals are read only when shaded is true. nolines is passed as the point antialiasing
	 * flag, with a point size of 1 pixel.
	 */
	public void replacePointArray(ArrayList<Point3d> coordinates, ArrayList<Vector3f> normals, ArrayList<Color> color, boolean nolines, boolean shaded) {

		if (pointBG != null)
			m_Scene.removeChild(pointBG);
		BranchGroup bg = new BranchGroup();

		PointArray pa = null;
		if (shaded)
			pa = new PointArray(coordinates.size(), PointArray.COORDINATES | PointArray.COLOR_4 | PointArray.NORMALS);
		else
			pa = new PointArray(coordinates.size(), PointArray.COORDINATES | PointArray.COLOR_4);

		int idx = 0;
		for (int i = 0; i < coordinates.size(); i++) {

			pa.setCoordinate(idx, new Point3f(coordinates.get(i)));
			if (shaded)
				pa.setNormal(idx, new Vector3f(normals.get(i)));

			// Each color becomes an RGBA Color4f, so the alpha of the AWT color goes along with
			// it.
			pa.setColor(idx++, new Color4f(color.get(i)));
		}

		Appearance app = createAppearance(Color.WHITE, true);

		PointAttributes pta = new PointAttributes(1f, nolines);
		app.setPointAttributes(pta);

		bg.addChild(new Shape3D(pa, app));
		// ALLOW_DETACH lets the next call remove this group.
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		m_Scene.addChild(bg);

		pointBG = bg;
	}

	/**
	 * dir sets both the direction and the length of the arrow.
	 */
	public void addArrow(Color color, Point3d p, Vector3d d, boolean origin) {
		add(createArrow(color, p, d, origin));
	}

	/**
	 * The disk's orientation comes from d; its size comes from r.
	 */
	public void addDisk(Color color, Point3d p, Vector3d d, double r) {
		add(createDisk(color, p, d, (float) r));
	}

	/**
	 * Reads elements 1 to 3 of each MAT as x, y and z.
	 */
	public void addDisk(Color color, MAT p, MAT d, double r) {
		add(createDisk(color, new Point3d(p.gets(1), p.gets(2), p.gets(3)), new Vector3d(d.gets(1), d.gets(2), d.gets(3)), (float) r));
	}

	/**
	 * d is an end point, not a direction. The direction is d − p, so p = (1,1,0) and d = (1,3,0)
	 * give an arrow of length 2 along +Y.
	 */
	public void addArrow(Color color, Point3d p, Point3d d, boolean origin) {
		Vector3d nd = new Vector3d(d);
		nd.sub(p);
		add(createArrow(color, p, nd, origin));
	}

	/**
	 * The position comes from elements 1 to 3 of the MAT.
	 */
	public void addSphere(Color color, MAT p, double radius) {
		add(createSphere(color, new Point3d(p.gets(1), p.gets(2), p.gets(3)), radius));
	}

	/**
	 * Uses a fixed radius of 0.1.
	 */
	public void addSphere(Color color, Point3d p) {
		add(createSphere(color, p, 0.1));

	}

	public void addSphere(Color color, Point3d p, double radius) {
		add(createSphere(color, p, radius));
	}

	/**
	 * The label is drawn by postRender on each frame that follows.
	 */
	public void addLabel(Color col, Point3d p, String text) {
		m_Labels.add(new Label(col, p, text));
	}

	/**
	 * Reads elements 1 to 3 as x, y and z.
	 */
	public static Point3d asPoint3d(MAT mat) {

		return new Point3d(mat.gets(1), mat.gets(2), mat.gets(3));

	}

	public static Vector3d asVector3d(MAT mat) {

		return new Vector3d(mat.gets(1), mat.gets(2), mat.gets(3));

	}

	/**
	 * The second MAT is the end point, and the shaft is always drawn.
	 */
	public void addArrow(Color color, MAT p, MAT d) {

		addArrow(color, new Point3d(p.gets(1), p.gets(2), p.gets(3)), new Point3d(d.gets(1), d.gets(2), d.gets(3)), true);

	}

	/**
	 * The integer is shown in its decimal form.
	 */
	public void addLabel(Color col, Point3d p, int l) {
		m_Labels.add(new Label(col, p, Integer.toString(l)));
	}

	/**
	 * Texture coordinates are generated only when a texture is given, since the image is what
	 * needs them.
	 */
	public void addMesh(boolean solid, Color color, BufferedImage texture, Point3d[] coordinates, int w, int h) {
		add(createShape(solid, color, texture, createMesh(coordinates, w, h, texture != null)));
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		// The window is created on the AWT event thread, where Swing components are meant to be
		// built.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new Debug3D().setVisible(true);

				Point3d[] triangle = { new Point3d(1, 0, 0), new Point3d(0, 1, 0), new Point3d(0, 0, 1) };

			}
		});
	}

}
