/*
 * Defines an on-screen item drawn with Graphics2D that lives in an IControlsHolder. It can be
 * hit-tested, selected, hidden, moved, scaled and rotated, and it hands out IController objects
 * that handle its mouse input.
 */
package ralradex.interfaces.smiledesign;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;

public interface IControl {
	
	/**
	 * As an interface constant, every implementation shares this value of 0.
	 */
	public static final int ZPriority = 0;
	
	public void setControlsHolder(IControlsHolder holder);
	
	public IControlsHolder getControlsHolder();
	
	public boolean isVisible();
	
	public void setVisible(boolean visible);
	
	public boolean isSelected();
	
	public void setSelected(boolean selected);
	
	/**
	 * Takes a Point2D in double coordinates, matching getLocation.
	 */
	public boolean isHitted(Point2D point);
	
	public boolean remove();
	
	public void setTransparency(int a);
	
	public void draw(Graphics2D g, Rectangle rect);

	public void move(double dx, double dy);

	public void scale(double ds);
	public void rotate(double angle);
	public void rotate(double angle, double scale);
	/**
	 * Each overload adds one more argument: first a scale factor, then the point to rotate about.
	 */
	public void rotate(double angle, double scale, Point2D orbitPoint);
	
	public Point2D getLocation();
	
	public void setLocation(Point2D p);

	public IController[] Controllers(Component c);
	
	public Shape getShape();
	
	public void setContoller(IController c);
	
	public IController getContoller();
}
