package ralradex.interfaces.smiledesign;

import java.util.List;

/**
 * Keeps the list of IControl items, which can be added and removed.
 */
public interface IControlsHolder {
	
	public List<IControl> getControls();
	
	public void addControl(IControl control);
	
	public void removeControl(IControl control);
}
