package torrotor.ui;

import java.util.LinkedList;

/**
 * Interface for popupbuttons
 * 
 */

public interface IPopupMenuButtons {

	/**
	 * Get popup menu buttons
	 */
	public LinkedList<Object> getPopupMenuButtons();
}
