package sytavio.txplan;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * The separator may be added between panels.
 */
public class Separator extends JPanel {

    /**
     * The separator may be horizontal
     */
    public static final int HORIZONTAL = 0;

    /**
     * The separator may be vertical
     */
    public static final int VERTICAL = 1;

    // The direction of the bar
    private int m_Direction;

    /**
     * Paint the separator
     *
     * @param g the graphics
     */
    @Override
    public void paint(Graphics g) {
        // Only the vertical direction draws anything: a one-pixel line centered on the width, e.g.
        // x = 4 for a width of 9 or 10.
        super.paint(g);
        if (m_Direction == Separator.VERTICAL) {
            g.fillRect((getWidth() - 1) / 2, 0, 1, getHeight());
        }
    }

    /**
     * Constructs a new separator
     *
     * @param direction HORIZONTAL or VERTICAL
     */
    public Separator(int direction) {
        m_Direction = direction;
        if (m_Direction == Separator.VERTICAL) {
            // The vertical bar is fixed at one pixel wide so box layouts don't stretch it, while
            // its height may grow without limit.
            setMinimumSize(new Dimension(1, 0));
            setMaximumSize(new Dimension(1, Integer.MAX_VALUE));
        }
    }
}
