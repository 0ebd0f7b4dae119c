package sellemex.tools;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.io.FileWriter;

/**
 * Diese Klasse enthält die Grundfunktionen für 2 andere Klassen: Lut8 und
 * Lut16. Die LUTs werden erst aus Licherkennungen mittels "Gamma" berechnet,
 * und dann am Bild angelegt. Die berechneten Licherkennungswerte bilden eine
 * LUT (User lut).
 *
 * In einer anderen LUT (Invert Lut) werden gedrehte Zähler gespeichert. Diese
 * LUT zieht die Wirkung einer User Lut nach der Anwendung an einem Bild
 * au.Deswegen sollte sie mit der User Lut in einem multiplikativen Verhältnis
 * sein.
 *
 */
public abstract class Lut {

    protected static final int OFFSET = 0;

    public abstract LookupTable getLut(int maxGrayValue, boolean invertedLut, int minValue, int maxValue, double decoding);

    public abstract LookupTable getInvertLut(int maxGrayValue);

    protected abstract void calcLut(int maxGrayValue, boolean invertedLut, int minValue, int maxValue, double decoding);

    protected abstract void calcInvertLut(int maxGrayValue);

    /**
     * Fills 256 entries: values below minValue map to 0, above maxValue to 255, and between them a
     * power curve with exponent 1/decoding.
     */
    public static void calcLut8(byte[/*GRAYSCALE = 8bit*/] userLut, boolean invertedLut, int minValue, int maxValue, double decoding) {
        int maxGray = 255;

        // Keeps the input span maxValue - minValue at least 1 so bx never divides by zero.
        if (minValue >= maxValue) {
            minValue = maxValue - 1;
        }

        // Near-zero or negative gamma falls back to linear, avoiding an infinite exponent.
        if (decoding < 0.0001) {
            decoding = 1.0;
        }

        double m = 1.0 / decoding;
        double bx = maxValue - minValue;
        double ba = minValue;
        // Non-inverted, outputs span minValue..maxValue; inverted, they span 0..maxGray. E.g.
        // 10..200 inverted: i=200 gives 190^m*255/190^m+0.5 = 255.5, clamped to 255.
        double ay = bx;

        if (invertedLut) { // Invertiere Lookup-Table
            ba = 0.0;
            ay = maxGray;
        }

        double by = ay / Math.pow(bx, m);

        for (int i = 0; i <= maxGray; i++) {
            if (i < minValue) {
                userLut[i] = (byte) 0;
            } else if (i > maxValue) {
                userLut[i] = (byte) maxGray;
            } else {
                // The +0.5 rounds to nearest since the cast truncates.
                double tmp = (Math.pow(i - minValue, m) * by) + 0.5 + ba;

                if (tmp < 0) {
                    tmp = 0;
                } else if (tmp > maxGray) {
                    tmp = maxGray;
                }

                // Values 128..255 wrap to negative bytes; the lookup table treats them as
                // unsigned.
                userLut[i] = (byte) tmp;
            }
        }
    }

    /**
     * Same curve as calcLut8 with a caller-supplied top value; userLut must hold at least
     * maxGray+1 entries.
     */
    public static void calcLut16(short[/*GRAYSCALE = 16bit*/] userLut, int maxGray, boolean invertedLut, int minValue, int maxValue, double decoding) {
        if (minValue >= maxValue) {
            minValue = maxValue - 1;
        }

        if (decoding < 0.0001) {
            decoding = 1.0;
        }

        double m = 1.0 / decoding;
        double bx = maxValue - minValue;
        double ba = minValue;
        double ay = bx;

        if (invertedLut) { // Invertiere Lookup-Table
            ba = 0.0;
            ay = maxGray;
        }

        double by = ay / Math.pow(bx, m);

        for (int i = 0; i <= maxGray; i++) {
            if (i < minValue) {
                userLut[i] = (short) 0;
            } else if (i > maxValue) {
                userLut[i] = (short) maxGray;
            } else {
                double tmp = (Math.pow(i - minValue, m) * by) + 0.5 + ba;

                if (tmp < 0) {
                    tmp = 0;
                } else if (tmp > maxGray) {
                    tmp = maxGray;
                }

                // Entries above 32767 are stored as negative shorts and read back unsigned.
                userLut[i] = (short) tmp;
            }
        }
    }

    /**
     * Logarithmic curve reaching cutOff at x = cutOff; contrastLut needs max+1 entries and cutOff
     * must be below max to keep the denominator finite.
     */
    public static void calcOptimContrastLut(int max, short[] contrastLut, int cutOff, boolean keepUpperTail) {
        int maxX = max;
        double tmpLmaxv;

        for (int x = 0; x < maxX; x++) {
            tmpLmaxv = cutOff * (Math.log(max / (double) (max - x)) / Math.log(max / (double) (max - cutOff)));

            if (tmpLmaxv > max) {
                contrastLut[x] = (short) max;
            } else {
                contrastLut[x] = (short) tmpLmaxv;
            }

            // Without the upper tail, inputs above cutOff pass through unchanged.
            if (keepUpperTail == false && x > cutOff) {
                contrastLut[x] = (short) x;
            }
        }

        // The loop stops before x = max, where log(max/0) is infinite, so the last entry copies
        // its neighbour.
        contrastLut[max] = contrastLut[max - 1];
    }

    public static void calcContrastLut8(byte[/*GRAYSCALE = 8bit*/] contrastLut, int contrastFactor, int brightnessOffset) {
        int maxGray = 255;

        // Stretches a..255-a onto 0..255; e.g. contrastFactor 10 gives factor 255/235, about
        // 1.085.
        double a = contrastFactor;
        double b = 255 - contrastFactor;

        // Keeps the slope finite when contrastFactor is 128 or more.
        if (a >= b) {
            b = a + 1.0;
        }

        double factor = maxGray / (b - a);
        double dist;

        for (int i = 0; i < contrastLut.length; i++) {
            dist = (i - a) * factor;

            int idx = (int) dist;

            // The 8-bit version clamps before and after adding brightness, so the offset shifts
            // the clamped value.
            if (idx < 0) {
                idx = 0;
            } else if (idx > maxGray) {
                idx = maxGray;
            }

            idx = idx + brightnessOffset;

            if (idx < 0) {
                idx = 0;
            } else if (idx > maxGray) {
                idx = maxGray;
            }

            contrastLut[i] = (byte) idx;
        }
    }

    public static void calcContrastLut16(short[/*GRAYSCALE = 16bit*/] contrastLut, int contrastFactor, int brightnessOffset, int maxGray) {
        double a = contrastFactor;
        double b = maxGray - contrastFactor;

        if (a >= b) {
            b = a + 1.0;
        }

        double factor = maxGray / (b - a);
        double dist;

        for (int i = 0; i < contrastLut.length; i++) {
            dist = (i - a) * factor;

            int idx = (int) dist;
            // Unlike the 8-bit version, brightness is added before the only clamp.
            idx += brightnessOffset;

            if (idx < 0) {
                idx = 0;
            } else if (idx > maxGray) {
                idx = maxGray;
            }

            contrastLut[i] = (short) idx;
        }
    }

    /**
     * Maps x..y linearly onto 0..4095; e.g. x=1000, y=5000 gives 4095/4000 per step, so 3000 maps
     * to about 2047.
     */
    public static void calc16to12Lut(short[] lut, int x, int y) {
        // Prevents a zero divisor when the window has no width.
        if (x == y) {
            y++;
        }

        double dist = (4095d / (y - x));
        double offset = dist * -x;

        // Indexes up to y, so y must be below lut.length.
        for (int i = 0; i <= y; i++) {
            double tmp = dist * i + offset;
            short s = (short) tmp;

            if (s < 0) {
                s = 0;
            } else if (s > 4095) {
                s = 4095;
            }

            lut[i] = s;
        }

        // Entries from y onward are set to 4095, the top of the 12-bit range.
        if (y < lut.length - 1) {
            for (int i = y; i < lut.length; i++) {
                lut[i] = (short) 4095;
            }
        }
    }

    public static void calcInvertLut8(byte[/*GRAYSCALE = 8bit*/] invertLut) {
        int maxGray = 255;

        // Tables too short for the full range are left untouched rather than partly filled.
        if (invertLut.length < maxGray + 1) {
            return;
        }

        for (int i = 0; i <= maxGray; i++) { // Berechne die "negative" Lookup-Table
            invertLut[i] = (byte) (maxGray - i);
        }
    }

    protected static void calcInvertLut16(short[/*GRAYSCALE = 16bit*/] invertLut, int maxGray) {
        if (invertLut.length < maxGray + 1) {
            return;
        }

        for (int i = 0; i <= maxGray; i++) { // Berechne die "negative" Lookup-Table
            invertLut[i] = (short) (maxGray - i);
        }
    }

    public static LookupTable createLookupTable(int bitDepth) {
        LookupTable l = null;

        if (bitDepth == 16 || bitDepth == 12) {
            short[] userLut = new short[65536];
            l = new ShortLookupTable(OFFSET, userLut);
        } else {
            byte[] userLut = new byte[256]; // Der Länge der Lookup-Table wird hier auf 256 Einträge definiert
            l = new ByteLookupTable(OFFSET, userLut);
        }

        return l;
    }

    public static void calcLut8(LookupTable lut, boolean invertedLut, int minValue, int maxValue, double decoding) {
        if (lut instanceof ByteLookupTable) {
            ByteLookupTable b = (ByteLookupTable) lut;
            calcLut8(b.getTable()[0], invertedLut, minValue, maxValue, decoding);
        }
    }

    public static void calcLut16(LookupTable lut, boolean invertedLut, int minValue, int maxValue, double decoding, int maxGray) {
        if (lut instanceof ShortLookupTable) {
            ShortLookupTable s = (ShortLookupTable) lut;
            calcLut16(s.getTable()[0], maxGray, invertedLut, minValue, maxValue, decoding);
        }
    }

    public static void calcLut(LookupTable lut, boolean invertedLut, int minValue, int maxValue, double decoding, int maxGray) {
        if (lut instanceof ShortLookupTable) {
            ShortLookupTable b = (ShortLookupTable) lut;
            calcLut16(b.getTable()[0], maxGray, invertedLut, minValue, maxValue, decoding);
        } else if (lut instanceof ByteLookupTable) {
            ByteLookupTable s = (ByteLookupTable) lut;
            calcLut8(s.getTable()[0], invertedLut, minValue, maxValue, decoding);
        }
    }

    public static void calcContrastLut(LookupTable lutToCompute, int contrastFactor, int brightnessOffset, int maxGray) {
        if (lutToCompute instanceof ShortLookupTable) {
            ShortLookupTable s = (ShortLookupTable) lutToCompute;
            calcContrastLut16(s.getTable()[0], contrastFactor, brightnessOffset, maxGray);
        } else if (lutToCompute instanceof ByteLookupTable) {
            ByteLookupTable b = (ByteLookupTable) lutToCompute;
            calcContrastLut8(b.getTable()[0], contrastFactor, brightnessOffset);
        }
    }

    public static void calcInvertLut(LookupTable lutToCompute, int maxGray) {
        if (lutToCompute instanceof ShortLookupTable) {
            ShortLookupTable s = (ShortLookupTable) lutToCompute;
            calcInvertLut16(s.getTable()[0], maxGray);
        } else if (lutToCompute instanceof ByteLookupTable) {
            ByteLookupTable b = (ByteLookupTable) lutToCompute;
            calcInvertLut8(b.getTable()[0]);
        }
    }

    public static void calc16to12Lut(LookupTable lutToCompute, int x, int y) {
        if (lutToCompute instanceof ShortLookupTable) {
            ShortLookupTable s = (ShortLookupTable) lutToCompute;
            calc16to12Lut(s.getTable()[0], x, y);
        }
    }

    /**
     * Builds a 256-entry ARGB table from colour nodes at positions 0.0..1.0; nodes must have at
     * least as many entries as colors.
     */
    public static boolean calculatePseudoLUT(int[] pseudoLUT, Point2D[] nodes, Color[] colors) {
        if (nodes == null || colors == null) {
            return false;
        }

        // A table allocated here is not visible to the caller, who still gets true.
        if (pseudoLUT == null) {
            pseudoLUT = new int[256];
        }

        // convert normalized nodes (0.0-1.0, doubles) into absolute pixel locations (x) on the color band.
        // convert each pair of nodes into a single gradient.
        // write the pseudoLUT (an int[] array representing each colorpoint from 0 - 255)
        // 1. Create a 256 x 1 pixel, TYPE_INT_ARGB image to use as a "color gradient band". 
        // 2. Create a Graphics object to draw with on that image.
        BufferedImage cBand = new BufferedImage(256, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gCBand = cBand.createGraphics();

        // 3. Create a background rectangle that is the same as one end of the color band.
        //    Necessary to create a gradient that starts and ends with the same color. 
        gCBand.setPaint(colors[0]);
        // The background fill in the first colour covers any span left of the first node.
        gCBand.fillRect(0, 0, 256, 1);

        // Painting parameters - the start and end node we form a gradient at.
        Point2D p1 = new Point2D.Double(0, 0);
        Point2D p2 = new Point2D.Double(0, 0);	// our gradient runs horizontally only

        // DRAWING THE CBAND GRADIENTS:
        // Drawing each linear gradient to the band, node by node, from 0 - 256
        // fillRect will fill the current node, from the current nodal point to the next (x + width).
        for (int i = 0; i < (colors.length - 1); i++) {
            // fail if either the node point or its color is null.
            if (nodes[i] == null || colors[i] == null) {
                return false;
            }

            //  grab our current + next nodes' location along the colorband
            // x is the x axis component of this node (0.0 - 1.0).  
            // multiply by 256 to fill to the current node position.
            p1.setLocation((nodes[i].getX() * 256), 0);
            p2.setLocation((nodes[i + 1].getX() * 256), 0);

            // set the start and end color for this gradient
            GradientPaint painter = new GradientPaint(p1, colors[i], p2, colors[i + 1]);

            // 3. DRAW THE GRADIENT. 
            //    If the case is that this is the LAST node (ie: 14 - 256 for a 15 node plot)
            // .. then we must fill to the end of the band. (ie: 14 - 256)

            // check if its the last node.  If it is, fill to the end of the band, otherwise use the next node's x as width
            int ex = (int) p2.getX();
            // Used as a rectangle width: the last segment runs to the band end; other segments use
            // p2's x as width, overdrawing to the right until later segments repaint.
            if (i == colors.length - 2) {
                ex = 256 - (int) p1.getX();
            }
            // SET THE CURRENT PAINT FOR THE GRAPHICS AND DRAW WITH IT
            gCBand.setPaint(painter);
            gCBand.fill(new Rectangle((int) p1.getX(), 0, ex, 1));
        }

        // Copy pixel data from colorband (via .getRGB)
        for (int i = 0; i < 256; i++) {
            pseudoLUT[i] = cBand.getRGB(i, 0);
        }

        gCBand.dispose();
        return true;
    }

    protected static void printLut(byte[] l, String filename) {
        try {
            FileWriter fileWriter = new FileWriter(filename);
            for (int i = 0; i < l.length; i++) {
                int lf = l[i];

                // Converts the signed byte back to its 0..255 table value.
                if (lf < 0) {
                    lf += 256;
                }

                fileWriter.write(i + "\t" + lf + "\n");
            }
            fileWriter.close();
        } catch (Exception excp) {
            System.out.println(excp);
        }
    }

    public static void main(String[] args) {
        LookupTable l = createLookupTable(8);
        calcLut8(l, true, 10, 200, 0.75);
        calcContrastLut(l, 10, 20, 255);

        ByteLookupTable b = (ByteLookupTable) l;
        Lut.printLut(b.getTable()[0], "C:/temp/contrastLut.xls");
    }
}
