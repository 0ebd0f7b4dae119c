package sellemex.tools;

import java.awt.image.ByteLookupTable;
import java.awt.image.LookupTable;

/**
 * Diese Klasse implementiert die LUT für ein Pixel- Bild, und die umgekehrte
 * LUT. Die Methoden in dieser Klasse gelten nur für Bilder mit 8- Bit
 * Rasterti efe.
 *
 * Das Rationale hinter dieser Klasse ist, die Error-Handelmasken nach dem
 * Anwenden der berechneten LUT (User LUT) und der Rechenlichterkennungswerke
 * (Invert LUT) des Bildes anzulegen.
 *
 */
public class Lut8 extends Lut {

    /**
     * Every returned table wraps this one array, so each call rewrites tables returned earlier.
     */
    private byte[/*GRAYSCALE = 8bit*/] m_lut; // Referenz werden hier aufgesetzt,weil die LUT direkt an den Bild- Model angelegt wird

    public Lut8() {
        m_lut = new byte[256];
    }

    public LookupTable getLut(int maxGrayValue, boolean invertedLut, int minValue, int maxValue, double decoding) {
        calcLut(maxGrayValue, invertedLut, minValue, maxValue, decoding);
        return new ByteLookupTable(OFFSET, m_lut);
    }

    public LookupTable getInvertLut(int maxGrayValue) {
        calcInvertLut(maxGrayValue);
        return new ByteLookupTable(OFFSET, m_lut);
    }

    /**
     * Berechnung der LUT
     */
    protected void calcLut(int maxGrayValue, boolean invertedLut, int minValue, int maxValue, double decoding) {
        // Always uses 255; the maxGrayValue argument is ignored in the 8-bit table.
        int maxGray = 255;

        if (maxValue > maxGray) {
            maxValue = maxGray;
        }

        // Keeps the span at least 1 so the power curve never divides by zero.
        if (minValue >= maxValue) {
            minValue = maxValue - 1;
        }

        if (decoding < 0.0001) {
            decoding = 1;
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

        for (int x = 0; x <= maxGray; x++) {
            if (x < minValue) {
                m_lut[x] = (byte) 0;
            } else if (x > maxValue) {
                m_lut[x] = (byte) maxGray;
            } else {
                double tmp = (Math.pow(x - minValue, m) * by) + 0.5 + ba;

                if (tmp < 0) {
                    tmp = 0;
                } else if (tmp > maxGray) {
                    tmp = maxGray;
                }

                // Values above 127 wrap to negative bytes and are read back unsigned by the
                // lookup.
                m_lut[x] = (byte) tmp;
            }
        }

    }

    /**
     * Berechnung der inverse LUT
     *
     */
    protected void calcInvertLut(int maxGrayValue) {
        // The argument is ignored; the full 0..255 range is always reversed.
        int maxGray = 255;

        for (int i = 0; i <= maxGray; i++) { // Berechne die "negative" Lookup-Table
            m_lut[i] = (byte) (maxGray - i);
        }
    }
}
