/*
 * Estimates how many screen pixels a quad covers on a Java 3D canvas. setScreenXform must be
 * called first to fix the local-to-window mapping for a node and canvas. quadScreenSize then maps
 * the four corners into window coordinates and adds the areas of two triangles.
 */
package torrotor.renderer;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Node;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public class ScreenSizeCalculator {

    LocalToWindow   locToWindow = new LocalToWindow();

    Point3d localPt = new Point3d(); // Tmp var for coord xforms
    /**
     * Four reused window-space points, one per quad corner, filled on each quadScreenSize call.
     */
    Point2d windowPts[] = new Point2d[4];

    public ScreenSizeCalculator() {
	for (int i = 0; i < 4; i++) {
	    windowPts[i] = new Point2d();
	}
    }

    public void setScreenXform(Canvas3D cv, Node node) {
	locToWindow.update(node, cv);
    }

    /**
     * Compute area of the triangle (p0, p1, p2) in screen pixels.
     */
    private double triArea(Point2d p0, Point2d p1, Point2d p2) {
	Point2d top, bottom, middle;
	double slope;

	if (p1.y > p0.y) {
	    top = p1;
	}
	else {
	    top = p0;
	}
	if (p2.y > top.y) {
	    top = p2;
	}
	if (p1.y < p0.y) {
	    bottom = p1;
	}
	else {
	    bottom = p0;
	}
	if (p2.y < bottom.y) {
	    bottom = p2;
	}
	if (p0 == top || p0 == bottom) {
	    middle = p1;
	    if (middle == top || middle == bottom)
		middle = p2;
	}
	else {
	    middle = p0;
	}
	// A triangle with no height is flat, so it has zero area; the check also avoids dividing by
	// zero below.
	if (top.y - bottom.y == 0)
	    return 0.0;
	// slope becomes the x where the horizontal line through middle crosses the bottom-top edge,
	// which splits the triangle into two parts with that line as a shared base. For bottom (0,0),
	// top (0,4) and middle (2,2), the crossing x is 0, so the area is 0.5*2*2 + 0.5*2*2 = 4.
	slope = top.x - bottom.x;
	slope = slope * (middle.y - bottom.y);
	slope = slope / (top.y - bottom.y);
	slope = slope + bottom.x;
	return Math.abs((.5 * (slope - middle.x) * (middle.y - bottom.y))) + 
	Math.abs((.5 * (slope - middle.x) * (top.y - middle.y)));
    }

    /**
     * Compute screen area of the quad with corners (c0, c1, c2, c3)
     * in screen pixels.
     */
    double quadScreenSize(double c[]) {
	double         area = 0.0;

	// c holds 12 values, x, y and z for each corner in turn.
	for (int i = 0; i < 4; i++) {
	    localPt.x = c[i*3+0];
	    localPt.y = c[i*3+1];
	    localPt.z = c[i*3+2];
	    locToWindow.transformPt(localPt, windowPts[i]);
	}
	// Both triangles share edge 1-2, so corners 1 and 2 must be opposite corners of the quad.
	area += triArea(windowPts[0], windowPts[1], windowPts[2]);
	area += triArea(windowPts[1], windowPts[2], windowPts[3]);
	return area;
    }


}
