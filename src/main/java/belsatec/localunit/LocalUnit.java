/*
 * Holds one local unit's name, user name, connection flag and the info panel fixed at
 * construction, and passes events on to listeners. Listeners sit in a concurrent queue, so
 * postUnitEvent can iterate while other threads add or remove them. Each listener is called on the
 * posting thread, in registration order.
 */
package belsatec.localunit;

import java.util.concurrent.ConcurrentLinkedQueue;

public class LocalUnit
{
	
	private ILocalUnitInfoPanel m_infoPanel = null;
	private ConcurrentLinkedQueue<ILocalUnitEventListener> m_listeners = new ConcurrentLinkedQueue<>();
	private String m_UnitName = "";
	private String m_UserName = "";
	private boolean m_connected = false;
	
	public LocalUnit(ILocalUnitInfoPanel infoPanel)
	{
		m_infoPanel = infoPanel;
	}
	
	
	public void setUserName(String user) {
		m_UserName = user;
	}
	
	public String getUserName() {
		return m_UserName;
	}
	
	public void setName(String name)
	{
		m_UnitName = name;
	}
	
	public String getUnitName()
	{
		return m_UnitName;
	}
	
	public boolean isConnected() {
		return m_connected;
	}
	
	public void setConnected(boolean connected) {
		m_connected = connected;
	}
	
	public ILocalUnitInfoPanel getInfoPanel()
	{
		return m_infoPanel;
	}
		
	public void addEventListener(ILocalUnitEventListener listener) {
		// Null listeners and listeners already in the queue are ignored.
		if (listener != null && !m_listeners.contains(listener)) m_listeners.add(listener);
	}
	
	public void removeEventListener(ILocalUnitEventListener listener) {
		if (listener != null) m_listeners.remove(listener);
	}
	
	public synchronized void removeAllEventListeners() {
		// Swaps in a new queue instead of clearing the old one, so a postUnitEvent loop already
		// running finishes over the old listeners.
		m_listeners = new ConcurrentLinkedQueue<>();
	}

	public void postUnitEvent(LocalUnitEvent event) {
		// The queue's iterator is weakly consistent, so listeners added or removed mid-loop never
		// cause a ConcurrentModificationException.
		for (ILocalUnitEventListener l : m_listeners) {
			if (l != null) l.eventReceived(event);
		}
	}

	
}
