package cyrerex;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalInternalFrameUI;

/**
 * Internal frame delegate: Metal's frame with the look and feel's font on the title and its
 * borders from the defaults table.
 */
public class RomexisInternalFrameUI extends MetalInternalFrameUI {

	public RomexisInternalFrameUI(JInternalFrame frame) {
		super(frame);
	}

	/**
	 * Each frame gets its own delegate instance, built around that frame.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new RomexisInternalFrameUI((JInternalFrame) c);
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// The font is set after super.installUI, so it replaces the one Metal installed.
		RomexisLookAndFeel.setFont(c);
	}
}
