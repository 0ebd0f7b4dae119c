/*
 * Transparent container that stacks children vertically and is changed from any thread: both
 * mutators queue their work on the Swing event thread with invokeLater and revalidate afterwards,
 * so changes run in call order but only after the call returns.
 */
package sytavio.ui;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ConfigurableRootPane extends JPanel {

	public ConfigurableRootPane() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);
		setOpaque(false);
	}

	/**
	 * Removal is deferred, so a setComponent queued right after it runs second and lands in the
	 * emptied pane.
	 */
	public void removeAllComponents() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				ConfigurableRootPane.this.removeAll();
				ConfigurableRootPane.this.revalidate();
			}
		});

	}

	public void setComponent(final JComponent c) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Identity check stops the same component from being added twice; a distinct
				// component with equal content is still added.
				if (!doesAlreadyContain(c)) {
					add(c);
					revalidate();
				}
			}
		});
	}

	private boolean doesAlreadyContain(JComponent incomingComponent) {
		Component comps[] = getComponents();
		if (comps == null || comps.length <= 0)
			return false;

		for (Component comp : comps) {
			if (comp == incomingComponent)
				return true;
		}
		return false;
	}
}
