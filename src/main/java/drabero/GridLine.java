package drabero;

import java.util.LinkedList;

import javax.vecmath.Point2d;

/**
 * This class is a representation of a grid line in the calibrationpattern as
 * seen in a pattern-image
 * 
 * this class contains all the points, that are on this specific grid-line
 * 
 * 
 */
class GridLine  {

	/**
	 * holds the points on the GridLine
	 */
	LinkedList<Point2d> points = new LinkedList<Point2d>();

}
