package cyrerex;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import belsatec.uikit.UITools;

/**
 * The look and feel installs through UITools and its delegates take over the components.
 */
class LookAndFeelTest {

	@Test
	void installsThroughUIToolsAndDelegatesComponents() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			UITools.setRomexisLookAndFeel();
			assertInstanceOf(RomexisLookAndFeel.class, UIManager.getLookAndFeel());
			assertInstanceOf(RomexisButtonUI.class, new JButton("OK").getUI());
			assertInstanceOf(RomexisTreeUI.class, new JTree().getUI());
			assertInstanceOf(RomexisScrollPaneUI.class, new JScrollPane().getUI());
			assertInstanceOf(RomexisPopupMenuUI.class, new JPopupMenu().getUI());
		});
	}
}
