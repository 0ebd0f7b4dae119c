/*
 * Receives ProgressChangeEvent notifications; extending EventListener lets EventListenerList store
 * it.
 */
package belsatec.ddx;

import java.util.EventListener;

public interface IProgressChangeListener extends EventListener 
{
	public void progressChangeActionPerformed( ProgressChangeEvent _ProgressChangeEvent );
}
