/*
 * Callback that receives each RenderingActionEvent through its single handler.
 */
package torrotor.event;

import java.util.EventListener;

public interface RenderingActionListener extends EventListener {

public void renderingActionPerformed(RenderingActionEvent p_Event);

}
