/*
 * Pairs a 2D point with a distance value in package-visible fields.
 */
package drabero;

import javax.vecmath.Point2d;

class AuxPoint {

	Point2d point;
	double dist;

	public AuxPoint(Point2d p, double dist) {
		this.point = p;
		this.dist = dist;
	}
}
