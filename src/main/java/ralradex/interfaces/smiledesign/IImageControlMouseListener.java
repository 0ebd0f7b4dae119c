package ralradex.interfaces.smiledesign;

import java.awt.event.MouseEvent;

/**
 * Declares mouseMoved plus the five MouseListener callbacks, without extending the AWT listener
 * interfaces.
 */
public interface IImageControlMouseListener {
	
	void mouseMoved(MouseEvent e);
	
	void mouseClicked(MouseEvent e);
	void mouseEntered(MouseEvent e);
	void mouseExited(MouseEvent e);
	void mousePressed(MouseEvent e);
	void mouseReleased(MouseEvent e);
}
