package renvitec.smiledesign.abstracts;

import renvitec.smiledesign.interfaces.IControlsHolder;

public abstract class AbstractControlWithPoints extends AbstractControl {
	protected AbstractControlWithPoints(IControlsHolder aContainer) {
		super(aContainer);
	}
}
