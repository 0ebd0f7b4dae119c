package torrotor.panoramic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.util.Vector;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

class PanoramicTest
{
	/** Dragging the last arm of an angle over its vertex and on must keep the vertex. */
	@Test
	void angleKeepsItsVertexWhenTheLastArmPassesOverIt()
	{
		Angle2D angle = new Angle2D(new BasicStroke(2f), Color.YELLOW, true, 0.2, "Z");
		angle.addPoint(new Point(10, 50));
		angle.addPoint(new Point(50, 50));
		angle.addPoint(new Point(50, 10));
		angle.replaceLastPnt(new Point(51, 52));
		angle.replaceLastPnt(new Point(50, 20));

		Vector<Point3d> pnts = angle.getCtrlPnts();
		assertEquals(3, pnts.size());
		assertEquals(new Point3d(10, 50, 0), pnts.get(0));
		assertEquals(new Point3d(50, 50, 0), pnts.get(1));
		assertEquals(new Point3d(50, 20, 0), pnts.get(2));
	}
}
