/*
 * Supplies the split-pane delegate: when the static m_Black flag is set, createUI returns this
 * class, which uses the custom divider and continuous layout; otherwise it returns plain Metal.
 */
package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.metal.MetalSplitPaneUI;

public class RomexisSplitPaneUI extends MetalSplitPaneUI
{
	/**
	 * Read on each createUI call, so a change affects only split panes whose UI is created
	 * afterwards.
	 */
	public static boolean m_Black = false;

	public static ComponentUI createUI(JComponent l_Component)
	{

		if (m_Black) {
			return new RomexisSplitPaneUI();
		} else {
			return new MetalSplitPaneUI();
		}
	}

	public BasicSplitPaneDivider createDefaultDivider()
	{
		return new RomexisSplitPaneDivider(this);
	}
	
	public void installUI(JComponent l_Component)
	{
		super.installUI(l_Component);
		// The panes re-lay out while the divider is dragged, not only on release.
		splitPane.setContinuousLayout(true);
	}
}
