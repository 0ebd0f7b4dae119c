package torrotor.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Locale;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Point3f;

import org.junit.jupiter.api.Test;

class ImplantTransformGroupTest
{
	/** An implant shown in a live scene takes its new length and radius. */
	@Test
	void resizeInALiveSceneBuildsTheNewCylinder()
	{
		ImplantTransformGroup group = new ImplantTransformGroup(new Point3f(0, 0, 0), new Point3f(0, 0, 5), 1f);
		BranchGroup scene = new BranchGroup();
		scene.setCapability(BranchGroup.ALLOW_DETACH);
		scene.addChild(group);
		new Locale(new VirtualUniverse()).addBranchGraph(scene);

		group.resize(new Point3f(0, 0, 0), new Point3f(0, 0, 8), 2f);

		scene.detach();
		GeometryArray geometry = (GeometryArray) group.implant.getGeometry();
		Point3f top = new Point3f();
		geometry.getCoordinate(0, top);
		Point3f rim = new Point3f();
		geometry.getCoordinate(1, rim);
		assertEquals(8f, top.z, 1e-6f, "length");
		assertEquals(2f, rim.distance(top), 1e-6f, "radius");
	}
}
