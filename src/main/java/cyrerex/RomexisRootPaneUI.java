package cyrerex;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRootPaneUI;

/**
 * Root pane delegate. It draws the window decorations that the look and feel turns on for
 * dialogs, in the look and feel's font.
 */
public class RomexisRootPaneUI extends MetalRootPaneUI {

	public static ComponentUI createUI(JComponent c) {
		// Each root pane gets its own delegate instance.
		return new RomexisRootPaneUI();
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// The font is set after Metal's installUI, so it is not overwritten.
		RomexisLookAndFeel.setFont((JRootPane) c);
	}
}
