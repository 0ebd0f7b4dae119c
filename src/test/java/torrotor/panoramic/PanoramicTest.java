package torrotor.panoramic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JToggleButton;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import torrotor.module.ImageController;
import torrotor.tmj.SliceControllerTMJTest;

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

	/** One smoothing pass of the fitted curve keeps every point: the ends as they are, the rest smoothed. */
	@Test
	void triangleSmoothKeepsEveryPointOfTheCurve()
	{
		LinkedList<Point> curve = new LinkedList<Point>();
		for (int x = 0; x < 8; x++)
			curve.add(new Point(10 * x, 40));

		LinkedList<Point> smoothed = PanoramicFit.triangleSmooth(curve, 1);

		assertEquals(curve, smoothed);
	}

	/** A segment leaving the volume through its right and bottom edges is cut to points inside the volume. */
	@Test
	void cutControlPointsKeepsTheCurveInsideTheVolume()
	{
		LinkedList<Point> control = new LinkedList<Point>();
		control.add(new Point(2, 5));
		control.add(new Point(14, 17));

		LinkedList<Point> cut = PanoramicFit.cutControlPoints(control, new Rectangle(0, 0, 10, 10));

		for (Point p : cut)
			assertTrue(p.x >= 0 && p.x <= 10 && p.y >= 0 && p.y <= 10, "outside the volume: " + p);
	}

	/** A curve dragged once is grabbed again where it is drawn, not where it was before the drag. */
	@Test
	void draggedCurveIsGrabbedWhereItIsDrawn()
	{
		Spline2D curve = new Spline2D(1, new BasicStroke(2f), Color.GREEN, true);
		curve.setDataDimensions(100, 100, -1);
		for (int x = 10; x <= 50; x++)
			curve.addPoint(x, 20);
		assertTrue(curve.contains(new Point(30, 20), 1.0, 0));
		curve.move(new Point(30, 40));
		curve.setAttached(false);

		assertTrue(curve.contains(new Point(30, 40), 1.0, 0));
		assertFalse(curve.contains(new Point(30, 20), 1.0, 0));
	}

	/** Dragging the newest point of a poly-length over the point before it and on must keep that point. */
	@Test
	void polyLengthKeepsItsPointsWhenTheLastPointPassesOverThePreviousOne()
	{
		Length2D length = new Length2D(new BasicStroke(2f), Color.YELLOW, true, 0.2, "Z");
		length.addPoint(new Point(10, 50));
		length.addPoint(new Point(50, 50));
		length.addPoint(new Point(50, 10));
		length.replaceLastPnt(new Point(51, 52));
		length.replaceLastPnt(new Point(50, 20));

		Vector<Point3d> pnts = length.getCtrlPnts();
		assertEquals(3, pnts.size());
		assertEquals(new Point3d(50, 50, 0), pnts.get(1));
		assertEquals(new Point3d(50, 20, 0), pnts.get(2));
	}

	/** Unticking nerves and implants in an open show/hide dialog hides them at once, as its other boxes do. */
	@Test
	void theNervesAndImplantsBoxesOfTheShowHideDialogTellTheController()
	{
		ActionController controller = new ActionController(new ImageController(null, null, null, null, false, null, null),
				new SliceFactory(), new AnnotationFactory(), null, null, null);
		List<String> heard = new ArrayList<String>();
		controller.addModeChangeListener("E", e -> heard.add(e + " " + e.on()));
		ShowHideSettingDlg dialog = new ShowHideSettingDlg(null, controller, 0, true, new JToggleButton(), "E");

		dialog.m_NervesCB.setSelected(false);
		dialog.m_ImplantsCB.setSelected(false);
		dialog.dispose();

		assertEquals(Arrays.asList("SHOW_NERVES false", "SHOW_IMPLANTS false"), heard);
		assertEquals(256 | 512, dialog.getValues());

		// the panoramic view's own dialog overrides both handlers
		ShowHideSettingDlg pan = new ShowHideSettingPanDlg(null, controller, 0, true, new JToggleButton(), "E");
		pan.m_NervesCB.setSelected(false);
		pan.m_ImplantsCB.setSelected(false);
		pan.dispose();
		assertEquals(4, heard.size());
	}

	/** On a controller that keeps nothing in the image controller, a new panoramic thickness is the one it reports. */
	@Test
	void panoramicThicknessOfASingleOrientationControllerIsAdjusted()
	{
		ImageController imageController = SliceControllerTMJTest.volume();
		SliceControllerPan controller = new SliceControllerPan(imageController, "P", null, imageController.getNewCrossCubeOrientation(0));
		controller.resetData("P");

		controller.adjustThickness(3.5, false, "PP");

		assertEquals(3.5, controller.getThickness("PP"));
	}
}
