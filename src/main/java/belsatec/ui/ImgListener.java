package belsatec.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Base class of the mouse modes of an image control (zoom, pan, draw, pick color, ...). The
 * control registers one at a time on its image panel as both mouse listener and mouse motion
 * listener; each mode overrides only the events it acts on, the others do nothing.
 */
public abstract class ImgListener implements MouseListener, MouseMotionListener {

	/**
	 * Does nothing; override to act on clicks.
	 * @param e the mouse event
	 */
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Does nothing; override to act on button presses.
	 * @param e the mouse event
	 */
	public void mousePressed(MouseEvent e) {
	}

	/**
	 * Does nothing; override to act on button releases.
	 * @param e the mouse event
	 */
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Does nothing; override to act when the mouse enters the component.
	 * @param e the mouse event
	 */
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Does nothing; override to act when the mouse leaves the component.
	 * @param e the mouse event
	 */
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Does nothing; override to act on drags.
	 * @param e the mouse event
	 */
	public void mouseDragged(MouseEvent e) {
	}

	/**
	 * Does nothing; override to act on moves.
	 * @param e the mouse event
	 */
	public void mouseMoved(MouseEvent e) {
	}
}
