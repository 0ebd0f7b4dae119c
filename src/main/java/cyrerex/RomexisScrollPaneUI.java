package cyrerex;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollPaneUI;

/**
 * Scroll pane delegate: scrolls by a usable step on the wheel and keeps the viewport's colour in
 * line with the view it shows.
 */
public class RomexisScrollPaneUI extends MetalScrollPaneUI {

	/** Pixels scrolled per unit when the view does not say otherwise. */
	private static final int UNIT_INCREMENT = 16;

	public static ComponentUI createUI(JComponent c) {
		return new RomexisScrollPaneUI();
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		JScrollPane sp = (JScrollPane) c;
		// Scrolls 16 pixels per wheel notch or arrow click, unless the view supplies its own
		// increments.
		sp.getVerticalScrollBar().setUnitIncrement(UNIT_INCREMENT);
		sp.getHorizontalScrollBar().setUnitIncrement(UNIT_INCREMENT);
		// Only a view present at install time sets the viewport colour; without one the colour is
		// left as it is.
		if (sp.getViewport().getView() != null) {
			sp.getViewport().setBackground(sp.getViewport().getView().getBackground());
		}
	}
}
