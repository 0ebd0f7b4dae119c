/*
 * Static helpers that fix a component's preferred, minimum, maximum and current size together so
 * layout managers keep it. They size groups of components to a shared width or height, give
 * components a minimum width, and fit an image rectangle into a container. makeSameSize measures
 * the group through getMaxDimension before resizing, and null entries in the arrays are skipped
 * throughout.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;

import cyrerex.LAFConstants;

/**
 * Helper class to size and place components.
 */

public class LayoutTools {

    /**
     * Compared with ==, not as bit flags, so pass exactly one. A mix such as 3 matches no branch,
     * and each component is then fixed at its own preferred size.
     */
    public static final short LWIDTH = 1;
    public static final short LHEIGHT = 2;
    public static final short LBOTH = 4;

    private LayoutTools() {
    }

    /**
     * Set components to be the same size pretty much
     */
    public static void makeSameSize(JComponent[] comps, short what) {


        // Example: preferred sizes 80x20 and 120x24 with LWIDTH become 120x20 and 120x24. Setting
        // all four sizes keeps layout managers from stretching or shrinking the result.
        Dimension maxsize = getMaxDimension(comps);
        Dimension cur = new Dimension();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] != null) {
                Dimension crlsize = comps[i].getPreferredSize();
                if (what == LWIDTH || what == LBOTH) {
                    crlsize.width = maxsize.width;
                }
                if (what == LHEIGHT || what == LBOTH) {
                    crlsize.height = maxsize.height;
                }
                comps[i].setPreferredSize(crlsize);
                comps[i].setMinimumSize(crlsize);
                comps[i].setMaximumSize(crlsize);
                comps[i].setSize(crlsize);
            }
        }
    }

    /**
     * Set components to be the same size pretty much
     */
    public static void makeSameSize(JComponent[] comps, short what, int sizelimitW, int sizelimitH) {


        Dimension maxsize = getMaxDimension(comps);
        // Limits of 0 or less mean no cap; a widest size of 150 with a limit of 100 gives every
        // component a width of 100.
        if (sizelimitW > 0 && maxsize.width > sizelimitW) {
            maxsize.width = sizelimitW;
        }
        if (sizelimitH > 0 && maxsize.height > sizelimitH) {
            maxsize.height = sizelimitH;
        }
        Dimension cur = new Dimension();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] != null) {
                Dimension crlsize = comps[i].getPreferredSize();
                if (what == LWIDTH || what == LBOTH) {
                    crlsize.width = maxsize.width;
                }
                if (what == LHEIGHT || what == LBOTH) {
                    crlsize.height = maxsize.height;
                }
                comps[i].setPreferredSize(crlsize);
                comps[i].setMinimumSize(crlsize);
                comps[i].setMaximumSize(crlsize);
                comps[i].setSize(crlsize);
            }
        }
    }

    /**
     * Gives the components the dialog background and a width of at least 74 pixels
     */
    public static void checkMinWidth(JComponent[] comps) {
        Dimension cur = new Dimension();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] != null) {
                Dimension crlsize = comps[i].getPreferredSize();
                comps[i].setBackground(LAFConstants.DIALOG_BOT);
                // Only components narrower than 74 pixels get new sizes, keeping their height;
                // every non-null component gets the dialog background.
                if (crlsize.width < 74) {
                    Dimension newsize = new Dimension(74, crlsize.height);
                    comps[i].setPreferredSize(newsize);
                    comps[i].setMinimumSize(newsize);
                    comps[i].setMaximumSize(newsize);
                    comps[i].setSize(crlsize);
                }
            }
        }
    }

    private static Dimension getMaxDimension(JComponent[] comps) {
        Dimension cur = new Dimension();
        // Stays 0x0 for an empty or all-null array.
        Dimension maxsize = new Dimension(0, 0);
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] != null) {
                cur = comps[i].getPreferredSize();
                maxsize.width = Math.max(cur.width, maxsize.width);
                maxsize.height = Math.max(cur.height, maxsize.height);
            }

        }
        return maxsize;
    }

    /**
     * Null is ignored; all four sizes get the same width and height.
     */
    public static void setComponentSize(Component comp, int width, int height) {
        if (comp != null) {
            comp.setMinimumSize(new Dimension(width, height));
            comp.setMaximumSize(new Dimension(width, height));
            comp.setPreferredSize(new Dimension(width, height));
            comp.setSize(new Dimension(width, height));
        }
    }

    /**
     * Fills rectangle rect with the rectangle where requested picture with a scale that keeps it inside container with size of (contW,contH).
     */
    public static void calcImageRect(int contW, int contH, int picW, int picH, Rectangle rect) {
        // Uses the scale that fits both sides: a 200x100 container and a 400x100 picture give 0.5,
        // so the picture becomes 200x50 at x 0, y 25. Pictures only shrink, so a 100x50 picture in
        // the same container keeps its size and sits at 50, 25.
        double scalex = (double)contW / (double)picW;
        double scaley = (double)contH / (double)picH;
        double scale = Math.min(scalex, scaley);
        if (scale < 1.0) {
            picW = (int)(picW * scale);
            picH = (int)(picH * scale);
        }
        rect.x = 0;
        rect.y = 0;
        int border = (contW - picW) / 2;
        if (border > 0) {
            rect.x += border;
        }
        border = (contH - picH) / 2;
        if (border > 0) {
            rect.y += border;
        }
        rect.width = picW;
        rect.height = picH;
    }
}
