package sellemex.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Shape;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import sellemex.typesg.AnnotationVertex;

class CAnnotationTest
{
	@Test
	void cloneIsAnIndependentEqualCopy()
	{
		CAnnotation a = new CAnnotation(7, 3);
		a.setPoint1(10, 10);
		a.addVertex(40, 50);
		a.setText("polyline");

		CAnnotation copy = a.cloneAnnotation();
		assertTrue(copy.isEqual(a));
		// Copy and original must hold different underlying objects, so a change to one cannot
		// reach the other.
		assertNotSame(a.getAnnotation(), copy.getAnnotation());

		((AnnotationVertex) copy.getVertices().getLast()).setX(99);
		// A shared vertex list would have moved the original's last vertex to 99 as well.
		assertEquals(40, a.getVertices().getLast().getX());
		assertTrue(!copy.isEqual(a));
	}

	@Test
	void distanceMeasurementLabelsItsCalibratedLength()
	{
		// drawn as ImageView does it: start, one click, finish at the end point
		CAnnotation m = new CAnnotation(7, 20);
		m.setPoint1(0, 0);
		m.addVertex(30, 40);
		m.setPoint2(30, 80);
		m.finishPolyline();

		assertEquals(3, m.getVertices().size());
		// The segment (0,0) to (30,40) is 50 long and (30,40) to (30,80) is 40, 90 in all.
		assertEquals(90.0, m.calcUncalibratedLength(), 1e-9);

		Shape[] shapes = m.getShapes(2.0, 0.1);
		LinkedList<CAnnotation> labels = m.getMeasurementTextAnnotations();
		assertEquals(1, labels.size());
		// 90 times the calibration of 0.1 gives 9.0. The expected text is formatted with the same
		// default locale as the label.
		assertEquals(String.format("%.2f mm", 9.0), labels.getFirst().getText());
		assertEquals(1, shapes.length);

		// hit test in zoomed pixels: on the first segment (zoom 2) is a hit, far away is not
		assertTrue(m.getDistIfHit(30, 40) > 0);
		// -1 means no hit.
		assertEquals(-1.0, m.getDistIfHit(200, 0));
	}
}
