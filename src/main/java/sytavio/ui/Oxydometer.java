/*
 * An empty panel with no behaviour beyond that of JPanel.
 */
package sytavio.ui;

import javax.swing.JPanel;

public class Oxydometer
		extends JPanel {

	public Oxydometer()	{
	}
}
