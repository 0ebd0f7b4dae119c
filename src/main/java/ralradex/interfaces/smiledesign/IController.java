/*
 * A mouse and mouse-motion listener that attaches to a component through register. It draws
 * itself, hit-tests points and picks the controller active at a point.
 */
package ralradex.interfaces.smiledesign;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

public interface IController 
extends MouseListener, MouseMotionListener {
	
	public void register(Component c);
	
	public void unregister();
	
	public boolean isHitted(Point2D point);
	
	public void draw(Graphics2D g, Rectangle rect);
	
	public IController getActiveController(Point2D point);
}
