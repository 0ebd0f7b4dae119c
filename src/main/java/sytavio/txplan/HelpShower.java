/*
 * Shows a help popup for a component, building it from HelpText on first use when no popup was
 * supplied. As a component listener it shows the popup when the component is shown and hides it
 * when the component is hidden. After showing, it removes itself from the component set with
 * setParent.
 */
package sytavio.txplan;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public class HelpShower implements ComponentListener
	{
	HelpPopup m_Popup = null;
	Component m_Parent = null;
	HelpText m_HT = null;
		
	public HelpShower(HelpText hlp)
		{
		m_HT = hlp;
		}
	
	public HelpShower(HelpPopup hlp)
		{
		m_Popup = hlp;
		}
	
	public void show(Component src)
		{
		if(m_Popup==null)
			m_Popup = new HelpPopup(m_HT); // only create popup when it is really needed
		m_Popup.show(src);
		}
	
	public void setParent(Component comp)
		{
		m_Parent = comp;
		}
	
	public Component getParent()
		{
		return m_Parent;
		}
	
	public void componentHidden(ComponentEvent e)
		{
		if(m_Popup!=null)
			m_Popup.setVisible(false);
		}

	public void componentMoved(ComponentEvent e)
		{
		}
	
	public void componentResized(ComponentEvent e)
		{
		}
	
	public void componentShown(ComponentEvent e)
		{
		show(e.getComponent());
		// Removal works only if setParent was given the component this listener is registered on;
		// otherwise help is shown again on every componentShown.
		if(m_Parent!=null)
			m_Parent.removeComponentListener(this);
		}
	}
