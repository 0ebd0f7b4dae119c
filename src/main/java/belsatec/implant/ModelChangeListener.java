/*
 * Callback contract through which ModelChangeEvent notifications are delivered to listeners.
 */
package belsatec.implant;

import java.util.EventListener;

public interface ModelChangeListener  extends EventListener
{
  public void modelChangePerformed(ModelChangeEvent event);
}
