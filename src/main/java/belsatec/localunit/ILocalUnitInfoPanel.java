/*
 * Abstract Swing panel type that LocalUnit takes at construction and returns unchanged.
 */
package belsatec.localunit;

import javax.swing.JPanel;

public abstract class ILocalUnitInfoPanel extends JPanel {

	private static final long serialVersionUID = 8650209950196371217L;

}
