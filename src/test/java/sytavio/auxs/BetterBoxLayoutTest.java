package sytavio.auxs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * Boxes of the dental record's panels are laid out by their container, as a card layout does,
 * without being asked for their sizes first.
 */
class BetterBoxLayoutTest
{
	@Test
	void boxLaidOutWithoutASizeQueryStacksItsButtons()
	{
		JPanel box = BetterBoxLayout.createVerticalBox();
		JButton start = button("Start");
		JButton restart = button("Restart");
		box.add(start);
		box.add(restart);
		// A height of 60 fits two 30-pixel buttons exactly, leaving no stretch and no gap.
		box.setSize(80, 60);

		// Layout runs with no preferred-size query first, as a card layout calls it.
		box.doLayout();

		assertEquals(new Rectangle(0, 0, 80, 30), start.getBounds());
		assertEquals(new Rectangle(0, 30, 80, 30), restart.getBounds());
	}

	private static JButton button(String text)
	{
		JButton b = new JButton(text);
		Dimension size = new Dimension(80, 30);
		b.setMinimumSize(size);
		b.setPreferredSize(size);
		b.setMaximumSize(size);
		return b;
	}
}
