package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTreeUI;

/**
 * Tree delegate: Metal's tree without the angled lines, in the shared font, with room between
 * rows for the look and feel's icons.
 */
public class RomexisTreeUI extends MetalTreeUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisTreeUI();
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// Metal's tree reads this client property; "None" draws no connecting lines. It is set
		// after super.installUI so the installed value does not override it.
		c.putClientProperty("JTree.lineStyle", "None");
		RomexisLookAndFeel.setFont(c);
	}

	@Override
	protected void installDefaults() {
		super.installDefaults();
		// A height of 0 or less means rows size to the renderer. Only then is a fixed 20 pixels
		// set, so a height already chosen is kept.
		if (tree.getRowHeight() <= 0) {
			tree.setRowHeight(20);
		}
	}
}
