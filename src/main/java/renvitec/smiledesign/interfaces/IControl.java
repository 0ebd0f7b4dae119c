/*
 * Declares the contract for an on-screen element that belongs to an IControlsHolder. It can be
 * shown, selected and hit-tested at a point, and drawn into a Graphics2D with a clip rectangle and
 * a scale. It can be moved, scaled, and rotated either in place or about a point. Mouse handling
 * goes through IController objects, and transparency and view scale can be set from outside.
 */
package renvitec.smiledesign.interfaces;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;

public interface IControl {

	public void setControlsHolder(IControlsHolder controlsHolder);

	public IControlsHolder getControlsHolder();

	public boolean isVisible();

	public void setVisible(boolean flag);

	public boolean isSelected();

	public void setSelected(boolean flag);

	public boolean isHitted(Point2D point);

	public boolean remove();

	public void draw(Graphics2D g, Rectangle r, double scale);

	public void move(double dx, double dy);

	public void scale(double value);

	public void rotate(double value);

	public void rotate(double value, double angle);

	public void rotate(double angle, double scale, Point2D point2d);

	public Point2D getLocation();

	public void setLocation(Point2D location);

	/**
	 * Returns controllers built for the given component; each IController is a MouseListener and
	 * MouseMotionListener with its own register and unregister.
	 */
	public IController[] Controllers(Component comp);

	public Shape getShape();

	public void setContoller(IController controller);
	public IController getContoller();

	public void setTransparency(int trans);

	public void cleanup();
        public void setSimTransparency(int trans);
        public void setSimTemp(int temp);

        public void setViewScale(double viewScale);

}
