package renvitec.smiledesign.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.interfaces.IControl;

/**
 * Teeth laid in a smile area as SmileDesignUI does it, then scaled by the holder's controller.
 */
class TeethHolderTest {

	@Test
	void teethPlacedInSmileAreaAndScaledByController() {
		TeethHolder th = new TeethHolder(null);
		th.createDefaultList(TeethLibraryDefault.TEETH_SHAPE_OVAL);
		// The default list holds exactly TEETH_COUNT teeth.
		assertEquals(TeethHolder.TEETH_COUNT, th.getTeeth().size());

		// SmileDesignUI: the area goes to the teeth centre, 1.2 times as wide as the teeth
		SmileArea sa = new SmileArea(null);
		Point2D center = th.getTeethCenterLocation();
		sa.setLocation(center);
		// scale is relative to the current size, so the factor comes from the area's present
		// width.
		double f = th.getWidth() * 1.2 / sa.getBounds2D().getWidth();
		sa.scale(f);
		assertEquals(th.getWidth() * 1.2, sa.getBounds2D().getWidth(), 1e-6);
		for (IControl c : th.getTeeth()) {
			Tooth t = (Tooth) c;
			Rectangle b = t.getShape().getBounds();
			// Only each tooth's bounding-box centre has to lie inside the area, not the whole
			// tooth.
			assertTrue(sa.getShape().contains(b.getCenterX(), b.getCenterY()), "tooth " + t.getPosition() + " outside the smile area");
		}

		// the controller doubles the set about the middle point, which stays; the sides stay mirrored
		Point2D middle = (Point2D) th.MiddlePoint.clone();
		double width = th.getWidth();
		double toothWidth = th.getToothAt(6).getBounds2D().getWidth();
		TeethHolderController thc = new TeethHolderController(null, th);
		thc.scale(2);
		assertEquals(2 * width, th.getWidth(), 1e-6);
		assertEquals(2 * toothWidth, th.getToothAt(6).getBounds2D().getWidth(), 1e-6);
		assertEquals(0, middle.distance(th.MiddlePoint), 1e-9);
		Tooth left = th.getToothAt(0);
		Tooth right = th.GetOppositTooth(left);
		// Tooth 0's opposite is position 13.
		assertEquals(13, right.getPosition());
		// The two teeth stay at equal distances on either side of the middle.
		assertEquals(left.getLocation().getX() - middle.getX(), middle.getX() - right.getLocation().getX(), 1e-6);
		assertTrue(th.isModified());
	}

	@Test
	void preScaleSizesTeethForTheCaliber() {
		TeethHolder th = new TeethHolder(null);
		th.createDefaultList(TeethLibraryDefault.TEETH_SHAPE_OVAL);
		// Points are updated before the box width is read.
		th.updatePoints();
		double mm = th.getToothAt(6).getBoxWidth();
		TeethHolderController thc = new TeethHolderController(null, th);
		// an image twice as fine: the same millimetres take twice the pixels
		thc.setCaliber(Tooth.DEFAULT_CALIB / 2);
		thc.preScale();
		assertEquals(2.0, th.getScale(), 1e-9);
		assertEquals(mm, th.getToothAt(6).getBoxWidth(), 1e-6);
	}
}
