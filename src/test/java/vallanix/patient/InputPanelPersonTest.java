package vallanix.patient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;

import org.junit.jupiter.api.Test;

import belsatec.uikit.UITools;

/**
 * The registration card in the program's look: each caption lies beside its own field, so what
 * is typed next to "Last name" is the last name, and the bold captions of the required fields
 * show as bold text, not as tags.
 */
class InputPanelPersonTest {

	@Test
	void captionsLieBesideTheirOwnFields() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The look and feel is set before the card is built, so the card's components take
			// that look's sizes.
			UITools.setRomexisLookAndFeel();
			InputPanelPerson card = new InputPanelPerson(false, null);
			JFrame frame = new JFrame();
			frame.add(card);
			// pack lays the card out; without it every bounds rectangle would be empty.
			frame.pack();

			List<JLabel> captions = new ArrayList<JLabel>();
			List<Component> rows = new ArrayList<Component>();
			// Captions come from the card's first child and field rows from its third, and they
			// are paired by index, so both orders have to match.
			for (Component c : ((JPanel) card.getComponent(0)).getComponents())
				if (c instanceof JLabel)
					captions.add((JLabel) c);
			for (Component c : ((JPanel) card.getComponent(2)).getComponents())
				if (!(c instanceof Box.Filler))
					rows.add(c);
			assertEquals(captions.size(), rows.size());

			for (int i = 0; i < captions.size(); i++) {
				JLabel caption = captions.get(i);
				// Caption and row have different parents, so both are converted to the card's
				// coordinates before comparing.
				Rectangle c = SwingUtilities.convertRectangle(caption.getParent(), caption.getBounds(), card);
				Rectangle r = SwingUtilities.convertRectangle(rows.get(i).getParent(), rows.get(i).getBounds(), card);
				// The caption's vertical centre has to fall inside its own row.
				assertTrue(c.getCenterY() > r.y && c.getCenterY() < r.y + r.height,
						caption.getText() + " at " + c + " beside the field row at " + r);
				if (caption.getText().startsWith("<html>"))
					assertNotNull(caption.getClientProperty(BasicHTML.propertyKey), caption.getText());
			}
			frame.dispose();
		});
	}
}
