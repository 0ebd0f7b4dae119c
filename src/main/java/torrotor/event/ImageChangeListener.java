/*
 * Callback that receives each ImageChangeEvent through its single handler.
 */
package torrotor.event;

import java.util.EventListener;

public interface ImageChangeListener extends EventListener {

public void imageChangePerformed(ImageChangeEvent p_Event);

}
