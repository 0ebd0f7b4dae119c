package belsatec.adgroups;

import java.util.EventListener;

/**
 * Listeners use the event id to tell password submission from group selection.
 */
public interface IADChangeListener extends EventListener 
{

  /**
   * AD group selection or LDAP User name/pass  has changed.
   * 
   * @param ADChangeEvent
   *          ADChangeEvent
   */
  void ADChangeActionPerformed( ADChangeEvent ADChangeEvent );

} // end interface
