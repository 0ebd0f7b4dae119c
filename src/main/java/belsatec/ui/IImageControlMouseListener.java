package belsatec.ui;

import java.awt.event.MouseEvent;

/**
 * An interface acting on mouse events of an image control element. Implementers can listen to mouse movements,
 * clicks or mouse button release/press events.
 * 
 */
public interface IImageControlMouseListener {

	/**
	 * Called when the mouse moved over the image control element.
	 * 
	 * @param evt
	 *            The mouse event containing information about the event source and mouse location.
	 */
	public void mouseMoved(MouseEvent evt);
	
	/**
	 * Called when the mouse was clicked over the image control element.
	 * 
	 * @param evt
	 *            The mouse event containing information about the event source and mouse location.
	 */
	public void mouseClicked(MouseEvent evt);
	
	/**
	 * Called when the image control element was entered by the mouse.
	 * 
	 * @param evt
	 *            The mouse event containing information about the event source and mouse location.
	 */
	public void mouseEntered(MouseEvent evt);
	
	/**
	 * Called when the image control element was exited by the mouse.
	 * 
	 * @param evt
	 *            The mouse event containing information about the event source and mouse location.
	 */
	public void mouseExited(MouseEvent evt);

	/**
	 * Called when the mouse was pressed over the image control element.
	 * 
	 * @param evt
	 *            The mouse event containing information about the event source and mouse location.
	 */
	public void mousePressed(MouseEvent evt);
	
	/**
	 * Called when a previous mouse press was released over the image control element.
	 * 
	 * @param evt
	 *            The mouse event containing information about the event source and mouse location.
	 */
	public void mouseReleased(MouseEvent evt);	
}
