package cyrerex;

import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.plaf.basic.BasicButtonListener;

/**
 * The listener the button delegates share: the basic behaviour, plus HTML text through the
 * look and feel's HTML helper and a repaint whenever the pointer or the focus enters or leaves, because
 * the delegates paint those states.
 */
public class RomexisButtonListener extends BasicButtonListener {

	public RomexisButtonListener(AbstractButton b) {
		super(b);
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// After the basic handling, the look and feel's HTML view is rebuilt for the new text;
		// null text drops it.
		super.propertyChange(e);
		if (AbstractButton.TEXT_CHANGED_PROPERTY.equals(e.getPropertyName())) {
			AbstractButton b = (AbstractButton) e.getSource();
			RomexisHTML.updateRenderer(b, b.getText());
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// Repainting after super means the paint sees the rollover state the basic listener has
		// just set. The same order holds for the other handlers.
		super.mouseEntered(e);
		((AbstractButton) e.getSource()).repaint();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
		((AbstractButton) e.getSource()).repaint();
	}

	@Override
	public void focusGained(FocusEvent e) {
		super.focusGained(e);
		((AbstractButton) e.getSource()).repaint();
	}

	@Override
	public void focusLost(FocusEvent e) {
		super.focusLost(e);
		((AbstractButton) e.getSource()).repaint();
	}
}
