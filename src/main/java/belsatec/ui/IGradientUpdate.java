package belsatec.ui;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * An interface for GUI elements that need to be updated with gradient colors and their locations,
 * for example color legends showing a linear gradient.
 */
public interface IGradientUpdate {
	
	/**
	 * Updates the gradient colors and the points they belong to.
	 *
	 * @param listColor - the gradient colors
	 * @param gradientPoints - the points that have the corresponding color above
	 * @param size - the number of gradient entries
	 */	
	public void updateColors(Color[] listColor, Point2D[] gradientPoints, int size);

}
