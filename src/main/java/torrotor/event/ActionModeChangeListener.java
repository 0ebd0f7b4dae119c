/*
 * Callback that receives each ActionModeChangeEvent through its single handler.
 */
package torrotor.event;

import java.util.EventListener;

public interface ActionModeChangeListener extends EventListener {

public void actionModeChangePerformed(ActionModeChangeEvent p_Event);

}
