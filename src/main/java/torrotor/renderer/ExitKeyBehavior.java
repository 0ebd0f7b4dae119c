package torrotor.renderer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.swing.SwingUtilities;

/**
 * Closes the window of the 3D view when Escape is pressed in it, as the window's close button
 * would: the window's own close handling decides what happens.
 */
public class ExitKeyBehavior extends Behavior
{
	private WakeupOnAWTEvent m_Wakeup = new WakeupOnAWTEvent(KeyEvent.KEY_PRESSED);

	@Override
	public void initialize()
	{
		wakeupOn(m_Wakeup);
	}

	@Override
	public void processStimulus(Enumeration criteria)
	{
		for (AWTEvent e : m_Wakeup.getAWTEvent())
		{
			if (e instanceof KeyEvent && ((KeyEvent) e).getKeyCode() == KeyEvent.VK_ESCAPE
					&& e.getSource() instanceof Component)
			{
				Window w = SwingUtilities.getWindowAncestor((Component) e.getSource());
				if (w != null)
				{
					// Sends the same event as the close button, so the window's close operation
					// and listeners decide what happens.
					w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				}
			}
		}
		// A wakeup condition fires once, so re-arming it after every stimulus keeps Escape working
		// after the first press.
		wakeupOn(m_Wakeup);
	}
}
