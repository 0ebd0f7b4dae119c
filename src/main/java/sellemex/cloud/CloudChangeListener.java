/*
 * Callback for receiving CloudChangeEvent notifications.
 */
package sellemex.cloud;

import java.util.EventListener;

public interface CloudChangeListener extends EventListener{
	public void cloudChangeActionPerformed( CloudChangeEvent e );

}
