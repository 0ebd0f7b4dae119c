package cyrerex;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JComponent;

/**
 * Paints the reflection and the shadow that give bars their rounded look: a light gradient over
 * the first half of the bar and a dark one over the second half, across the bar's thickness.
 */
public class RomexisGradients {

	private RomexisGradients() {
	}

	/** Reflection over the upper half of a horizontal bar. */
	public static void drawHorizontalHighlight(Graphics g, JComponent c) {
		// Integer halves give the extra row of an odd height to the shadow. A 21-pixel bar gets 10
		// highlight rows and 11 shadow rows.
		int h = c.getHeight() / 2;
		fill(g, 0, 0, c.getWidth(), h, RomexisLookAndFeel.getGradientReflection(), true, false);
	}

	/** Shadow over the lower half of a horizontal bar. */
	public static void drawHorizontalShadow(Graphics g, JComponent c) {
		int h = c.getHeight() / 2;
		fill(g, 0, h, c.getWidth(), c.getHeight() - h, RomexisLookAndFeel.getGradientShadow(), true, true);
	}

	/** Reflection over the left half of a vertical bar. */
	public static void drawVerticalHighlight(Graphics g, JComponent c) {
		int w = c.getWidth() / 2;
		fill(g, 0, 0, w, c.getHeight(), RomexisLookAndFeel.getGradientReflection(), false, false);
	}

	/** Shadow over the right half of a vertical bar. */
	public static void drawVerticalShadow(Graphics g, JComponent c) {
		int w = c.getWidth() / 2;
		fill(g, w, 0, c.getWidth() - w, c.getHeight(), RomexisLookAndFeel.getGradientShadow(), false, true);
	}

	/**
	 * Fills the area with a gradient from the colour to transparent (or the reverse when
	 * towardsEdge is set), running down the area or across it.
	 */
	private static void fill(Graphics g, int x, int y, int w, int h, Color c, boolean vertical, boolean towardsEdge) {
		// An empty half is skipped. A bar 1 pixel high gets no highlight, only a 1-row shadow.
		if (w <= 0 || h <= 0) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		// The fade goes to a transparent copy of the same colour, so only the alpha changes across
		// the gradient.
		Color clear = new Color(c.getRed(), c.getGreen(), c.getBlue(), 0);
		// The highlight is full at the bar's outer edge and clear at the middle. The shadow is
		// clear at the middle and full at the far edge.
		Color from = towardsEdge ? clear : c;
		Color to = towardsEdge ? c : clear;
		// The caller's paint is restored, so later drawing on this Graphics is not affected.
		Paint old = g2.getPaint();
		if (vertical) {
			// "vertical" means the gradient runs downwards, which is what horizontal bars pass.
			g2.setPaint(new GradientPaint(x, y, from, x, y + h, to));
		} else {
			g2.setPaint(new GradientPaint(x, y, from, x + w, y, to));
		}
		g2.fillRect(x, y, w, h);
		g2.setPaint(old);
	}
}
