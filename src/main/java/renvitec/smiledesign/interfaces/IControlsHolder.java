/*
 * Defines a container that lists, adds and removes IControl instances.
 */
package renvitec.smiledesign.interfaces;

import java.util.List;

public interface IControlsHolder {
	public List<IControl> getControls();

	public void addControl(IControl control);

	public void removeControl(IControl control);
}
