package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * Popup menu delegate. The popup is not opaque, so the shadow its border paints in the right and
 * bottom insets shows over what lies beneath.
 */
public class RomexisPopupMenuUI extends BasicPopupMenuUI {

	public static ComponentUI createUI(JComponent c) {
		return new RomexisPopupMenuUI();
	}

	@Override
	public void installDefaults() {
		super.installDefaults();
		// Set after super.installDefaults, which installs an opaque popup.
		popupMenu.setOpaque(false);
		RomexisLookAndFeel.setFont(popupMenu);
	}
}
