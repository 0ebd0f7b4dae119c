package belsatec.ui;

import java.awt.Color;

/**
 * Color receiver interface, used as callback interface for receiving a color selected somewhere else
 * in the application.
 */
public interface IColorReceiver { 

	/**
	 * Sets the received Color which may then be used by the client.
	 * @param color	the color
	 */
	public void setColor(Color color);
}
