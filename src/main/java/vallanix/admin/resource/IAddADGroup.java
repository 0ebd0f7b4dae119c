package vallanix.admin.resource;

import java.util.EventListener;

/**
 * Listener told when an AD name has been selected.
 */
public interface IAddADGroup extends EventListener 
{
	/**
	 * Called when an AD name has been selected
	 */
	public void ADNameSelected();
};
