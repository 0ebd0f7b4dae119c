package torrotor.renderer;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Transforms points from the local coordinates of a scene node into the pixel coordinates of a
 * canvas. Call update whenever the node or the view moved.
 */
public class LocalToWindow
{
	private Canvas3D m_Canvas;
	private Transform3D m_LocalToImagePlate = new Transform3D();
	/**
	 * Scratch point reused by every transformPt call, so one instance must not be used by two
	 * threads at once.
	 */
	private Point3d m_Tmp = new Point3d();

	/**
	 * Takes the current transforms from node's local coordinates to the virtual world and from
	 * the virtual world to the canvas's image plate.
	 */
	public void update(Node node, Canvas3D canvas)
	{
		m_Canvas = canvas;
		Transform3D localToVworld = new Transform3D();
		node.getLocalToVworld(localToVworld);
		Transform3D vworldToImagePlate = new Transform3D();
		canvas.getVworldToImagePlate(vworldToImagePlate);
		// Order matters: a point goes through localToVworld first, then through
		// vworldToImagePlate.
		m_LocalToImagePlate.mul(vworldToImagePlate, localToVworld);
	}

	/**
	 * Puts the window pixel of the local point into windowPt.
	 */
	public void transformPt(Point3d localPt, Point2d windowPt)
	{
		m_Tmp.set(localPt);
		m_LocalToImagePlate.transform(m_Tmp);
		// Needs a prior update call, which supplies both m_Canvas and the combined transform.
		m_Canvas.getPixelLocationFromImagePlate(m_Tmp, windowPt);
	}
}
