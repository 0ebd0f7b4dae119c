/*
 * Finds a green laser line in RGB images and traces it column by column. segmentImage and
 * thresholdImage keep pixels that are bright enough and whose brightness-normalised colour is
 * close to pure green; medianFilterImage then removes isolated pixels using the green channel.
 * findLaserCenter calls findMassCenter on each column to get a weighted row centroid,
 * median-filters the results with filterLine and combines column, centroid and found flag in a
 * MAT, while markLaserCenter draws such a profile onto an image. findLaserCenter also overwrites
 * the static minV, maxV, minH and maxH, which all callers share. Images read through DataBufferInt
 * must be integer-packed, such as TYPE_INT_RGB.
 */
package obrevex;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import tallelio.MAT;

public class LaserDetector {

  /**
   * After findLaserCenter, minV and maxV hold the first and last columns with a detection and minH
   * and maxH the smallest and largest centroid rows; if nothing was found they keep their
   * ±Double.MAX_VALUE start values.
   */
  static double minV, maxV, minH, maxH;

  /**
   * Median filter over the green channel of a (2·radius+1)² window. Pixels closer than radius to
   * the border, and any pixel whose window median is 0, stay black; every other pixel gets only
   * the source pixel's green bits.
   */
  public static BufferedImage medianFilterImage(BufferedImage source, int radius) {
    int size = (2 * radius + 1) * (2 * radius + 1);
    int[] window = new int[size];
    int width = source.getWidth();
    int height = source.getHeight();
    BufferedImage median = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    int[] sourceArr = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
    int[] medianArr = ((DataBufferInt) median.getRaster().getDataBuffer()).getData();
    // Index of the middle of the sorted window: for radius 1 the window has 9 values and the index
    // is 3·1 + 1 = 4.
    int medianShift = (2 * radius + 1) * radius + radius;
    for (int x = radius; x < width - radius; x++) {
      for (int y = radius; y < height - radius; y++) {
        int windowIndex = 0;
        for (int i = -radius; i <= radius; i++)
          for (int j = -radius; j <= radius; j++)
            window[windowIndex++] = ((sourceArr[x + i + (y + j) * (width)] >> 8) & 0xFF); // get green

        int j = 0;
        // Sorts the window in place by swapping out-of-order neighbours and stepping back after
        // each swap, until the whole window is ascending.
        do {
          if (window[j] > window[j + 1]) {
            int temp = window[j];
            window[j] = window[j + 1];
            window[j + 1] = temp;
            if (j > 0)
              --j;
          } else
            ++j;
        } while (j + 1 < size);
        
        int index = x + y * width;
        int v = window[medianShift]; //median
        if (window[medianShift] == 0) // check neighborhood if they are colored
          continue;
        else
          medianArr[index] = sourceArr[index] & 0xFF00; // green
      }
    }
    return median;
  }
  

  /**
   * Walks one column from startRow up to min(height, endRow) and splits it into runs of nonzero
   * green values. For each run closed by a zero pixel, count is the summed green weight and gap
   * the run length in pixels; among runs of at most maxGap pixels, the heaviest wins and its
   * weighted mean row is returned, or -1 if no run qualifies. Example: green 100, 200, 100 on rows
   * 10 to 12, then 0 on row 13, gives 4400 / 400 = 11.0. The winning run is painted gray in img.
   */
  static double findMassCenter(int column, BufferedImage img, int startRow, int endRow, int maxGap) {
    int[] imgArr = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
    int height = img.getHeight();
    int width = img.getWidth();

    double v, vMax = -1;
    int i, count, sum, cMax = 0, gMax, iMax = 0, gap;
    v = count = sum = gap = 0;
    gMax = gap = 0;
    for (int row = startRow; row < Math.min(height, endRow); row++) {
      int index = column + row * width;
      int w = (imgArr[index] >> 8) & 0xff;
      if (w == 0) {
        if (sum > 0) {
          if (gap <= maxGap && count > cMax) { // best so far
            cMax = count;
            gMax = gap;
            vMax = (double) sum / (double) count;
            iMax = row - 1;
          }
          sum = count = gap = 0;
        } 
        continue;
      }
      sum += row * w;
      count += w;
      ++gap;
    }
    // mark the selected run
    for (i = 0; i < gMax; i++)
      imgArr[column + (iMax - i) * width] = 0x404040;

    v = vMax;
    return v;    
  }

  /**
   * Draws near-white at each profile point whose row-3 value is not negative, taking the column
   * from row 1 and the image row from row 2 (1-based MAT indices), both rounded to the nearest
   * pixel; every point must lie inside the image.
   */
  public static void markLaserCenter(MAT profile, BufferedImage img) {
    int[] imgArr = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
    int width = img.getWidth();
    int height = img.getHeight();
    int numPoints = MAT.columns(profile);
    for (int i = 0; i < numPoints; i++) {
      int u = (int) (profile.gets(1, i + 1) + 0.5);
      int v = (int) (profile.gets(2, i + 1) + 0.5);
      double s = profile.gets(3, i + 1);
      if (s < 0)
        continue;

      int index = u + v * width;
      int pix = imgArr[index];
      // A pixel with any channel already at 255 is left as it is.
      if ((pix & 0x00FF0000) != 0x00FF0000 && (pix & 0x0000FF00) != 0x0000FF00 && (pix & 0x000000FF) != 0x000000FF) {
        imgArr[index] = 0xfefefe;
      }
    }
  }

  private static int clamp2byte(double v) {
    if (v < 0)
      return 0;
    if (v > 255)
      return 255;
    return (int) v;
  }

  /**
   * Classifies pixels by brightness and colour: each pixel's channels are scaled so the largest
   * becomes 255, and dist is the distance from (0, 255, 0). A pixel that is only bright gets
   * 0x400000, only near-green gets 0x40, and both gets 0x400040; if it is also not too blue or
   * red, its brightness goes into the green channel instead. Example: (40, 200, 60) scales to (51,
   * 255, 76), so dist = √8377, about 91.
   */
  public static BufferedImage segmentImage(BufferedImage source, int distThresh, int minPixel) {
    int width = source.getWidth();
    int height = source.getHeight();
    BufferedImage segmentated = null;
    BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    int[] inArr;
    int[] outArr;
    // Other image types are first drawn into a TYPE_INT_RGB copy so that the array holds packed
    // RGB ints.
    if (source.getType() != BufferedImage.TYPE_INT_RGB) {
      BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics g = bi.getGraphics();
      g.drawImage(source, 0, 0, null);
      inArr = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
    } else {
      inArr = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
    }
    outArr = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
    int max;
    int r, g, b;
    int sr, sg, sb;
    int mr, mg, mb;
    int i;
    i = 0;
    int rgb;
    int dist;
    for (int index = 0; index < width * height; index++) {
      rgb = inArr[i++];
      r = (rgb >> 16) & 0xFF;
      g = (rgb >> 8) & 0xFF;
      b = (rgb >> 0) & 0xFF;

      max = Math.max(r, Math.max(g, b));
      // Keeps black pixels from dividing by zero; they scale to (0, 0, 0), which is at distance
      // 255 from green.
      if (max < 1)
        max = 1;
      sr = ((r * 255) / max);
      sg = ((g * 255) / max);
      sb = ((b * 255) / max);

      if (sr > 255)
        System.out.println("sr " + sr);
      if (sg > 255)
        System.out.println("sg " + sg);
      if (sb > 255)
        System.out.println("sb " + sb);

      mr = 0;
      mg = 255;
      mb = 0;

      dist = (int) Math.sqrt((sr - mr) * (sr - mr) + (sg - mg) * (sg - mg) + (sb - mb) * (sb - mb));

      int v = 0;
      if (max > minPixel)
        v += 0x400000;
      if (dist < distThresh)
        v += 0x40;
      if (max > minPixel && dist < distThresh && (sg > sb * 0.8d) && (sg > sr * 0.9d)) // not too purple
        v = max << 8;
      
      outArr[index] = v;
    }
    return dst;
  }

  /**
   * Byte-array version of segmentImage for 3-byte pixels in blue, green, red order: bright pixels
   * get 63 in the green byte, near-green pixels get 63 in the blue byte, and pixels that are both
   * get their brightness in the red byte, with no purple check. Both arrays need width × height ×
   * 3 bytes.
   */
  static void thresholdImage(int distThresh, int minPixel, byte[] source, byte[] segmented, int width, int height) {
    int max;
    int r, g, b;
    int sr, sg, sb, mr, mg, mb;
    int dist;
    int rgb;
    int wh = width * height;
    for (int index = 0; index < wh; index++) {
      rgb = index * 3;
      r = (source[rgb + 2] & 0xFF);
      g = (source[rgb + 1] & 0xFF);
      b = (source[rgb] & 0xFF);

      max = Math.max(r, Math.max(g, b));
      if (max < 1)
        max = 1;
      sr = ((r * 255) / max);
      sg = ((g * 255) / max);
      sb = ((b * 255) / max);

      if (sr > 255)
        System.out.println("sr " + sr);
      if (sg > 255)
        System.out.println("sg " + sg);
      if (sb > 255)
        System.out.println("sb " + sb);

      mr = 0;
      mg = 255;
      mb = 0;

      dist = (int) Math.sqrt((sr - mr) * (sr - mr) + (sg - mg) * (sg - mg) + (sb - mb) * (sb - mb));

      segmented[rgb + 2] = 0;
      segmented[rgb + 1] = 0;
      segmented[rgb + 0] = 0;
      if (max > minPixel)
        segmented[rgb + 1] = 63;
      if (dist < distThresh)
        segmented[rgb + 0] = 63;
      if (max > minPixel && dist < distThresh) {

        segmented[rgb + 2] = (byte) max;
      }
    }
  }

  /**
   * Fills runs of negative values in place by linear interpolation between the last value before
   * the run and the first value after it; leading and trailing negatives stay. Example: {2, -1,
   * -1, 8} becomes {2, 4, 6, 8}.
   */
  public static void fillGaps(double[] a) {
    int i, N = a.length;
    // MAX_VALUE means no valid value seen yet, -1 means inside valid data, and an index ≥ 0 marks
    // where the current gap began; for MAX_VALUE the fill loop runs zero times.
    int from = Integer.MAX_VALUE;
    for (i = 0; i < N; i++) {
      if (a[i] < 0) {
        if (from < 0)
          from = i;
        continue;
      }
      if (from > 0) {
        for (int ii = from; ii <= i; ii++)
          a[ii] = a[from - 1]
              + ((a[i] - a[from - 1]) * ((double) (ii + 1 - from)) / ((double) (i - from + 1)));
        from = -1;
      }
    }
  }
      
  /**
   * Replaces each value with the mean of itself and two neighbours on each side, read from an
   * unmodified copy; the first two and last two values stay.
   */
  public static void smoothLine(double[] a) {

    final int prew = 2, winSize = 2 * prew + 1, postw = prew;
    int N = a.length;
    double[] c = new double[N];
    System.arraycopy(a, 0, c, 0, N);

    double sum;
    // windows containing a negative value are left unchanged
    outer:
    for (int i = prew; i < N - postw; i++) {
      sum = 0;
      for (int x = -prew; x <= prew; x++) {
        double v = c[i+x];
        if (v < 0)
          continue outer;
        sum += v;
      }
      a[i] = sum/winSize;
    }      
  }
      
  /**
   * Median filter of width 7, read from an unmodified copy; the first and last three values stay,
   * and arrays shorter than 7 are unchanged. Index numHalf − 1 = 3 is the middle of the sorted
   * window.
   */
  public static void filterLine(double[] a) {
    final int winSize = 7, prew = (winSize - 1) / 2, postw = (winSize - 1) / 2, numHalf = prew + 1;
    int N = a.length;
    double[] b = new double[winSize];
    double[] c = new double[N];
    System.arraycopy(a, 0, c, 0, N);

    for (int i = prew; i < N - postw; i++) {
      int wi = 0;
      for (int x = -prew; x <= prew; x++) {
        b[wi++] = c[i + x];
      }
      int j = 0;
      do {
        if (b[j] > b[j + 1]) {
          double tmp = b[j];
          b[j] = b[j + 1];
          b[j + 1] = tmp;
          if (j > 0)
            --j;
        } else
          ++j;
      } while (j + 1 < winSize);
      a[i] = b[numHalf - 1];
    }
  }

  public static MAT findLaserCenter(BufferedImage img, int startRow, int endRow, int maxGap) {

    int width = img.getWidth();
    int height = img.getHeight();
    double[] v = new double[width];
    double[] s = new double[width];
    double[] t = new double[width];
    minV = Double.MAX_VALUE;
    maxV = -Double.MAX_VALUE;
    minH = Double.MAX_VALUE;
    maxH = -Double.MAX_VALUE;
    for (int column = 0; column < width; column++) {
      double _v = findMassCenter(column, img, startRow, endRow, maxGap);
      s[column] = column;
      v[column] = _v;
      // t comes from the unfiltered centroid, so it can disagree with v after filterLine, which
      // treats the -1 of a missed column like any other value.
      t[column] = (_v > 0 ? 1 : 0);
      if (_v > 0) {
        minV = Math.min(minV, column);
        maxV = Math.max(maxV, column);
        minH = Math.min(minH, _v);
        maxH = Math.max(maxH, _v);
      }
    }
    filterLine(v);

    return MAT.MAT(MAT.MAT(new Object[] { s }), MAT.$, MAT.MAT(new Object[] { v }), MAT.$, MAT.MAT(new Object[] { t }));
  }

  public static BufferedImage segmentate(BufferedImage curImg) {
    return null;

  }
};
