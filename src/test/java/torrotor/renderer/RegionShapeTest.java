package torrotor.renderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Locale;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionModel;
import torrotor.ui.CubeOrientation;

/** The surface of a grown region in the 3D renderer. */
class RegionShapeTest
{
	/** A new color given to a one-colored region, while it is shown, colors its surface. */
	@Test
	void changeColorRecolorsTheSurface()
	{
		int n = 6;
		ROI3D roi = new ROI3D(new BasicStroke(1f), Color.RED, false, 1.0, "3D", 0, new CubeOrientation(null, 0));
		// box corners: 0..3 the bottom face, 5,4,7,6 the top face above 0,1,2,3
		roi.setCtrlPoints(new Point3d[] { new Point3d(0, 0, 0), new Point3d(n, 0, 0), new Point3d(n, n, 0),
				new Point3d(0, n, 0), new Point3d(n, 0, n), new Point3d(0, 0, n), new Point3d(0, n, n),
				new Point3d(n, n, n) });
		roi.setRegionColor(Color.RED);
		short[][] blob = new short[n][n * n];
		for (int z = 2; z < 4; z++)
			for (int y = 2; y < 4; y++)
				for (int x = 2; x < 4; x++)
					blob[z][y * n + x] = 9000;
		RegionShape region = new RegionShape(1, 1f, new RegionModel(roi));
		region.createShape(blob, 1f, null);
		BranchGroup scene = new BranchGroup();
		scene.setCapability(BranchGroup.ALLOW_DETACH);
		scene.addChild(region.getShape());
		new Locale(new VirtualUniverse()).addBranchGraph(scene);

		region.changeColor(Color.BLUE);

		scene.detach();
		GeometryArray surface = (GeometryArray) region.getShape().getGeometry();
		assertTrue(surface.getVertexCount() > 0);
		float[] color = new float[3];
		for (int i = 0; i < surface.getVertexCount(); i++)
		{
			surface.getColor(i, color);
			assertArrayEquals(new float[] { 0f, 0f, 1f }, color, "vertex " + i);
		}
	}
}
