package torrotor.renderer;

import java.awt.Font;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Switch;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import com.sun.j3d.utils.geometry.Text2D;

import torrotor.renderer.attributes.Context;

/**
 * Base of the volume renderers that draw a stack of textured slices along one volume axis.
 * For each axis there are two ordered groups in a switch, one drawing the slices back to front
 * for an eye on the + side, the other for an eye on the - side; {@link #eyePtChanged} picks the
 * axis most nearly facing the eye and the subclass shows its group in {@link #setWhichChild}.
 * The slice quads are built in {@link #quadCoords} by setCoordsX/Y/Z (the quad spanning the
 * volume box across that axis) and setCurCoordX/Y/Z (the slice position along it).
 */
public abstract class AxisRenderer
{
	/** The eye direction in volume coordinates, from the volume centre to the eye. */
	public static Vector3d m_EyeVector = new Vector3d(0, 0, 1);

	protected static final boolean debug = false;
	protected static final String[] axisStrings = {"X", "Y", "Z"};
	protected static final String[] dirStrings = {"+", "-"};

	protected Context context;
	protected Volume volume;
	/** The textures of the slices. */
	Texture2DVolume m_TextureVolume;
	/** Set when the slices must be rebuilt on the next update. */
	boolean reloadNeeded = true;

	/** The axis (0 x, 1 y, 2 z) and the side (0 +, 1 -) the eye looks from. */
	int curAxis = 2;
	/**
	 * This starts on the z axis from the + side; an eye first given on that side calls no
	 * setWhichChild.
	 */
	int curDir = 0;

	protected Switch axisSwitch;
	/** The switch child of each axis and side. */
	protected int[][] axisIndex = new int[3][2];

	protected TransparencyAttributes m_TransparencyAttribs;
	protected TextureAttributes texAttr;
	protected PolygonAttributes polygonAttr;
	protected Material m_Material;
	protected boolean dbWriteEnable = false;

	/** The four corners of the current slice quad, x y z each. */
	protected double[] quadCoords = new double[12];

	private BranchGroup m_Root;

	/**
	 * Builds the switch with an ordered group for each axis and side.
	 */
	public AxisRenderer(Context _context, Volume _volume)
	{
		context = _context;
		volume = _volume;

		axisSwitch = new Switch();
		// These capabilities let the shown child and the children be read and changed after the
		// scene is live.
		axisSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		axisSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		axisSwitch.setCapability(Group.ALLOW_CHILDREN_READ);
		axisSwitch.setCapability(Group.ALLOW_CHILDREN_WRITE);
		// The children are ordered as axis * 2 + side: x+ is 0, x- is 1, and so on up to z- at 5.
		int child = 0;
		for (int axis = 0; axis < 3; axis++)
		{
			for (int dir = 0; dir < 2; dir++)
			{
				OrderedGroup og = new OrderedGroup();
				og.setCapability(Group.ALLOW_CHILDREN_READ);
				og.setCapability(Group.ALLOW_CHILDREN_WRITE);
				// EXTEND lets slices be added to a live group.
				og.setCapability(Group.ALLOW_CHILDREN_EXTEND);
				axisSwitch.addChild(og);
				axisIndex[axis][dir] = child++;
			}
		}

		// Blending starts fully opaque; the capabilities allow the value and mode to change later.
		m_TransparencyAttribs = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.0f);
		m_TransparencyAttribs.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		m_TransparencyAttribs.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		texAttr = new TextureAttributes();
		// MODULATE multiplies the texture by the slice colour.
		texAttr.setTextureMode(TextureAttributes.MODULATE);
		polygonAttr = new PolygonAttributes();
		// No culling, so the slices show from both sides.
		polygonAttr.setCullFace(PolygonAttributes.CULL_NONE);
		m_Material = new Material();
		m_Material.setLightingEnable(false);
	}

	/**
	 * Shows the group of the current axis and side, loading its slices if needed.
	 */
	protected abstract void setWhichChild();

	/**
	 * Hangs the renderer's slices below a group of the scene.
	 */
	public void attach(Group _parent)
	{
		// The root is built once and holds the switch; ALLOW_DETACH lets it be removed from a live
		// scene.
		if (m_Root == null)
		{
			m_Root = new BranchGroup();
			m_Root.setCapability(BranchGroup.ALLOW_DETACH);
			m_Root.addChild(axisSwitch);
		}
		_parent.addChild(m_Root);
	}

	/**
	 * Removes all slices of all axes.
	 */
	protected void clearData()
	{
		for (int axis = 0; axis < 3; axis++)
		{
			for (int dir = 0; dir < 2; dir++)
			{
				((Group) axisSwitch.getChild(axisIndex[axis][dir])).removeAllChildren();
			}
		}
	}

	/**
	 * Takes the eye point in volume coordinates, keeps the direction from the volume centre to it
	 * in {@link #m_EyeVector}, and switches to the axis whose slices face the eye most directly.
	 */
	public void eyePtChanged(Point3d _eyePt)
	{
		Point3d center = new Point3d();
		center.interpolate(volume.minCoord, volume.maxCoord, 0.5);
		Vector3d eye = new Vector3d();
		eye.sub(_eyePt, center);
		// A new vector is stored, so anyone holding the previous one keeps the old direction.
		m_EyeVector = eye;

		double ax = Math.abs(eye.x);
		double ay = Math.abs(eye.y);
		double az = Math.abs(eye.z);
		int axis;
		double comp;
		// On ties x wins over y and z, and y over z, e.g. an eye at (1, 1, 0.5) picks x.
		if (ax >= ay && ax >= az)
		{
			axis = 0;
			comp = eye.x;
		}
		else if (ay >= az)
		{
			axis = 1;
			comp = eye.y;
		}
		else
		{
			axis = 2;
			comp = eye.z;
		}
		// A zero component counts as the + side.
		int dir = comp >= 0 ? 0 : 1;
		if (axis != curAxis || dir != curDir)
		{
			curAxis = axis;
			curDir = dir;
			setWhichChild();
		}
	}

	/** Sets the quad to the y-z extent of the volume box (x follows with setCurCoordX). */
	protected void setCoordsX()
	{
		Point3d mn = volume.minCoord, mx = volume.maxCoord;
		// The x of all corners is left at 0 until setCurCoordX places it; the corners run round
		// the quad.
		setQuad(0, mn.y, mn.z, 0, mx.y, mn.z, 0, mx.y, mx.z, 0, mn.y, mx.z);
	}

	/** Sets the quad to the x-z extent of the volume box (y follows with setCurCoordY). */
	protected void setCoordsY()
	{
		Point3d mn = volume.minCoord, mx = volume.maxCoord;
		setQuad(mn.x, 0, mn.z, mn.x, 0, mx.z, mx.x, 0, mx.z, mx.x, 0, mn.z);
	}

	/** Sets the quad to the x-y extent of the volume box (z follows with setCurCoordZ). */
	protected void setCoordsZ()
	{
		Point3d mn = volume.minCoord, mx = volume.maxCoord;
		setQuad(mn.x, mn.y, 0, mx.x, mn.y, 0, mx.x, mx.y, 0, mn.x, mx.y, 0);
	}

	/** Places the quad at slice index i along x. */
	protected void setCurCoordX(double _i)
	{
		// The position is slice index times spacing from 0, not from minCoord.
		double x = _i * volume.xSpace;
		quadCoords[0] = quadCoords[3] = quadCoords[6] = quadCoords[9] = x;
	}

	/** Places the quad at slice index i along y. */
	protected void setCurCoordY(double _i)
	{
		double y = _i * volume.ySpace;
		quadCoords[1] = quadCoords[4] = quadCoords[7] = quadCoords[10] = y;
	}

	/** Places the quad at slice index i along z. */
	protected void setCurCoordZ(double _i)
	{
		double z = _i * volume.zSpace;
		quadCoords[2] = quadCoords[5] = quadCoords[8] = quadCoords[11] = z;
	}

	private void setQuad(double... _c)
	{
		// Exactly twelve values are copied; fewer throw an IndexOutOfBoundsException.
		System.arraycopy(_c, 0, quadCoords, 0, 12);
	}

	/**
	 * Builds a text label at a point: a branch group holding a transform to the point and a
	 * white 2D text facing +z.
	 */
	public static BranchGroup createLabel(String _text, float _x, float _y, float _z)
	{
		Text2D text = new Text2D(_text, new Color3f(1f, 1f, 1f), "Helvetica", 12, Font.PLAIN);
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3f(_x, _y, _z));
		TransformGroup tg = new TransformGroup(t);
		tg.addChild(text);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(tg);
		return bg;
	}
}
