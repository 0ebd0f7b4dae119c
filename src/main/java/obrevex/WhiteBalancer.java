/*
 * Corrects the colour balance of images with three 256-entry lookup tables, one per channel. The
 * constructors build the tables once through init, either from white levels and a gamma given
 * directly, or from the "whiteSample" and "blackSample" entries of a map. getWhiteBalancedImage
 * then passes every channel of every pixel through its table into a new image. The static calcLut8
 * overloads fill such tables; init uses the gain overload.
 */
package obrevex;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.Map;

import tallelio.MAT;

public class WhiteBalancer {

    /**
     * The ordinals 0, 1, 2 index the ratio arrays and match the byte order inside a TYPE_3BYTE_BGR
     * pixel, where blue comes first; reordering the constants would swap channels.
     */
    private enum COLOR {
        BLUE, GREEN, RED
    }

    private final static int MAX_8BIT = 255;

    /**
     * Per-channel tables indexed by an unsigned input value; entries above 127 are stored as
     * negative bytes and are read back with & 0xff.
     */
    private byte[] m_LUT_R;
    private byte[] m_LUT_G;
    private byte[] m_LUT_B;
    private double m_Gamma = 1.0;

    public WhiteBalancer(final Map<String, MAT> pMAT) {
        init(pMAT, 1.0);
    }

    public WhiteBalancer(final Map<String, MAT> pMAT, final double pGamma) {
        init(pMAT, pGamma);
    }

    protected void init(final Map<String, MAT> pMAT, final double pGamma) {
        int[] blackRatio = { 0, 0, 0 };
        int[] whiteRatio = { MAX_8BIT, MAX_8BIT, MAX_8BIT };

        // Missing samples keep the defaults 0 and 255; the values at (1, 1), (2, 1) and (3, 1) of
        // each sample are taken as blue, green and red.
        MAT black = pMAT.get("blackSample");
        MAT white = pMAT.get("whiteSample");
        if (black != null) {
            blackRatio[COLOR.BLUE.ordinal()] = (int)black.gets(1, 1);
            blackRatio[COLOR.GREEN.ordinal()] = (int)black.gets(2, 1);
            blackRatio[COLOR.RED.ordinal()] = (int)black.gets(3, 1);
        }
        if (white != null) {
            whiteRatio[COLOR.BLUE.ordinal()] = (int)white.gets(1, 1);
            whiteRatio[COLOR.GREEN.ordinal()] = (int)white.gets(2, 1);
            whiteRatio[COLOR.RED.ordinal()] = (int)white.gets(3, 1);
        }
        init(blackRatio, whiteRatio, pGamma);
    }

    public WhiteBalancer(int[] pBlackRatio, int[] pWhiteRatio) {
        init(pBlackRatio, pWhiteRatio, 1.0);
    }

    protected void init(int[] pBlackRatio, int[] pWhiteRatio, final double pGamma) {
        m_LUT_R = new byte[MAX_8BIT + 1];
        m_LUT_G = new byte[MAX_8BIT + 1];
        m_LUT_B = new byte[MAX_8BIT + 1];

        // Green is the reference channel: its table gets gain 1, and the green white level sets
        // the damping in calcLut8. The blue table's gain is green over red, and the red table's
        // gain is green over blue times the gamma; for white levels red 200, green 180 and blue
        // 150, blue gets 0.9 and red 1.2.
        final double fac_b = ((double)pWhiteRatio[COLOR.GREEN.ordinal()]) / pWhiteRatio[COLOR.RED.ordinal()];
        final double fac_g = ((double)pWhiteRatio[COLOR.GREEN.ordinal()]) / pWhiteRatio[COLOR.GREEN.ordinal()];
        final double fac_r = ((double)pWhiteRatio[COLOR.GREEN.ordinal()]) / pWhiteRatio[COLOR.BLUE.ordinal()]
                        * pGamma;

        final int maxVal = pWhiteRatio[COLOR.GREEN.ordinal()];

        calcLut8(m_LUT_B, fac_b, maxVal);
        calcLut8(m_LUT_G, fac_g, maxVal);
        calcLut8(m_LUT_R, fac_r, maxVal);
    }

    public BufferedImage getWhiteBalancedImage(BufferedImage pInFrame) {
        if (pInFrame.getType() == BufferedImage.TYPE_3BYTE_BGR) {
            BufferedImage outFrame = new BufferedImage(pInFrame.getWidth(), pInFrame.getHeight(),
                            BufferedImage.TYPE_3BYTE_BGR);
            byte[] inputDataBuffer = ((DataBufferByte)pInFrame.getRaster().getDataBuffer()).getData();
            byte[] outputDataBuffer = ((DataBufferByte)outFrame.getRaster().getDataBuffer()).getData();
            byte[] inBuf = inputDataBuffer;
            byte[] outBuf = outputDataBuffer;
            final int b = COLOR.BLUE.ordinal();
            final int g = COLOR.GREEN.ordinal();
            final int r = COLOR.RED.ordinal();
            // Each pixel takes three consecutive bytes at the offsets given by the enum ordinals;
            // & 0xff turns each signed byte into an index from 0 to 255.
            for (int i = 0; i < inBuf.length / 3; i++) {
                outBuf[3 * i + b] = m_LUT_B[(inBuf[3 * i + b] & 0xff)];
                outBuf[3 * i + g] = m_LUT_G[(inBuf[3 * i + g] & 0xff)];
                outBuf[3 * i + r] = m_LUT_R[(inBuf[3 * i + r] & 0xff)];
            }
            return outFrame;
        } else {
            // Any other image type is read as int-packed pixels, so a raster not backed by a
            // DataBufferInt makes the cast below throw ClassCastException. The output is always
            // TYPE_INT_RGB, and the alpha byte is not carried over.
            BufferedImage outFrame = new BufferedImage(pInFrame.getWidth(), pInFrame.getHeight(), BufferedImage.TYPE_INT_RGB);
            int[] inputDataBuffer = ((DataBufferInt)pInFrame.getRaster().getDataBuffer()).getData();
            int[] outputDataBuffer = ((DataBufferInt)outFrame.getRaster().getDataBuffer()).getData();
            int[] inBuf = inputDataBuffer;
            int[] outBuf = outputDataBuffer;
            int rgb;
            for (int i = 0; i < inBuf.length; i++) {
                rgb = inBuf[i];
                // For 0x00C86432 the tables are looked up at red 200, green 100 and blue 50, and
                // the three results are repacked in the same bit positions.
                outBuf[i] = ((m_LUT_R[(rgb >> 16) & 0xff] & 0xff) << 16) |
                                ((m_LUT_G[(rgb >> 8) & 0xff] & 0xff) << 8) |
                                (m_LUT_B[(rgb & 0xff)] & 0xff);
            }
            return outFrame;
        }
    }

    /**
     * Fills a 0-255 LUT that scales each value by the gain, damped for darker regions.
     * @param lut - 256 length byte array
     * @param gain - scale factor applied to each value
     * @param roiGrayMean - reference gray level; the lower it is, the more the gain is damped
     */
    public static void calcLut8(byte[] lut, double gain, int roiGrayMean) {

        final int rangeMin = 0;
        final int rangeMax = MAX_8BIT;

        // The square roots compound, so below 64 the gain is taken to the eighth root. With gain 4
        // and mean 80, two roots give about 1.414, so input 100 maps to 141; results above 255 are
        // clipped.
        if (roiGrayMean < 192) {
            gain = Math.sqrt(gain);
        }
        if (roiGrayMean < 96) {
            gain = Math.sqrt(gain);
        }
        if (roiGrayMean < 64) {
            gain = Math.sqrt(gain);
        }

        for (int i = rangeMin; i <= rangeMax; i++) {
            double value = (int)Math.round(i * gain);
            if (value > rangeMax) {
                value = rangeMax;
            }
            lut[i] = (byte)value;
        }
    }

    /**
     * Calculates a gamma corrected LUT that maps the range from minValue to maxValue onto the output range.
     * @param lut - lut array, indices 0 - rangeMax
     * @param invertedLut
     * @param minValue
     * @param maxValue
     * @param gamma
     * @param rangeMax - highest index and highest output value of the lut
     */
    public static void calcLut8(byte[] lut, boolean invertedLut, int minValue, int maxValue, double gamma, int rangeMax) {

        final int rangeMin = 0;

        // Inputs are forced into a usable shape: maxValue no higher than rangeMax, minValue at
        // least one below maxValue so the power base stays positive, and a near-zero gamma becomes
        // 1.
        if (maxValue > rangeMax) {
            maxValue = rangeMax;
        }
        if (minValue >= maxValue) {
            minValue = maxValue - 1;
        }
        if (gamma < 0.0001) {
            gamma = 1.0;
        }

        final double gammaPow = 1.0 / gamma;
        double offset = minValue;
        double scale = (maxValue - minValue);
        // Normally the curve maps minValue..maxValue onto itself; with invertedLut it stretches
        // that span over 0..rangeMax. For min 50, max 150, gamma 1 and rangeMax 255, input 100
        // gives 100 normally and 50 * 2.55 + 0.5 = 128 when stretched.
        if (invertedLut) {
            offset = 0;
            scale = rangeMax;
        }
        final double gammaRatio = scale / (Math.pow(maxValue - minValue, gammaPow));

        // The table must hold rangeMax + 1 entries, and outputs above 255 do not fit a byte.
        for (int i = rangeMin; i <= rangeMax; i++) {
            double value;
            if (i < minValue) {
                value = 0;
            } else if (i > maxValue) {
                value = rangeMax;
            } else {
                // Adding 0.5 makes the truncating byte cast round to the nearest value.
                value = Math.pow(i - minValue, gammaPow) * gammaRatio + 0.5 + offset;
                if (value < rangeMin) {
                    value = rangeMin;
                } else if (value > rangeMax) {
                    value = rangeMax;
                }
            }
            lut[i] = (byte)value;
        }
    }
}

/* ____________________________________________________________________________ */
/* _____________________ End of WhiteBalancer ______________ */
/* ____________________________________________________________________________ */
