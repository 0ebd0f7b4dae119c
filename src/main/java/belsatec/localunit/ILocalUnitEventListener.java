/*
 * Callback through which LocalUnit.postUnitEvent hands each posted LocalUnitEvent to a registered
 * listener.
 */
package belsatec.localunit;

public interface ILocalUnitEventListener {
	public void eventReceived(LocalUnitEvent event);
}
