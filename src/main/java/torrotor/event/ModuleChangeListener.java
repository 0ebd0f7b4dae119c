/*
 * Callback for module change events that also exposes a UI key.
 */
package torrotor.event;

import java.util.EventListener;

public interface ModuleChangeListener extends EventListener {

public void moduleChangePerformed(ModuleChangeEvent p_Event);

public String getUIKey();

}
