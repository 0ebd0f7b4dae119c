/*
 * Callbacks through which PerioButtonGroup delegates each button's label, selected state and click
 * handling; loc arrives already mirrored for the quadrant.
 */
package sytavio.ui;

import javax.swing.AbstractButton;

import sytavio.enums.PerioLocType;
import sytavio.model.Mouth;

interface PerioButtonInterface
	{
	public void configureText(AbstractButton button, PerioLocType loc, int value);

	public void configureState(Mouth model, AbstractButton button, PerioLocType loc, int value);

	public void buttonClicked(Mouth model, AbstractButton button, PerioLocType loc, int value);
	}
