/*
 * Defines a mouse handler for a control, attached to and detached from a Component through
 * register and unregister. It draws itself, can be hit-tested, and carries a modified flag that
 * callers set and clear.
 */
package renvitec.smiledesign.interfaces;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

public interface IController extends MouseListener, MouseMotionListener {
	public void draw(Graphics2D g, Rectangle r, double scale);

	public void register(Component control);

	public void unregister();

	public boolean isHitted(Point2D point);

	public void setViewScale(double viewScale);
	public boolean  isModified();
	public void setModified();
	public void clearModified();
}
