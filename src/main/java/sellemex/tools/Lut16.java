package sellemex.tools;

import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;

/**
 * Diese Klasse implementiert die LUT für ein Pixel- Bild, und die umgekehrte
 * LUT. Die Methoden in dieser Klasse gelten nur für Bilder mit 16- Bit Rasterti
 * efe.
 *
 * Das Rationale hinter dieser Klasse ist, die Error-Handelmasken nach dem
 * Anwenden der berechneten LUT (User LUT) und der Rechenlichterkennungswerke
 * (Invert LUT) des Bildes anzulegen.
 *
 */
public class Lut16 extends Lut {

    /**
     * The same array backs every table returned, so later calls change tables already handed out.
     */
    private short[/*GRAYSCALE = 16bit*/] m_lut; // Referenz werden hier aufgesetzt,weil die LUT direkt an den Bild- Model angelegt wird

    public Lut16() {
        m_lut = new short[65536];
    }

    public LookupTable getLut(int maxGrayValue, boolean invertedLut, int ximin, int ximax, double gamma) {
        calcLut(maxGrayValue, invertedLut, ximin, ximax, gamma);
        return new ShortLookupTable(OFFSET, m_lut);
    }

    public LookupTable getInvertLut(int maxGrayValue) {
        calcInvertLut(maxGrayValue);
        return new ShortLookupTable(OFFSET, m_lut);
    }

    /**
     * Berechnung der LUT
     */
    protected void calcLut(int maxGrayValue, boolean invertedLut, int minValue, int maxValue, double decoding) {
        // Caps the window to the requested range; maxGrayValue must be at most 65535 to fit the
        // array.
        if (maxValue > maxGrayValue) {
            maxValue = maxGrayValue;
        }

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
            ay = maxGrayValue;
        }

        double by = ay / Math.pow(bx, m);

        for (int x = 0; x <= maxGrayValue; x++) {
            if (x < minValue) {
                m_lut[x] = 0;
            } else if (x > maxValue) {
                // Values above 32767 are stored as negative shorts and read back unsigned.
                m_lut[x] = (short) maxGrayValue;
            } else {
                double tmp = (Math.pow(x - minValue, m) * by) + 0.5 + ba;

                if (tmp < 0) {
                    tmp = 0;
                } else if (tmp > maxGrayValue) {
                    tmp = maxGrayValue;
                }

                m_lut[x] = (short) tmp;
            }
        }

    }

    /**
     * Berechnung der inverse LUT
     *
     */
    protected void calcInvertLut(int maxGrayValue) {
        // Only indexes 0..maxGrayValue are overwritten; higher entries keep earlier contents.
        for (int i = 0; i <= maxGrayValue; i++) { // Berechne die "negative" Lookup-Table
            m_lut[i] = (short) (maxGrayValue - i);
        }
    }
}
