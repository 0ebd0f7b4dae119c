/*
 * Fuses a stack of same-size 16-bit layer images into one image by picking, for each pixel, a
 * fractional layer index where local fine detail is strongest, then blending the two nearest
 * layers. Layers arrive through the constructor plus setLayerData, or through initTest reading
 * dump files; findOptimalLayer then downsamples each layer by 2, subtracts a 5x5 mean to keep only
 * detail, and calls calOptimalLayer to score 15x15 windows into a coarse grid. That grid is
 * smoothed, bicubically interpolated back to full resolution, clamped, and used to blend layers
 * into m_outputImage. The m_processedWidth and m_processedHeight fields set by findOptimalLayer
 * are also read by substract and scaleLut, so those methods depend on it having run. Window
 * statistics, mirrored-border filters, Sobel edges, debug printing and file I/O are static or
 * stand-alone helpers.
 */
package torrotor.panoramic;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import torrotor.ui.Vec3;

import sellemex.tools.ImageDesktop;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

public class PanoramicSmartPan {

  private final boolean     m_bDumpImages     = false;
  private final boolean     m_bDebugImages    = false;

  ImageDesktop              m_DebugPictures              = null;
  ImageDesktop              m_DebugPicturesDownsampled   = null;
  ImageDesktop              m_DebugPicturesFiltered      = null;
  ImageDesktop              m_DebugPicturesSubstract     = null;
  
  /**
   * One downsampled image per layer; findOptimalLayer overwrites each in place with its detail
   * residue (downsampled minus 5x5 mean), which calOptimalLayer then scores.
   */
  private short[][]         m_workImages;
  /**
   * 5x5 mean-filtered copies of m_workImages, replaced per layer by the arrays meanfilter returns.
   */
  private short[][]         m_filteredImages;

  int                       m_imgwidth;
  int                       m_imgheight;
  /**
   * Downsampled dimensions, ceil(original / 2); substract and scaleLut iterate over these instead
   * of their own width and height arguments.
   */
  private int               m_processedWidth;
  private int               m_processedHeight;
  
  /**
   * Blended result, m_imgwidth * m_imgheight samples in row-major order.
   */
  short[]                  m_outputImage = null;

  short[][]                 m_inputImages = null;
  int                       m_numOfLayers = 9;

  /**
   * Interpolated fractional layer index for every full-resolution pixel, clamped to 0 ..
   * m_numOfLayers - 1.
   */
  private double[]          m_layerValues;
  /**
   * Coarse grid of layer estimates, one per 15x15 window of the downsampled image, stored
   * row-major with m_layerPointsW columns.
   */
  private double[]          m_layerPoints;
  private int               m_layerPointsW;
  private int               m_layerPointsH;
  
  double                    m_pixelSize;
  /**
   * Per pixel (row, layer value, column) triples, built in the last pass of findOptimalLayer.
   */
  private Vec3[]            m_optimaLayerValues3D;

  public static void main(String[] args) {
    // The constructor gets 0 layers, but initTest resets the count to 9 and reallocates
    // m_inputImages before findOptimalLayer runs.
    PanoramicSmartPan panoramicSmartPan = new PanoramicSmartPan(0);
    panoramicSmartPan.initTest();
    panoramicSmartPan.findOptimalLayer();
  }

  /**
   * Only allocates the slot array; every slot must be filled by setLayerData before
   * findOptimalLayer, which reads each layer without a null check.
   */
  public PanoramicSmartPan(int numOfLayers) {
    m_numOfLayers = numOfLayers;
    m_inputImages = new short[m_numOfLayers][];
  }

  /**
   * Each call overwrites the shared width and height, so all layers are expected to have the same
   * size, the one given last.
   */
  public void setLayerData(short[] data, int layernum, int imgwidth, int imgheight) {
    m_imgwidth = imgwidth;
    m_imgheight = imgheight;
    m_inputImages[layernum] = data;
  }

  public void setPixelSize(double v) {
    m_pixelSize = v;
  }

  /**
   * Reads imageDumpConfig.txt from the working directory; each line holds a file name, width and
   * height separated by '@', and only the first 9 lines are used.
   */
  public void initTest() {
    m_imgwidth = 400;
    m_imgheight = 200;
    m_numOfLayers = 9;

    // Replaces any slots from the constructor; layers whose config line is missing stay null.
    m_inputImages = new short[m_numOfLayers][];

    String dirname = System.getProperty("user.dir");
    // A missing or unreadable config file yields an empty list, so the loop below loads nothing.
    ArrayList<String> filenames = ReadFromFile(dirname + "/imageDumpConfig.txt");
    for (int i = 0; i < m_numOfLayers && i < filenames.size(); i++) {
      // A line with fewer than two '@' separators throws ArrayIndexOutOfBoundsException at
      // items[1] or items[2].
      String[] items = filenames.get(i).split("@");
      String filename = items[0].trim();
      String strwidth = items[1].trim();
      String strheight = items[2].trim();

      // Width and height are reset per line, so the last line read sets the dimensions used later
      // for all layers.
      m_imgwidth = Integer.parseInt(strwidth);
      m_imgheight = Integer.parseInt(strheight);
      m_inputImages[i] = new short[m_imgwidth * m_imgheight];
      ReadFromFile(filename, m_inputImages[i]);
    }

  }

  /**
   * Grows with the layer index: layer 0 gives 0.85, layer 10 gives 0.85 + 10 / (110 * 0.37) ≈
   * 1.096; at layer 120 the divisor is zero and the double division yields an infinite or NaN
   * result.
   */
  public double generateFactorForLayer(double layer) {
    double k = 0.37;
    return 0.85 + layer / ((120 - layer) * k);
  }

  public double[] getLayerPoints() {
    return m_layerPoints;
  }

  public double[] getLayerValues() {
    return m_layerValues;
  }

  public Vec3[] getOptimalLayer3D() {
    return m_optimaLayerValues3D;
  }

  /**
   * Averages the 2x2 block at the top-left of each step-by-step cell, whatever the step; output
   * must hold ceil(width / step) * ceil(height / step) values.
   */
  public void downsample(int[] input, int[] output, int width, int height, int step) {
    int outWidth = (int) Math.ceil((double) width / step);
    int outHeight = (int) Math.ceil((double) height / step);

    double a, b, c, d;
    // Stopping before the last row and column keeps the y + 1 and x + 1 reads in range; with an
    // odd width or height the final output column or row is not written and keeps its prior
    // contents.
    for (int y = 0; y < height - 1; y += step)
      for (int x = 0; x < width - 1; x += step) {

        a = input[y * width + x];
        b = input[y * width + x + 1];
        c = input[(y * width) + width + x];
        d = input[(y * width) + width + x + 1];
        // Rounds half up: samples 10, 11, 12, 13 average 11.5 and store 12.
        output[y / step * outWidth + x / step] = (int) ((a + b + c + d) / 4.0 + 0.5);
      }
  }

  /**
   * Same 2x2 block average as the int overload, narrowed to short.
   */
  public void downsample(short[] input, short[] output, int width, int height, int step) {
    int outWidth = (int) Math.ceil((double) width / step);
    int outHeight = (int) Math.ceil((double) height / step);

    double a, b, c, d;
    for (int y = 0; y < height - 1; y += step)
      for (int x = 0; x < width - 1; x += step) {

        a = input[y * width + x];
        b = input[y * width + x + 1];
        c = input[(y * width) + width + x];
        d = input[(y * width) + width + x + 1];
        output[y / step * outWidth + x / step] = (short) ((a + b + c + d) / 4.0 + 0.5);
      }
  }

  /**
   * Element-wise input1 - input2 over the processed dimensions; output may be the same array as an
   * input because each index is read before it is written.
   */
  public void substract(int[] input1, int[] input2, int[] output, int width, int height) {
    int w, h;
    // The width and height parameters are not read; the size comes from the fields set in
    // findOptimalLayer.
    w = m_processedWidth;
    h = m_processedHeight;

    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        output[y * w + x] = input1[y * w + x] - input2[y * w + x];
      }
  }

  public void substract(short[] input1, short[] input2, short[] output, int width, int height) {
    int w, h;
    w = m_processedWidth;
    h = m_processedHeight;

    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        output[y * w + x] = (short) (input1[y * w + x] - input2[y * w + x]);
      }
  }

  /**
   * Linear map a * v + b applied in place, clamped to 0..4095.
   */
  public void scale(int[] input, double a, double b) {
    for (int i = 0; i < input.length; i++) {
      // For example 1000 with a = 2 and b = 100 gives 2100; anything above 4095 is cut to 4095 and
      // negatives to 0.
      input[i] = (int) (((double) (int) (input[i] + 0.5) * a) + b);
      if (input[i] > 4095)
        input[i] = 4095;
      if (input[i] < 0)
        input[i] = 0;
    }
  }

  /**
   * Passes each processed pixel through a 4096-entry table built by Lut.calcLut16; the input index
   * is clamped to 0..4095 so it stays inside the table.
   */
  public void scaleLut(int[] input, int[] output, int width, int height) {
    int w, h;
    w = m_processedWidth;
    h = m_processedHeight;

    short[] lutTable = new short[4096];
    int lutMax = 4095;
    int lutOffset = 0;
    int lutRange = 4095;
    boolean invert = true;
    // Table parameters are fixed here, so the mapping does not depend on the image content.
    Lut.calcLut16(lutTable, lutMax, invert, lutOffset, lutRange, 1 / 1.0);

    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        int in = input[y * w + x];
        if (in < 0)
          in = 0;
        if (in > 4095)
          in = 4095;
        // The mask reads the short table entry as unsigned, giving 0..65535 instead of a negative
        // value for entries at or above 0x8000.
        output[y * w + x] = (int)lutTable[in & 0xffff] & 0xffff;
      }
  }

  /**
   * Mean over a window that skips, rather than mirrors, out-of-image samples; v0 is the row length
   * and P1 the row, so index is row * v0 + column.
   */
  public double getMean2(int[] input, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double sum = 0;
    double ret1 = 0, ret2 = 0, ret3 = 0;
    int len = 0;
    // Half-width rounds up, so the window is P1 - k1 .. P1 + k1 - 1: Cx = 5 gives k1 = 3 and six
    // rows, an even-sized window not centred on P1.
    int k1 = (int) (Cx / 2.0 + 0.5), k2 = (int) (Cy / 2.0 + 0.5);
    for (int x = P1 - k1; x < P1 + k1; x++ ) {
      for (int y = P2 - k2; y < P2 + k2; y++) {

        if (x >= 0 && x < v1 && y >= 0 && y < v0) {
          sum += (double) input[x * v0 + y];
          len++;
        }
      }
    }
    return len > 0 ? (sum / len) : 0;
  }

  /**
   * Root of the summed squared deviation from mean over the in-image samples of the same window as
   * getMean2.
   */
  public double getStd2(int[] input, double mean, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double sum = 0;
    // Starting at 1 makes len - 1 equal the number of in-image samples, so the divisor is n, not n
    // - 1.
    int len = 1;
    int k1 = (int) (Cx / 2.0 + 0.5), k2 = (int) (Cy / 2.0 + 0.5);
    for (int x = P1 - k1; x < P1 + k1; x++ )
      for (int y = P2 - k2; y < P2 + k2; y++) {

        if (x >= 0 && x < v1 && y >= 0 && y < v0) {
          int index = x * v0 + y;
          sum += (input[index] - mean) * (input[index] - mean);
          len++;
        }
      }
    return len > 0 ? Math.sqrt(sum / (len - 1)) : 0;

  }

  /**
   * Largest positive deviation above mean within the getMean2 window.
   */
  public double getMaxDiff2(int[] input, double mean, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double sum = 0;
    int len = 1;
    // Double.MIN_VALUE is the smallest positive double, so when no sample exceeds mean the result
    // is that tiny positive value, never zero or negative.
    double maxDiff = Double.MIN_VALUE;
    int k1 = (int) (Cx / 2.0 + 0.5), k2 = (int) (Cy / 2.0 + 0.5);
    for (int x = P1 - k1; x < P1 + k1; x++ )
      for (int y = P2 - k2; y < P2 + k2; y++) {

        if (x >= 0 && x < v1 && y >= 0 && y < v0) {
          int index = x * v0 + y;
          double diff = input[index] - mean;
          if (maxDiff < diff)
            maxDiff = diff;
        }
      }
    return maxDiff;
  }

  /**
   * Mean over a (2 * floor(Cx / 2) + 1)-sided window centred on row P1, column P2, with
   * out-of-range indices mirrored back into the image; v0 is the row length, v1 the row count.
   */
  public static double getMean(short[] input, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double mean = 0;
    int len = 0;
    // Cx / 2 is already integer division, so Cx = 15 gives k1 = 7 and 15 rows; an even Cx such as
    // 4 still gives 5 rows.
    int k1 = (int) Math.floor(Cx / 2), k2 = (int) Math.floor(Cy / 2);
    for (int x = P1 - k1; x < P1 + k1 + 1; x++ )
      for (int y = P2 - k2; y < P2 + k2 + 1; y++) {
        // Negative indices reflect without repeating the edge: -1 maps to 1, -2 to 2, so k1 must
        // be smaller than the image dimension.
        int x1 = Math.abs(x);
        int y1 = Math.abs(y);
        // Indices past the end reflect with the edge repeated: with v1 = 100, 100 maps to 99 and
        // 101 to 98.
        if (x1 >= v1)
          x1 = Math.abs(v1 - (x - v1 + 1));
        if (y1 >= v0)
          y1 = Math.abs(v0 - (y - v0 + 1));

        mean += (double) input[x1 * v0 + y1];
        len++;
      }
    return len > 0 ? mean / (double) (len) : 0;
  }

  /**
   * Sample standard deviation over the same mirrored window as getMean, dividing by count - 1.
   */
  public double getStd(short[] input, double mean, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double stdDev = 0;
    int len = 0;
    int k1 = (int) Math.floor(Cx / 2), k2 = (int) Math.floor(Cy / 2);
    for (int x = P1 - k1; x < P1 + k1 + 1; x++ )
      for (int y = P2 - k2; y < P2 + k2 + 1; y++) {
        int x1 = Math.abs(x);
        int y1 = Math.abs(y);
        if (x1 >= v1)
          x1 = Math.abs(v1 - (x - v1 + 1));
        if (y1 >= v0)
          y1 = Math.abs(v0 - (y - v0 + 1));

        int index = x1 * v0 + y1;
        stdDev += (input[index] - mean) * (input[index] - mean);
        len++;
      }
    // A 15x15 window gives 225 samples and a divisor of 224.
    return len > 0 ? Math.sqrt(stdDev / (len - 1)) : 0;

  }

  /**
   * Largest deviation above mean in the mirrored window, floored at Double.MIN_VALUE as in
   * getMaxDiff2.
   */
  public double getMaxDiff(short[] input, double mean, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double maxDiff = Double.MIN_VALUE;
    int k1 = (int) Math.floor(Cx / 2), k2 = (int) Math.floor(Cy / 2);
    for (int x = P1 - k1; x < P1 + k1 + 1; x++ )
      for (int y = P2 - k2; y < P2 + k2 + 1; y++) {
        int x1 = Math.abs(x);
        int y1 = Math.abs(y);
        if (x1 >= v1)
          x1 = Math.abs(v1 - (x - v1 + 1));
        if (y1 >= v0)
          y1 = Math.abs(v0 - (y - v0 + 1));

        int index = x1 * v0 + y1;
        double diff = input[index] - mean;
        if (maxDiff < diff)
          maxDiff = diff;
      }
    return maxDiff;
  }

  /**
   * int-array version of the mirrored-window mean; same index rules as the short overload.
   */
  public double getMean(int[] input, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double mean = 0;
    int len = 0;
    int k1 = (int) Math.floor(Cx / 2), k2 = (int) Math.floor(Cy / 2);
    for (int x = P1 - k1; x < P1 + k1 + 1; x++ )
      for (int y = P2 - k2; y < P2 + k2 + 1; y++) {
        int x1 = Math.abs(x);
        int y1 = Math.abs(y);
        if (x1 >= v1)
          x1 = Math.abs(v1 - (x - v1 + 1));
        if (y1 >= v0)
          y1 = Math.abs(v0 - (y - v0 + 1));

        mean += (double) input[x1 * v0 + y1];
        len++;
      }
    return len > 0 ? mean / (double) (len) : 0;
  }

  /**
   * int-array version of the mirrored-window sample standard deviation.
   */
  public double getStd(int[] input, double mean, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double stdDev = 0;
    int len = 0;
    int k1 = (int) Math.floor(Cx / 2), k2 = (int) Math.floor(Cy / 2);
    for (int x = P1 - k1; x < P1 + k1 + 1; x++ )
      for (int y = P2 - k2; y < P2 + k2 + 1; y++) {
        int x1 = Math.abs(x);
        int y1 = Math.abs(y);
        if (x1 >= v1)
          x1 = Math.abs(v1 - (x - v1 + 1));
        if (y1 >= v0)
          y1 = Math.abs(v0 - (y - v0 + 1));

        int index = x1 * v0 + y1;
        stdDev += (input[index] - mean) * (input[index] - mean);
        len++;
      }
    return len > 0 ? Math.sqrt(stdDev / (len - 1)) : 0;

  }

  /**
   * int-array version of the mirrored-window maximum positive deviation; this is the overload
   * calOptimalLayer reaches only for int input, while its short images use the instance method.
   */
  public static double getMaxDiff(int[] input, double mean, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double maxDiff = Double.MIN_VALUE;
    int len = 0;
    int k1 = (int) Math.floor(Cx / 2), k2 = (int) Math.floor(Cy / 2);
    for (int x = P1 - k1; x < P1 + k1 + 1; x++ )
      for (int y = P2 - k2; y < P2 + k2 + 1; y++) {
        int x1 = Math.abs(x);
        int y1 = Math.abs(y);
        if (x1 >= v1)
          x1 = Math.abs(v1 - (x - v1 + 1));
        if (y1 >= v0)
          y1 = Math.abs(v0 - (y - v0 + 1));

        int index = x1 * v0 + y1;
        double diff = input[index] - mean;
        if (maxDiff < diff)
          maxDiff = diff;
      }
    return maxDiff;
  }

  /**
   * Static short-array form of the skip-out-of-range mean, with the same even-sized window as the
   * int getMean2.
   */
  public static double getMean2(short[] input, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double sum = 0;
    double ret1 = 0, ret2 = 0, ret3 = 0;
    int len = 0;
    int k1 = (int) (Cx / 2.0 + 0.5), k2 = (int) (Cy / 2.0 + 0.5);
    for (int x = P1 - k1; x < P1 + k1; x++ )
      for (int y = P2 - k2; y < P2 + k2; y++) {

        if (x >= 0 && x < v1 && y >= 0 && y < v0) {
          sum += (double) input[x * v0 + y];
          len++;
        }
      }
    return len > 0 ? sum / (double) (len) : 0;
  }

  /**
   * Static short-array form of getStd2, dividing by the number of in-image samples.
   */
  public static double getStd2(short[] input, double mean, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double sum = 0;
    int len = 1;
    int k1 = (int) (Cx / 2.0 + 0.5), k2 = (int) (Cy / 2.0 + 0.5);
    for (int x = P1 - k1; x < P1 + k1; x++ )
      for (int y = P2 - k2; y < P2 + k2; y++) {

        if (x >= 0 && x < v1 && y >= 0 && y < v0) {
          int index = x * v0 + y;
          sum += (input[index] - mean) * (input[index] - mean);
          len++;
        }
      }
    return len > 0 ? Math.sqrt(sum / (len - 1)) : 0;

  }

  /**
   * Sets to 4095 the row P1 and the column P2 inside the getMean2-sized window, drawing a cross;
   * there is no bounds check, so the whole window must lie inside the image.
   */
  public static void drawBorder(int[] input, int v0, int v1, int P1, int P2, int Cx, int Cy) {
    double MaxDiff = 0;
    MaxDiff = Double.MIN_VALUE;
    int len = 1;
    int k1 = (int) (Cx / 2.0 + 0.5), k2 = (int) (Cy / 2.0 + 0.5);
    for (int x = P1 - k1; x < P1 + k1; x++ )
      for (int y = P2 - k2; y < P2 + k2; y++) {

        // x runs over rows and y over columns, so vert marks the column P2 and horiz the row P1.
        boolean vert = (y == P2);
        boolean horiz = (x == P1);
        ;

        if (vert | horiz)
          input[x * v0 + y] = 4095;

      }

  }

  /**
   * Scores every p-th processed pixel in both directions, one grid point per window, visiting
   * layers in ascending order and pulling the estimate toward each layer that sets a new maximum.
   */
  public void calOptimalLayer(int p) {
    int px, py, pCur;
    // calculate layer points
    py = 0;
    for (int y = 0; y < m_processedHeight; y += p) {
      px = 0;
      for (int x = 0; x < m_processedWidth; x += p) {
        double std[] = { 0, 0, 0, 0 };
        double m;
        // point mean
        double pointMean;
        double pointStd;
        double pointMaxDiff;

        // Start value is the integer middle layer, 9 / 2 = 4.
        m_layerPoints[py*m_layerPointsW + px] = m_numOfLayers/2;
        for (int layer = 0; layer < m_numOfLayers; layer++) {
          m = 0;

          // Arguments are row y then column x, matching getMean's row-major index row *
          // m_processedWidth + column; p = 15 gives a 15x15 mirrored window.
          pointMean = getMean(m_workImages[layer], m_processedWidth, m_processedHeight, y, x, p, p);

          pointStd = getStd(m_workImages[layer], pointMean, m_processedWidth, m_processedHeight, y, x, p, p);

          pointMaxDiff = getMaxDiff(m_workImages[layer], pointMean, m_processedWidth, m_processedHeight, y, x, p, p);

          pCur = py*m_layerPointsW + px;
          // A new top spread moves the estimate two thirds of the way to this layer: start 4,
          // layer 0 gives (4 + 0) / 3 ≈ 1.33, a later layer 5 with a higher spread gives (1.33 +
          // 10) / 3 ≈ 3.78.
          if (pointStd > std[0]) {
            std[0] = pointStd;
            m_layerPoints[pCur] = (m_layerPoints[pCur] + 2 * layer) / 3.0;
          }

          // Independent of the spread test, so one layer that sets both maxima applies the blend
          // twice, ending at estimate / 9 + 8 * layer / 9.
          if (pointMaxDiff > std[1]) {
            std[1] = pointMaxDiff;
            m_layerPoints[pCur] = (m_layerPoints[pCur] + 2 * layer) / 3.0;
          }
        } // layers
        px++;
      } // end x
      py++;
    }

  }

  /**
   * Each value is rounded half up, scaled by bitwidth and shifted by bitoffset, then handed to
   * ImageTools.createGrayscaleImage2 and written as JPEG; e.g. 2.5 with bitwidth 16 and offset 0
   * becomes 48.
   */
  public static BufferedImage dumpImage(double[] imageData, int width, int height, int bitwidth, int bitoffset, String filename) {
    int[] ibuf = new int[imageData.length];
    for (int i = 0; i < imageData.length; i++) {
      // A write failure only prints a stack trace; the built image is still returned.
      ibuf[i] = ( (int) (imageData[i] + 0.5) ) * bitwidth + bitoffset;
    }

    BufferedImage bimg = ImageTools.createGrayscaleImage2(width, height, ibuf);
    try {
      ImageIO.write(bimg, "jpeg", new File(filename));
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bimg;
  }

  public static BufferedImage dumpImage(int[] imageData, int width, int height, int bitwidth, int bitoffset, String filename) {
    int[] ibuf = new int[imageData.length];
    for (int i = 0; i < imageData.length; i++) {
      ibuf[i] = ( (int) (imageData[i] + 0.5) ) * bitwidth + bitoffset;
    }

    BufferedImage bimg = ImageTools.createGrayscaleImage2(width, height, ibuf);
    try {
      ImageIO.write(bimg, "jpeg", new File(filename));
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bimg;
  }

  public static BufferedImage dumpImage(short[] imageData, int width, int height, int bitwidth, int bitoffset, String filename) {
    int[] ibuf = new int[imageData.length];
    for (int i = 0; i < imageData.length; i++) {
      ibuf[i] = ( (int) (imageData[i] + 0.5) ) * bitwidth + bitoffset;
    }

    BufferedImage bimg = ImageTools.createGrayscaleImage2(width, height, ibuf);
    try {
      ImageIO.write(bimg, "jpeg", new File(filename));
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bimg;
  }

  /**
   * Always returns 1; results are read afterwards through getImg, getLayerValues, getLayerPoints
   * and getOptimalLayer3D.
   */
  public int findOptimalLayer() {

    int sampleStep = 2;
    
    int roi = 15; 
    
    // For a 400x200 layer, step 2 gives a 200x100 processed image.
    m_processedWidth = (int) Math.ceil ((double)m_imgwidth/sampleStep);
    m_processedHeight = (int) Math.ceil ((double)m_imgheight/sampleStep);

    m_layerValues = new double[m_imgwidth * m_imgheight];
    m_outputImage = new short[m_imgwidth * m_imgheight];

    // One grid point per 15 processed pixels: 200x100 gives ceil(200 / 15) = 14 by ceil(100 / 15)
    // = 7, matching the number of points calOptimalLayer visits.
    m_layerPointsW = (int) Math.ceil((double)m_processedWidth/roi);
    m_layerPointsH = (int) Math.ceil((double)m_processedHeight/roi);

    m_layerPoints = new double[m_layerPointsH * m_layerPointsW];
    
    // Allocated per call, so repeated calls start from fresh buffers.
    m_workImages = new short[m_numOfLayers][m_processedWidth * m_processedHeight]; // downsampled 
    m_filteredImages = new short[m_numOfLayers][m_processedWidth * m_processedHeight];  // mean filtered
    
    m_optimaLayerValues3D = new Vec3[m_imgwidth * m_imgheight];

    System.out.format("findOptimalLayer() Image %dx%d, roi: %d, sampleStep: %d, sampleImage %dx%d\n\n", m_imgwidth, m_imgheight, roi, sampleStep, m_processedWidth, m_processedHeight);
    
    String dirname = System.getProperty("user.dir");
    
    long timestart, timestop;
    double elapsed;
    
    timestart = System.currentTimeMillis();
    System.out.println("m_imgwidth: "+m_imgwidth+" processedWidth: "+m_processedWidth+" processedHeight: "+m_processedHeight);
    
    // downsample
    for (int layer = 0; layer < m_numOfLayers; layer++) {
      // Each layer must already hold m_imgwidth * m_imgheight samples.
      downsample(m_inputImages[layer], m_workImages[layer], m_imgwidth, m_imgheight, sampleStep);
    }
    
    // filtering down sampled images with mean filter
    for (int layer = 0; layer < m_numOfLayers; layer++)
      m_filteredImages[layer] = meanfilter(m_workImages[layer], 5, m_processedWidth, m_processedHeight);
    
    // substract filtered images from the downsampled ones
    for (int layer = 0; layer < m_numOfLayers; layer++) {
      // Subtracting the 5x5 mean leaves local detail, which is what calOptimalLayer measures; the
      // result overwrites the downsampled image.
      substract(m_workImages[layer], m_filteredImages[layer], m_workImages[layer], m_processedWidth, m_processedHeight);
      
      String str = new String();
      str = String.format("%s/LayerImageSubtruct_%d.jpg", dirname, layer);
    }
    
    // The grid it fills is then averaged with a 3x3 mirrored mean filter into smooth before
    // interpolation.
    calOptimalLayer(roi);
    
    // smooth layers
    double smooth[] = meanfilter(m_layerPoints, 3, m_layerPointsW, m_layerPointsH);  // convolution
    
    // Grid spacing in full-resolution pixels: 2 * 15 = 30.
    int roiSampleStep = sampleStep * roi;
    
    // calculate optimal picture
    for (int y = 0; y < m_imgheight; y++)
      for (int x = 0; x < m_imgwidth; x++) {

        int i = y*m_imgwidth + x;
        
        double bicubicPoints[][] = new double [4][4];
        
        // ky + 1 is the grid row whose cell contains y, so the 4x4 patch covers one point before
        // and two after it; y = 45 gives ky = 0 and rows 0..3, y = 10 gives ky = -1, clamped to
        // row 0.
        int ky = (int) Math.floor ((double)y / roiSampleStep)-1; // optical layers point
        int kx = (int) Math.floor ((double)x / roiSampleStep)-1;
        for (int by=0; by<4; by++)
          for (int bx=0; bx<4; bx++) {
            int yy = ky + by;
            int xx = kx + bx;
            if (yy<0) yy = 0;
            if (yy>=m_layerPointsH) yy = m_layerPointsH-1;
            if (xx<0) xx = 0;
            if (xx>=m_layerPointsW) xx = m_layerPointsW-1;
            bicubicPoints[by][bx] = smooth[yy*m_layerPointsW + xx];
          }
        
        // Local offsets lie in [0, 1): y = 45 gives (45 - 30) / 30 = 0.5, halfway between grid
        // rows 1 and 2; the row offset goes first because bicubicInterpolate varies its first
        // argument along the patch rows.
        m_layerValues[i] = bicubicInterpolate(bicubicPoints,
            (double)(y-(ky+1)*roiSampleStep) / roiSampleStep, // local y
            (double)(x-(kx+1)*roiSampleStep) / roiSampleStep  // local x
            );
        // Bicubic interpolation can overshoot its samples, so the value is clamped to a valid
        // layer index before blending.
        if (m_layerValues[i] < 0) m_layerValues[i] = 0;
        if (m_layerValues[i] > m_numOfLayers-1) m_layerValues[i] = m_numOfLayers-1;
        
        // The clamp above keeps height0 within 0 .. m_numOfLayers - 1; the later checks only
        // matter for height1.
        int height0 =  (int) Math.floor(m_layerValues[i]);
        if (height0 < 0) height0 = 0;
        // With 9 layers a value of 8 gives height0 = 8 and height1 = 9, clamped to 8, and a weight
        // of 0.
        int height1 = height0 + 1;
        if (height0 > m_numOfLayers-1) height0 = m_numOfLayers-1;
        if (height1 > m_numOfLayers-1) height1 = m_numOfLayers-1;
        
        // Linear blend between adjacent layers: 3.25 gives 0.75 of layer 3 plus 0.25 of layer 4,
        // truncated to short.
        double k = m_layerValues[i] - height0; // weight 
        m_outputImage[y * m_imgwidth + x] = (short) ((1.0-k)*m_inputImages[height0][y * m_imgwidth + x] + k*m_inputImages[height1][y*m_imgwidth + x]);
        
        // Stored as (row, layer value, column).
        m_optimaLayerValues3D[i] = new Vec3(y, m_layerValues[i], x);
      }

    timestop = System.currentTimeMillis();
    elapsed = (double)(timestop-timestart) / 1000;
    System.out.format("PanoramicSmartPan::findOptimalLayer done in %f sec\n", elapsed);
    
    return 1;
  }

  /*
   * BicubicInterpolate
   * Interpolates a point (x, y) on a grid, using an array of 16 known points.
   */
  public static double bicubicInterpolate (double[][] array, double x, double y) {
    
    // u follows the first array index and v the second; the coefficients make the result equal
    // array[1][1] at u = v = 0 and array[2][1] at u = 1, v = 0, so the surface passes through the
    // four centre samples and is meant for offsets in [0, 1].
    double res;
    double u = x;
    double v = y;

    double c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14, c15;
    // The 16 coefficients expand a cubic convolution with weights of -0.5, 1.5 and so on in each
    // direction into polynomial form.
    c0 = array[1][1];
    c1 = -.5*array[1][0] + .5*array[1][2];
    c2 = array[1][0] - 2.5*array[1][1] + 2*array[1][2] - .5*array[1][3];
    c3 = -.5*array[1][0] + 1.5*array[1][1] - 1.5*array[1][2] + .5*array[1][3];
    c4 = -.5*array[0][1] + .5*array[2][1];
    c5 = .25*array[0][0] - .25*array[0][2] - .25*array[2][0] + .25*array[2][2];
    c6 = -.5*array[0][0] + 1.25*array[0][1] - array[0][2] + .25*array[0][3] +
             .5*array[2][0] - 1.25*array[2][1] + array[2][2] - .25*array[2][3];
    c7 = .25*array[0][0] - .75*array[0][1] + .75*array[0][2] - .25*array[0][3] -
             .25*array[2][0] + .75*array[2][1] - .75*array[2][2] + .25*array[2][3];
    c8 = array[0][1] - 2.5*array[1][1] + 2*array[2][1] - .5*array[3][1];
    c9 = -.5*array[0][0] + .5*array[0][2] + 1.25*array[1][0] - 1.25*array[1][2] -
             array[2][0] + array[2][2] + .25*array[3][0] - .25*array[3][2];
    c10 = array[0][0] - 2.5*array[0][1] + 2*array[0][2] - .5*array[0][3] -
             2.5*array[1][0] + 6.25*array[1][1] - 5*array[1][2] +
             1.25*array[1][3] + 2*array[2][0] - 5*array[2][1] + 4*array[2][2] -
             array[2][3] - .5*array[3][0] + 1.25*array[3][1] - array[3][2] +
             .25*array[3][3];
    c11 = -.5*array[0][0] + 1.5*array[0][1] - 1.5*array[0][2] + .5*array[0][3] +
              1.25*array[1][0] - 3.75*array[1][1] + 3.75*array[1][2] -
              1.25*array[1][3] - array[2][0] + 3*array[2][1] - 3*array[2][2] +
              array[2][3] + .25*array[3][0] - .75*array[3][1] + .75*array[3][2] -
              .25*array[3][3];
    c12 = -.5*array[0][1] + 1.5*array[1][1] - 1.5*array[2][1] + .5*array[3][1];
    c13 = .25*array[0][0] - .25*array[0][2] - .75*array[1][0] + .75*array[1][2] +
              .75*array[2][0] - .75*array[2][2] - .25*array[3][0] + .25*array[3][2];
    c14 = -.5*array[0][0] + 1.25*array[0][1] - array[0][2] + .25*array[0][3] + 
              1.5*array[1][0] - 3.75*array[1][1] + 3*array[1][2] - .75*array[1][3] -
              1.5*array[2][0] + 3.75*array[2][1] - 3*array[2][2] + .75*array[2][3] + 
              .5*array[3][0] - 1.25*array[3][1] + array[3][2] - .25*array[3][3];
    c15 = .25*array[0][0] - .75*array[0][1] + .75*array[0][2] - .25*array[0][3] -
              .75*array[1][0] + 2.25*array[1][1] - 2.25*array[1][2] + .75*array[1][3] +
              .75*array[2][0] - 2.25*array[2][1] + 2.25*array[2][2] - .75*array[2][3] -
              .25*array[3][0] + .75*array[3][1] - .75*array[3][2] + .25*array[3][3];
        
    // Sums c[4i + j] * u^i * v^j for i, j from 0 to 3.
    res = c0 + c1*v + c2*v*v + c3*v*v*v + 
              c4*u + c5*u*v + c6*u*v*v + c7*u*v*v*v +
              c8*u*u + c9*u*u*v + c10*u*u*v*v + c11*u*u*v*v*v +
                 c12*u*u*u + c13*u*u*u*v + c14*u*u*u*v*v + c15*u*u*u*v*v*v;
        
    return res;
     
   }
  
  
  public short[] getImg() {
    return m_outputImage;
  }

  public int getImgWidth() {
    return m_imgwidth;
  }

  public int getImgHeigth() {
    return m_imgheight;
  }

  /**
   * Sliding median of width k along each row, in place; neighbours come from the mirrored row
   * copy, so already written medians do not feed later ones.
   */
  public static void median1D(int[] input, int k, int w, int h) {
    int m = k;
    int[] neig = new int[m];
    int[] buffer = new int[w];

    for (int y = 0; y < h; y++) {

      // Row copy is required because input is overwritten while its neighbours are still being
      // read.
      System.arraycopy(input, y * w, buffer, 0, w); // buffer

      for (int x = 0; x < w; x++) {
        // pickup
        getNeighbours(buffer, neig, x, k);
        // insertion sort of the neighbourhood
        for (int i = 1; i < m; ++i) {
          int j = i;
          // Insert current element in order
          int temp = neig[i];

          while ( (j > 0) && (neig[j - 1] > temp)) {
            neig[j] = neig[j - 1];
            j--;
          }
          neig[j] = (short) temp;
        }
        // For an odd k, m >> 1 is the middle of the sorted window, e.g. index 2 for k = 5.
        input[y * w + x] = neig[m >> 1];

      }
    }

  }

  /**
   * Treats input as one flat signal, filtering indices w through h * start - w - 1 and mirroring
   * only at the ends of the whole array, not at row ends.
   */
  public static void median1D(float[] input, int k, int w, int h, int start) {
    // assume k odd number
    int m = k;
    double[] neig = new double[m];

    double[] nums = new double[input.length];
    for (int i = 0; i < input.length; i++)
      nums[i] = input[i];

    // Neighbours come from the double copy, so values written to input do not affect later
    // windows.
    for (int x = w; x < h * start - w; x++) {
      // pickup
      getNeighbours(nums, neig, x, k);
      // insertion sort of the neighbourhood
      for (int i = 1; i < m; ++i) {
        int j = i;
        // Insert current element in order
        double temp = neig[i];

        while ( (j > 0) && (neig[j - 1] > temp)) {
          neig[j] = neig[j - 1];
          j--;
        }
        neig[j] = temp;
      }
      // Middle element of the sorted window, narrowed back to float.
      input[x] = (float) neig[m >> 1];
    }

  }

  /**
   * Only positions in [w, rowLength - w) of each row are filtered.
   */
  public static void median1D(double[] input, int k, int w, int rowLength, int rowCount) {
    // assume k odd number
    int m = k;
    double[] neig = new double[m];

    double[] buffer = new double[rowLength];

    for (int y = 0; y < rowCount; y++) {
      // shift rows to enable 1 d filtering
      System.arraycopy(input, y * rowLength, buffer, 0, rowLength); // buffer

      // The buffer holds only the current row, so getNeighbours mirrors at row ends; the w margin
      // must be at least k / 2 for no mirroring to occur.
      for (int x = w; x < rowLength - w; x++) {
        // pickup
        getNeighbours(buffer, neig, x, k);
        // insertion sort of the neighbourhood
        for (int i = 1; i < m; ++i) {
          int j = i;
          // Insert current element in order
          double temp = neig[i];

          while ( (j > 0) && (neig[j - 1] > temp)) {
            neig[j] = neig[j - 1];
            j--;
          }
          neig[j] = temp;
        }
        input[y * rowLength + x] = neig[m >> 1];
      }
    }
  }

  /**
   * k x k box mean with mirrored borders via getNeighboursSquare, returned as a new w * h array;
   * source is left unchanged.
   */
  public static int[] meanfilter(int[] source, int k, int w, int h) {
    int[] neig = new int[k * k];
    double sum;
    int[] output = new int[w * h];

    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        getNeighboursSquare(source, neig, x, y, k, h, w);
        sum = 0;
        for (int i = 0; i < k * k; i++)
          sum += neig[i];

        // Rounds half up for non-negative sums; a 5x5 window totalling 263 gives 263 / 25 = 10.52,
        // stored as 11.
        output[y * w + x] = (int) (0.5 + sum / (k * k));
      }

    return output;
  }

  /**
   * short version of the box mean; the residues from substract can be negative, and the cast
   * truncates those toward zero after adding 0.5.
   */
  public static short[] meanfilter(short[] source, int k, int w, int h) {
    short[] neig = new short[k * k];
    double sum;
    short[] output = new short[w * h];

    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        getNeighboursSquare(source, neig, x, y, k, h, w);
        sum = 0;
        for (int i = 0; i < k * k; i++)
          sum += neig[i];

        output[y * w + x] = (short) (0.5 + sum / (k * k));
      }

    return output;
  }

  /**
   * double version of the box mean without rounding; used to smooth the layer grid with k = 3.
   */
  public static double[] meanfilter(double[] source, int k, int w, int h) {
    double[] neig = new double[k * k];
    double sum;
    double[] output = new double[w * h];

    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        getNeighboursSquare(source, neig, x, y, k, h, w);
        sum = 0;
        for (int i = 0; i < k * k; i++)
          sum += neig[i];

        output[y * w + x] = sum / (k * k);
      }

    return output;
  }

  /**
   * Clamps each sample in place to [minvalue, maxvalue].
   */
  public static void rangefilter(int minvalue, int maxvalue, int[] source, int w, int h) {
    int v;
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        v = y * w + x;
        if (source[v] < minvalue)
          source[v] = minvalue;
        if (source[v] > maxvalue)
          source[v] = maxvalue;
      }
  }

  /**
   * Sobel gradient magnitude sqrt(Gx^2 + Gy^2) over interior pixels; a left column of 0 and right
   * column of 100 gives Gx = 400, Gy = 0, magnitude 400.
   */
  public static double[] edgefilter(double[] source, double[] output, int w, int h) {
    // Edge filter, Sobel detector
    double Gx;
    double Gy;
    double[][] neighbour = new double[3][3];

    int[][] sobelI = { { -1, 0, 1 }, { -2, 0, 2 }, { -1, 0, 1 } };
    int[][] sobelJ = { { 1, 2, 1 }, { 0, 0, 0 }, { -1, -2, -1 } };

    double[] tmpSource = new double[source.length];
    // Working from a copy lets output be the same array as source without feeding new magnitudes
    // into later windows.
    System.arraycopy(source, 0, tmpSource, 0, tmpSource.length);

    for (int y = 1; y < h - 1; y++)
      for (int x = 1; x < w - 1; x++) {
        for (int i = 0; i < 3; i++)
          for (int j = 0; j < 3; j++)
            neighbour[i][j] = tmpSource[(y - 1 + i) * w + (x - 1 + j)];

        Gx = Gy = 0;
        for (int i = 0; i < 3; i++)
          for (int j = 0; j < 3; j++) {
            Gx += (neighbour[i][j] * sobelI[i][j]);
            Gy += (neighbour[i][j] * sobelJ[i][j]);
          }
        // The magnitude for centre (x, y) is stored at index (y - 1) * w + x, and pixels the loop
        // skips keep their prior output values.
        output[(y - 1) * w + x] = Math.sqrt(Gx * Gx + Gy * Gy);
      }
    return output;
  }

  /**
   * int Sobel magnitude rounded half up; same copy, indexing and skipped border pixels as the
   * double overload.
   */
  public static void edgefilter(int[] source, int[] output, int w, int h) {
    // Edge filter, Sobel detector
    double Gx;
    double Gy;
    double[][] neighbour = new double[3][3];

    int[][] sobelI = { { -1, 0, 1 }, { -2, 0, 2 }, { -1, 0, 1 } };
    int[][] sobelJ = { { 1, 2, 1 }, { 0, 0, 0 }, { -1, -2, -1 } };

    int[] tmpSource = new int[source.length];
    System.arraycopy(source, 0, tmpSource, 0, tmpSource.length);

    for (int y = 1; y < h - 1; y++)
      for (int x = 1; x < w - 1; x++) {
        for (int i = 0; i < 3; i++)
          for (int j = 0; j < 3; j++)
            neighbour[i][j] = tmpSource[(y - 1 + i) * w + (x - 1 + j)];

        Gx = Gy = 0;
        for (int i = 0; i < 3; i++)
          for (int j = 0; j < 3; j++) {
            Gx += (neighbour[i][j] * sobelI[i][j]);
            Gy += (neighbour[i][j] * sobelJ[i][j]);
          }
        output[(y - 1) * w + x] = (int) ( ( (Math.sqrt(Gx * Gx + Gy * Gy)) + 0.5));
      }

  }

  /**
   * Sliding mean of width k along each row, in place, mirrored at row ends and rounded half up.
   */
  public static void mean1DHor(short[] input, int k, int w, int h) {
    int m = k;
    short[] neig = new short[m];
    double sum;

    short[] buffer = new short[w];

    for (int y = 0; y < h; y++) {
      // Row copy keeps the sums based on original values while the row is overwritten.
      System.arraycopy(input, y * w, buffer, 0, w); // buffer

      for (int x = 0; x < w; x++) {
        // pickup
        getNeighbours(buffer, neig, x, k);
        sum = 0;
        for (int i = 0; i < m; i++)
          sum += neig[i];

        input[y * w + x] = (short) (0.5 + sum / m);
      }
    }

  }

  public static void mean1DHor(int[] input, int k, int w, int h) {
    int m = k;
    int[] neig = new int[m];
    double sum;

    int[] buffer = new int[w];

    for (int y = 0; y < h; y++) {
      System.arraycopy(input, y * w, buffer, 0, w); // buffer

      for (int x = 0; x < w; x++) {
        // pickup
        getNeighbours(buffer, neig, x, k);
        sum = 0;
        for (int i = 0; i < m; i++)
          sum += neig[i];

        input[y * w + x] = (int) (0.5 + sum / m);
      }
    }

  }

  /**
   * float row mean using the same mirrored window as the other overloads.
   */
  public static void mean1DHor(float[] input, int k, int w, int h) {
    int m = k;
    double[] neig = new double[m];
    double sum;

    double[] buffer = new double[w];

    for (int y = 0; y < h; y++) {
      for (int i = 0; i < w; i++)
        buffer[i] = input[y * w + i]; // row copy

      for (int x = 0; x < w; x++) {
        // pickup
        getNeighbours(buffer, neig, x, k);
        sum = 0;
        for (int i = 0; i < m; i++)
          sum += neig[i];

        // The mean is rounded through an int cast before being stored, so float input ends up
        // holding whole numbers.
        input[y * w + x] = (int) (0.5 + sum / m);
      }
    }
  }

  /**
   * Sliding mean of width k down each column, in place, mirrored at the column ends.
   */
  public static void mean1DVert(float[] input, int k, int w, int h) {
    int m = k;
    double[] neig = new double[m];
    double sum;

    double[] buffer = new double[h];

    for (int x = 0; x < w; x++) {

      for (int i = 0; i < h; i++)
        buffer[i] = input[i * w + x]; // vertical

      for (int y = 0; y < h; y++) {
        // pickup
        getNeighbours(buffer, neig, y, k);
        sum = 0;
        for (int i = 0; i < m; i++)
          sum += neig[i];

        // Unlike the float row version, the result is not rounded.
        input[y * w + x] = (float) sum / m;
      }
    }

  }

  /**
   * int column mean; each column is copied first so later windows read original values, then
   * rounded half up.
   */
  public static void mean1DVert(int[] input, int k, int w, int h) {
    int m = k;
    int[] neig = new int[m];
    double sum;

    int[] buffer = new int[h];

    for (int x = 0; x < w; x++) {

      for (int i = 0; i < h; i++)
        buffer[i] = input[i * w + x]; // vertical

      for (int y = 0; y < h; y++) {
        // pickup
        getNeighbours(buffer, neig, y, k);
        sum = 0;
        for (int i = 0; i < m; i++)
          sum += neig[i];

        input[y * w + x] = (int) (0.5 + sum / m);
      }
    }

  }

  /**
   * Row-wise sliding mean of width k that writes only x in [start, w - start), leaving start
   * samples at each end unchanged.
   */
  public static void mean1D(double[] input, int k, int start, int w, int h) {
    int m = k;
    double[] neig = new double[m];
    double sum;

    double[] buffer = new double[w];

    for (int y = 0; y < h; y++) {

      System.arraycopy(input, y * w, buffer, 0, w); // buffer

      // With start = 0 every sample is written, and getNeighbours mirrors at the row ends.
      for (int x = start; x < w - start; x++) {
        // pickup
        getNeighbours(buffer, neig, x, k);
        sum = 0;
        for (int i = 0; i < m; i++)
          sum += neig[i];

        input[y * w + x] = sum / m;
      }
    }
  }

  /**
   * Gathers the k x k window centred on column p1, row p2 into output in row-major order,
   * reflecting indices as in getMean; k must be odd, since an even k spans k + 1 samples per side,
   * more than a k * k output holds.
   */
  public static void getNeighboursSquare(short[] input, short[] output, int p1, int p2, int k, int h, int w) {
    int n = 0;
    int k1 = (int) Math.floor(k / 2);
    for (int y = p2 - k1; y < p2 + k1 + 1; y++)
      for (int x = p1 - k1; x < p1 + k1 + 1; x++) {
        int y1 = Math.abs(y);
        int x1 = Math.abs(x);
        // The test uses the raw y, so a negative y keeps its absolute value and only y >= h is
        // folded back, with the edge row repeated.
        if (y >= h)
          y1 = Math.abs(h - (y - h + 1));
        if (x >= w)
          x1 = Math.abs(w - (x - w + 1));

        output[n] = input[y1 * w + x1];
        n++;
      }
  }

  /**
   * int version of the mirrored square gather; same order and odd-k requirement.
   */
  public static void getNeighboursSquare(int[] input, int[] output, int p1, int p2, int k, int h, int w) {
    int n = 0;
    int k1 = (int) Math.floor(k / 2);
    for (int y = p2 - k1; y < p2 + k1 + 1; y++)
      for (int x = p1 - k1; x < p1 + k1 + 1; x++) {
        int y1 = Math.abs(y);
        int x1 = Math.abs(x);
        if (y >= h)
          y1 = Math.abs(h - (y - h + 1));
        if (x >= w)
          x1 = Math.abs(w - (x - w + 1));

        output[n] = input[y1 * w + x1];
        n++;
      }
  }

  /**
   * double version of the mirrored square gather, used by the double meanfilter.
   */
  public static void getNeighboursSquare(double[] input, double[] output, int p1, int p2, int k, int h, int w) {
    int n = 0;
    int k1 = (int) Math.floor(k / 2);
    for (int y = p2 - k1; y < p2 + k1 + 1; y++)
      for (int x = p1 - k1; x < p1 + k1 + 1; x++) {
        int y1 = Math.abs(y);
        int x1 = Math.abs(x);
        if (y >= h)
          y1 = Math.abs(h - (y - h + 1));
        if (x >= w)
          x1 = Math.abs(w - (x - w + 1));

        output[n] = input[y1 * w + x1];
        n++;
      }
  }

  /**
   * Fills k entries from the half-open range [p - k1, p - k1 + k), so k = 5 gives 5 values.
   * Indices are mirrored at both ends.
   */
  public static void getNeighbours(short[] input, short[] output, int p, int k) {
    int n = 0;
    int k1 = (int) Math.floor(k / 2);
    for (int i = p - k1; i < p - k1 + k; i++) {
      int p1 = Math.abs(i);
      // Reflection past the end repeats the last element: for length 10, i = 10 reads 9 and i = 11
      // reads 8; a negative i uses its absolute value, so k / 2 must be less than the length.
      if (i >= input.length)
        p1 = input.length - (i - input.length + 1);
      output[n] = input[p1];
      n++;
    }
  }

  /**
   * int version of the mirrored 1-D gather.
   */
  public static void getNeighbours(int[] input, int[] output, int p, int k) {
    int n = 0;
    int k1 = (int) Math.floor(k / 2);
    for (int i = p - k1; i < p - k1 + k; i++) {
      int p1 = Math.abs(i);
      if (i >= input.length)
        p1 = input.length - (i - input.length + 1);
      output[n] = input[p1];
      n++;
    }
  }

  /**
   * double version of the mirrored 1-D gather; the buffer length sets where mirroring happens.
   */
  public static void getNeighbours(double[] input, double[] output, int p, int k) {
    int n = 0;
    int k1 = (int) Math.floor(k / 2);
    for (int i = p - k1; i < p - k1 + k; i++) {
      int p1 = Math.abs(i);
      if (i >= input.length)
        p1 = input.length - (i - input.length + 1);
      output[n] = input[p1];
      n++;
    }
  }

  /**
   * Prints elements 0 and 2 of every triple, one console line per inner list; each array must have
   * at least three entries.
   */
  public static void dumpPoints(ArrayList<ArrayList<Vec3[]>> list) {
    for (int i = 0; i < list.size(); i++) {
      ArrayList<Vec3[]> list2 = list.get(i);
      for (Vec3[] vec3s : list2) {
        System.out.format("C (%s)H (%s),  ", vec3s[0].toStringShort(), vec3s[2].toStringShort());
      }
      System.out.println();
    }
  }

  public static void dumpPoints2(ArrayList<Vec3[]> list) {
    for (Vec3[] vec3s : list) {
      System.out.format("C (%s)H (%s),  ", vec3s[0].toStringShort(), vec3s[2].toStringShort());
    }
    System.out.println();
  }

  /**
   * For each non-empty inner list prints its first, middle and last triples with all three
   * elements; an empty list is skipped.
   */
  public static void dumpPointsShort(ArrayList<ArrayList<Vec3[]>> list) {
    for (int i = 0; i < list.size(); i++) {
      ArrayList<Vec3[]> list2 = list.get(i);
      if (list2.isEmpty())
        continue;
      Vec3[] vec3s;
      int idx = 0;
      vec3s = list2.get(idx);
      System.out.format("F: C (%s), W (%s), H (%s),  ", vec3s[0].toStringShort(), vec3s[1].toStringShort(),
          vec3s[2].toStringShort());
      // Middle is size / 2, so a 5-entry list prints entry 2 and a 2-entry list entry 1.
      vec3s = list2.get(list2.size() / 2);
      System.out.format("M: C (%s),W (%s), H (%s),  ", vec3s[0].toStringShort(), vec3s[1].toStringShort(),
          vec3s[2].toStringShort());
      vec3s = list2.get(list2.size() - 1);
      System.out.format("L: C (%s), W (%s), H (%s),  ", vec3s[0].toStringShort(), vec3s[1].toStringShort(),
          vec3s[2].toStringShort());
      System.out.println();
    }
  }

  /**
   * Single-list form of dumpPointsShort; returns at once on an empty list.
   */
  public static void dumpPoints2Short(ArrayList<Vec3[]> list) {
    if (list.isEmpty())
      return;
    Vec3[] vec3s;
    vec3s = list.get(0);
    System.out.format("F: C (%s) W (%s),  H (%s),  ", vec3s[0].toStringShort(), vec3s[1].toStringShort(),
        vec3s[2].toStringShort());
    vec3s = list.get(list.size() / 2);
    System.out.format("M: C (%s) W (%s), H (%s),  ", vec3s[0].toStringShort(), vec3s[1].toStringShort(),
        vec3s[2].toStringShort());
    vec3s = list.get(list.size() - 1);
    System.out.format("L: C (%s) W (%s), H (%s),  ", vec3s[0].toStringShort(), vec3s[1].toStringShort(),
        vec3s[2].toStringShort());
    System.out.println();
  }

  /**
   * Writes one byte per int; a failure while opening or writing is printed and the stream is still
   * closed if it was opened.
   */
  public static void writeToFile(String filename, int[] data) {
    FileOutputStream output = null;
    try {
      System.out.println("writeToFile: " + filename + " buf.length: " + data.length);
      output = new FileOutputStream(filename);
      for (int i = 0; i < data.length; i++) {
        // FileOutputStream.write(int) keeps only the low 8 bits, so 300 is stored as 44.
        output.write(data[i]);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    try {
      if (output != null) {
        output.flush();
        output.close();
      }
    } catch (IOException e) {

    }
  }

  /**
   * Writes the byte array as is; close errors are ignored.
   */
  public static void writeToFile(String filename, byte[] data) {
    FileOutputStream output = null;
    try {
      System.out.println("writeToFile: " + filename + " buf.length: " + data.length);
      output = new FileOutputStream(filename);
      output.write(data);
    } catch (IOException e) {
      e.printStackTrace();
    }

    try {
      if (output != null) {
        output.flush();
        output.close();
      }
    } catch (IOException e) {

    }
  }

  /**
   * Writes each short widened to a 4-byte int after the object stream header, the layout
   * ReadFromFile(String, short[]) reads back.
   */
  public static void writeToFile(String filename, short[] data) {
    ObjectOutputStream output = null;
    try {
      System.out.println("writeToFile: " + filename + " length: " + data.length);
      output = new ObjectOutputStream(new FileOutputStream(filename));
      for (int i = 0; i < data.length; i++) {
        // Widening keeps the sign, so -1 is written as four 0xFF bytes.
        output.writeInt(data[i]);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    try {
      if (output != null) {
        output.flush();
        output.close();
      }
    } catch (IOException e) {
    }
  }

  /**
   * Fills exactly buffer.length ints from an object stream made by writeToFile(String, short[]) or
   * the same layout; any exception, including running out of data, is printed and leaves the
   * remaining entries unchanged.
   */
  public static void ReadFromFile(String filename, int[] buffer) {
    ObjectInputStream input = null;
    try {
      input = new ObjectInputStream(new FileInputStream(filename));

      for (int i = 0; i < buffer.length; i++) {
        // The buffer length, not the file, decides how many values are read.
        buffer[i] = input.readInt();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (input != null) {
          input.close();
        }
      } catch (IOException e) {

      }
    }
  }

  /**
   * Same reader narrowing each int to short; initTest sizes the buffer as width * height from the
   * config line.
   */
  public static void ReadFromFile(String filename, short[] buffer) {
    ObjectInputStream input = null;
    try {
      input = new ObjectInputStream(new FileInputStream(filename));

      for (int i = 0; i < buffer.length; i++) {
        buffer[i] = (short) input.readInt();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (input != null) {
          input.close();
        }
      } catch (IOException e) {

      }
    }
  }

  /**
   * Writes records back to back with no line separator added, so they come back as separate lines
   * from ReadFromFile only if they already end in one.
   */
  public static void WriteToFile(String filename, ArrayList<String> data) {
    try {
      BufferedWriter output = new BufferedWriter(new FileWriter(filename));
      // A failure part way is printed and the writer is left unclosed on that path.
      for (String record : data)
        output.write(record);
      output.flush();
      output.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns the file's lines without terminators; on an IO error the lines read so far are
   * returned, an empty list if the file could not be opened.
   */
  public static ArrayList<String> ReadFromFile(String filename) {
    ArrayList<String> data = new ArrayList<String>();
    try {
      BufferedReader reader = new BufferedReader(new FileReader(filename));

      String record = new String();
      while ( (record = reader.readLine()) != null)
        data.add(record);

      reader.close();

    } catch (IOException ex) {
      ex.printStackTrace();
    }
    // Never returns null, so callers can take size() directly.
    return data;
  }

  /**
   * Reads the whole file one character at a time; unlike ReadFromFile, IO errors reach the caller.
   */
  public static StringBuffer readFromFile(String filePath) throws IOException {
    BufferedReader fileReader = new BufferedReader(new FileReader(filePath));

    StringBuffer stringBuffer = new StringBuffer();
    int numCharsRead;
    int n = 0;
    while ( (numCharsRead = fileReader.read()) != -1) {
      stringBuffer.append( (char) numCharsRead);
      n++;
    }
    fileReader.close();
    return stringBuffer;
  }

  /**
   * Serializes the whole array as one object to object.out in the working directory; IO errors are
   * rethrown unchecked after the stream is closed.
   */
  private static void storeOO(int[] ints) {
    ObjectOutputStream oos = null;
    try {
      oos = new ObjectOutputStream(new FileOutputStream("object.out"));
      oos.writeObject(ints);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      safeClose(oos);
    }
  }

  private static void safeClose(OutputStream oos) {
    try {
      if (oos != null) {
        oos.close();
      }
    } catch (IOException ignored) {
    }
  }

  /**
   * Writes to data.out in the working directory; close happens in finally through safeClose.
   */
  private static void storeDO(int[] ints) {
    DataOutputStream dos = null;
    try {
      dos = new DataOutputStream(new FileOutputStream("data.out"));
      for (int i : ints) {
        // DataOutputStream.write(int) stores only the low byte of each value.
        dos.write(i);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      safeClose(dos);
    }
  }

  /**
   * Writes 4 bytes per int into a mapped region of fc.out, in ByteBuffer's default big-endian
   * order.
   */
  private static void storeFC(int[] ints) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream("fc.out");
      FileChannel fc = fos.getChannel();
      // The mapped size is 4 * ints.length, exactly one slot per value written below.
      ByteBuffer mem = fc.map(FileChannel.MapMode.READ_WRITE, 0, 4 * ints.length);
      for (int i : ints) {
        mem.putInt(i);
      }
      fc.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      safeClose(fos);
    }
  }

}
