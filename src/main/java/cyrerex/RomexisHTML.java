package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicHTML;

/**
 * HTML text support for the delegates: text that starts with &lt;html&gt; is rendered through a
 * view kept on the component, as the basic look and feel does.
 */
public class RomexisHTML {

	private RomexisHTML() {
	}

	/**
	 * Creates or drops the component's HTML view for the given text. Null text clears the view.
	 */
	public static void updateRenderer(JComponent c, String text) {
		// Swing keeps the view as a client property of the component. Text that does not start
		// with <html> removes it.
		BasicHTML.updateRenderer(c, text);
	}
}
