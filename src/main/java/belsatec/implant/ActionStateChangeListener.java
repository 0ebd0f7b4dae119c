package belsatec.implant;

import java.util.EventListener;

/**
 * Listeners get the event with the controller whose mode changed as its source.
 */
public interface ActionStateChangeListener extends EventListener
{
  /**
   * Called when an action mode of the implant controller is switched on or off; getID tells
   * which mode, on() whether it is now on.
   */
  public void actionModeChangePerformed(ActionStateChangeEvent event);
}
