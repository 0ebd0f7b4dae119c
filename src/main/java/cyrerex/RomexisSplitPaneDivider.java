package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * The divider of the dark split pane: a black bar with a short grip of dots in its middle.
 */
public class RomexisSplitPaneDivider extends BasicSplitPaneDivider {

	private static final Color GRIP = new Color(96, 96, 100);

	public RomexisSplitPaneDivider(BasicSplitPaneUI ui) {
		super(ui);
		// Without a border, the black bar covers the whole divider.
		setBorder(null);
		setBackground(Color.BLACK);
	}

	@Override
	public void paint(Graphics g) {
		Dimension size = getSize();
		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(GRIP);
		boolean horizontal = orientation == javax.swing.JSplitPane.HORIZONTAL_SPLIT;
		// three 2x2 dots, 4 pixels apart, centred on the divider
		for (int i = -1; i <= 1; i++) {
			if (horizontal) {
				// On a horizontal split the dots stack vertically. For a divider 100 pixels high
				// they start at y = 45, 49 and 53, leaving a 2-pixel gap between them.
				g.fillRect(size.width / 2 - 1, size.height / 2 - 1 + i * 4, 2, 2);
			} else {
				g.fillRect(size.width / 2 - 1 + i * 4, size.height / 2 - 1, 2, 2);
			}
		}
		// Super paints last, so the divider's children appear over the bar and grip.
		super.paint(g);
	}
}
