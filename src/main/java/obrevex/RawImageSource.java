package obrevex;

/**
 * Demosaicing of the cameras' raw Bayer images by adaptive homogeneity-directed (AHD)
 * interpolation. The colour filter is laid out as in {@link ObreVex#bayerDemosaic}: blue at even
 * x and even y, red at odd x and odd y, green elsewhere.
 * <p>
 * Green is interpolated once along the rows and once along the columns; red and blue follow each
 * green image by interpolating colour differences. Both candidates are converted to CIELab, and
 * each pixel takes the candidate whose 3x3 neighbourhood is more homogeneous (small lightness and
 * chroma steps to the four neighbours), or their mean when both are equally homogeneous.
 */
public class RawImageSource {

    /**
     * Indices into each pixel's colour triple; color() returns one of them.
     */
    private static final int R = 0, G = 1, B = 2;

    /** Pixels this close to the border are interpolated bilinearly. */
    private static final int BORDER = 3;

    /**
     * Demosaics a raw image of one unsigned byte per pixel.
     *
     * @param width image width
     * @param height image height
     * @param raw the pixels row by row
     * @return the red, green and blue values of each pixel, row by row
     */
    public short[][] ahd_demosaic(int width, int height, byte[] raw) {
        // raw must hold at least width * height bytes; any extra bytes are ignored.
        int[] data = new int[width * height];
        for (int i = 0; i < data.length; i++) {
            data[i] = raw[i] & 0xff;
        }
        return ahd(width, height, data);
    }

    /**
     * Demosaics a raw image given as rows of non-negative values.
     *
     * @param width image width
     * @param height image height
     * @param raw the pixels as raw[row][column]
     * @return the red, green and blue values of each pixel, row by row
     */
    public short[][] ahd_demosaic(int width, int height, short[][] raw) {
        int[] data = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The mask reads each short as unsigned, 0 to 65535.
                data[x + y * width] = raw[y][x] & 0xffff;
            }
        }
        return ahd(width, height, data);
    }

    private static int color(int x, int y) {
        if ((y & 1) == 0) {
            return (x & 1) == 0 ? B : G;
        }
        return (x & 1) == 0 ? G : R;
    }

    private short[][] ahd(int w, int h, int[] raw) {
        int n = w * h;
        int max = 1;
        for (int v : raw) {
            max = Math.max(max, v);
        }
        // Full scale for Lab and clamping: an image whose values all stay within 255 is treated as
        // 8 bit even when it comes as shorts.
        int limit = max <= 255 ? 255 : 65535;

        // Bilinear result: used at the border and as the known colour of each pixel
        int[][] bil = bilinear(w, h, raw);
        short[][] result = new short[n][3];
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                result[i][c] = (short) bil[i][c];
            }
        }
        // Images smaller than 8 x 8 keep the bilinear result; an 8 x 8 image gets AHD only for its
        // inner 2 x 2 pixels.
        if (w < 2 * BORDER + 2 || h < 2 * BORDER + 2) {
            return result;
        }

        // Green along rows (0) and along columns (1), limited by the two neighbours it lies between
        int[][] green = new int[2][n];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = x + y * w;
                // Known greens and the two-pixel rim, where the five-tap filter would leave the
                // image, take the bilinear green.
                if (color(x, y) == G || x < 2 || y < 2 || x >= w - 2 || y >= h - 2) {
                    green[0][i] = green[1][i] = bil[i][G];
                    continue;
                }
                int c = raw[i];
                int gl = raw[i - 1], gr = raw[i + 1];
                // Neighbour mean with a second-difference correction: 100, 120, 110 with 116 and
                // 124 two away gives (660 - 240) >> 2 = 105.
                int val = ((gl + c + gr) * 2 - raw[i - 2] - raw[i + 2]) >> 2;
                // Clamping between the two adjacent greens stops overshoot at edges and any
                // negative result.
                green[0][i] = clamp(val, Math.min(gl, gr), Math.max(gl, gr));
                int gu = raw[i - w], gd = raw[i + w];
                val = ((gu + c + gd) * 2 - raw[i - 2 * w] - raw[i + 2 * w]) >> 2;
                green[1][i] = clamp(val, Math.min(gu, gd), Math.max(gu, gd));
            }
        }

        // Full colour and CIELab for each direction
        int[][] rgb = new int[2][3 * n];
        float[][] lab = new float[2][3 * n];
        int[] px = new int[3];
        float[] pl = new float[3];
        for (int d = 0; d < 2; d++) {
            int[] g = green[d];
            // The outermost ring is left at zero here; only pixels from BORDER inward read these
            // arrays.
            for (int y = 1; y < h - 1; y++) {
                for (int x = 1; x < w - 1; x++) {
                    int i = x + y * w;
                    int c = color(x, y);
                    px[G] = g[i];
                    if (c == G) {
                        // The colour of the row neighbours and that of the column neighbours
                        int cr = color(x + 1, y), cc = color(x, y + 1);
                        px[cr] = clamp(g[i] + ((raw[i - 1] - g[i - 1] + raw[i + 1] - g[i + 1]) >> 1), 0, limit);
                        px[cc] = clamp(g[i] + ((raw[i - w] - g[i - w] + raw[i + w] - g[i + w]) >> 1), 0, limit);
                    } else {
                        // R is 0 and B is 2, so 2 - c gives the colour missing at a red or blue
                        // pixel.
                        int other = 2 - c;
                        px[c] = raw[i];
                        int sum = raw[i - w - 1] - g[i - w - 1] + raw[i - w + 1] - g[i - w + 1]
                                + raw[i + w - 1] - g[i + w - 1] + raw[i + w + 1] - g[i + w + 1];
                        // Mean of the four diagonal colour differences, rounded; +1 makes a sum of
                        // 6 give 2 rather than 1.
                        px[other] = clamp(g[i] + ((sum + 1) >> 2), 0, limit);
                    }
                    toLab(px, limit, pl);
                    System.arraycopy(px, 0, rgb[d], 3 * i, 3);
                    System.arraycopy(pl, 0, lab[d], 3 * i, 3);
                }
            }
        }

        // Homogeneity: neighbours whose lightness and chroma steps stay within the smaller of the
        // steps along each candidate's own direction
        byte[][] homo = new byte[2][n];
        int[] nb = { -1, 1, -w, w };
        float[][] ldiff = new float[2][4], abdiff = new float[2][4];
        for (int y = 2; y < h - 2; y++) {
            for (int x = 2; x < w - 2; x++) {
                int i = x + y * w;
                for (int d = 0; d < 2; d++) {
                    float[] l = lab[d];
                    int p = 3 * i;
                    for (int k = 0; k < 4; k++) {
                        int q = 3 * (i + nb[k]);
                        ldiff[d][k] = Math.abs(l[p] - l[q]);
                        float da = l[p + 1] - l[q + 1], db = l[p + 2] - l[q + 2];
                        abdiff[d][k] = da * da + db * db;
                    }
                }
                // Each threshold takes the larger step along a candidate's own direction, then the
                // smaller over both directions.
                float leps = Math.min(Math.max(ldiff[0][0], ldiff[0][1]), Math.max(ldiff[1][2], ldiff[1][3]));
                float abeps = Math.min(Math.max(abdiff[0][0], abdiff[0][1]), Math.max(abdiff[1][2], abdiff[1][3]));
                for (int d = 0; d < 2; d++) {
                    int count = 0;
                    for (int k = 0; k < 4; k++) {
                        if (ldiff[d][k] <= leps && abdiff[d][k] <= abeps) {
                            count++;
                        }
                    }
                    // Counts of 0 to 4 neighbours that stay within both thresholds.
                    homo[d][i] = (byte) count;
                }
            }
        }

        for (int y = BORDER; y < h - BORDER; y++) {
            for (int x = BORDER; x < w - BORDER; x++) {
                int i = x + y * w;
                int hm0 = 0, hm1 = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        hm0 += homo[0][i + dx + dy * w];
                        hm1 += homo[1][i + dx + dy * w];
                    }
                }
                for (int c = 0; c < 3; c++) {
                    int v;
                    // A pixel takes the candidate with more homogeneous neighbours over its 3 x 3
                    // block; a tie gives the rounded-down mean.
                    if (hm0 > hm1) {
                        v = rgb[0][3 * i + c];
                    } else if (hm1 > hm0) {
                        v = rgb[1][3 * i + c];
                    } else {
                        v = (rgb[0][3 * i + c] + rgb[1][3 * i + c]) >> 1;
                    }
                    // Values above 32767 come back negative in the short, so 16-bit callers read
                    // them masked with 0xffff.
                    result[i][c] = (short) v;
                }
            }
        }
        return result;
    }

    /** Plain bilinear demosaicing, averaging the neighbours of each colour inside the image. */
    private static int[][] bilinear(int w, int h, int[] raw) {
        int[][] out = new int[w * h][3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] sum = new int[3], count = new int[3];
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h) {
                            continue;
                        }
                        // Green takes only the four direct neighbours, so diagonal greens don't blur it
                        int c = color(xx, yy);
                        if (c == G && dx != 0 && dy != 0) {
                            continue;
                        }
                        sum[c] += raw[xx + yy * w];
                        count[c]++;
                    }
                }
                int own = color(x, y);
                int[] px = out[x + y * w];
                for (int c = 0; c < 3; c++) {
                    // count is zero only for a colour absent from the 3 x 3 window, which cannot
                    // happen once both sides are at least 2.
                    px[c] = c == own ? raw[x + y * w] : (count[c] > 0 ? sum[c] / count[c] : 0);
                }
            }
        }
        return out;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** CIELab (D65 white) of a linear sRGB colour whose full scale is limit. */
    private static void toLab(int[] rgb, int limit, float[] lab) {
        double r = rgb[R] / (double) limit, g = rgb[G] / (double) limit, b = rgb[B] / (double) limit;
        // sRGB-to-XYZ matrix with the D65 white point (0.950456, 1, 1.088754), applied without
        // gamma decoding.
        double fx = f((0.412453 * r + 0.357580 * g + 0.180423 * b) / 0.950456);
        double fy = f(0.212671 * r + 0.715160 * g + 0.072169 * b);
        double fz = f((0.019334 * r + 0.119193 * g + 0.950227 * b) / 1.088754);
        lab[0] = (float) (116 * fy - 16);
        lab[1] = (float) (500 * (fx - fy));
        lab[2] = (float) (200 * (fy - fz));
    }

    private static double f(double t) {
        // CIELab's linear segment below (6/29)^3, which keeps f continuous near black.
        return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16.0 / 116.0;
    }
}
