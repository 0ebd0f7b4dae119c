/*
 * Callback contract for receiving SliceChangeEvent notifications, identified by getID codes.
 */
package torrotor.event;

import java.util.EventListener;

public interface SliceChangeListener extends EventListener {
    
    public void sliceChangePerformed(SliceChangeEvent evt);
}
