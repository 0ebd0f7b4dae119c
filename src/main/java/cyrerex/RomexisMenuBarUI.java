/*
 * Menu bar delegate that creates a new instance for each component and paints exactly as Basic's
 * menu bar UI does.
 */
package cyrerex;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

/**
 * Romexis Menu Bar UI
 */
public class RomexisMenuBarUI extends BasicMenuBarUI {
	public static ComponentUI createUI(JComponent b) {
		return new RomexisMenuBarUI();
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		super.paint(g, c);
	}
}
