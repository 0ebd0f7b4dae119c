package obrevex;

import drabero.CalibrationToolkit;
import drabero.ChessBoardDetector;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import tallelio.MAT;

public class ObreVex
{     
    /**
     * Static, so a change affects every instance; it scales every written mesh coordinate.
     */
    static double PATTERN_SQUARE_SIZE = 9.0;
    private int FINAL_MESH_WIDTH = 100;
    private int FINAL_MESH_HEIGHT = 100;
    private String m_DebugDir;
    private String m_ResultDir;

    /**
     * Writes out a 3D mesh to a romexis compatible text file.
     *
     * @param meshSubDir
     * @param fileNameBase base name of the output file, without extension
     * @param mesh row major order 2D mesh
     * @param meshW Width of mesh (not used, FINAL_MESH_WIDTH is written)
     */
    public void writeRomexisMesh(boolean debug, String meshSubDir, String fileNameBase, Point3d mesh[], int meshW)
    {
        // A step of 1/(W-1) maps index 0 to 0.0 and index W-1 to 1.0; with W = 100 the step is
        // 1/99.
        double xs = 1.0 / (FINAL_MESH_WIDTH - 1), xo = 0;
        double ys = 1.0 / (FINAL_MESH_WIDTH - 1), yo = 0;

        String dir = getDir(debug, meshSubDir);
        if (dir == null) {
            return;
        }
        try {
            File file = new File(dir + File.separator + fileNameBase + ".txt");
            PrintWriter out = new PrintWriter(file);
            // The header line is "0", then width, then height.
            out.printf("0 %d %d\n", FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT);
            for (int i = 0; i < mesh.length; i++) {
                // The row index (i / W) gives x and the column index gives y; for i = 250 and W =
                // 100, x = 2/99 and y = 50/99.
                double x = (i / FINAL_MESH_WIDTH) * xs + xo;
                double y = (i % FINAL_MESH_WIDTH) * ys + yo;
                Point3d pt = mesh[i];
                if (pt != null) {
                    // Mesh coordinates are multiplied by PATTERN_SQUARE_SIZE, turning units of one
                    // pattern square into output units.
                    out.printf("P %f %f %f %f %f\n", PATTERN_SQUARE_SIZE * pt.x, PATTERN_SQUARE_SIZE * pt.y, PATTERN_SQUARE_SIZE * pt.z, x, y);
                } else {
                    // Null points are still written, as an N record of zeros, so the record count
                    // and the row/column positions stay aligned.
                    out.printf("N %f %f %f %f %f\n", 0.0, 0.0, 0.0, 0.0, 0.0);
                }
            }
            out.close();
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace(m_Log);
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads in a 3D mesh from a text file.
     *
     * @param meshSubDir
     * @param fileNameBase base name of the input file, without extension
     * @return the mesh, or null on failure
     */
    public Point3d[] readMesh(boolean debug, String meshSubDir, String fileNameBase)
    {

        String dir = getDir(debug, meshSubDir);
        if (dir == null) {
            return null;
        }
        try {
            File file = new File(dir + File.separator + fileNameBase + ".txt");
            Scanner scan = new Scanner(file);
            // The first integer is the number of records; each record is a type followed by three
            // doubles.
            int meshW = scan.nextInt();
            Point3d mesh[] = new Point3d[meshW];
            for (int i = 0; i < mesh.length; i++) {
                int type = scan.nextInt();
                Point3d pt = new Point3d(scan.nextDouble(), scan.nextDouble(), scan.nextDouble());
                // A type of 0 marks a missing point and is stored as null; any other type keeps
                // the point.
                if (type != 0) {
                    mesh[i] = pt;
                } else {
                    mesh[i] = null;
                }
            }
            return mesh;
        } catch (Exception ex) {
            ex.printStackTrace(m_Log);
            ex.printStackTrace();
        }
          return null;
    }

    public BufferedImage readImage(boolean debug, String imageSubDir, String fileNameBase)
    {
        String dir = getDir(debug, imageSubDir);
        if (dir == null) {
            return null;
        }

        try {
            File file = new File(dir + File.separator + fileNameBase + ".png");
            return (BufferedImage) ImageIO.read(file);
        } catch (Exception ex) {
            ex.printStackTrace(m_Log);
            ex.printStackTrace();
        }
        return null;
    }

    public static BufferedImage bayerDemosaicAHD(byte rgbPixels[], int width, int height)
    {
        long t1 = System.currentTimeMillis();
        RawImageSource imageSource = new RawImageSource();
        BufferedImage sourceImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        DataBufferInt imageRGB = (DataBufferInt) ((DataBufferInt) sourceImage.getRaster().getDataBuffer());
        int rgb[] = imageRGB.getData();
        long t = System.currentTimeMillis();
        short color[][] = imageSource.ahd_demosaic(width, height, rgbPixels);
        long t2 = System.currentTimeMillis() - t;
        // Values are clamped only from above, to 255; a value of 300 becomes 255.
        for (int i = 0; i < color.length; i++) {
            short r = color[i][0];
            if (r > 255) {
                r = 255;
            }
            short g = color[i][1];
            if (g > 255) {
                g = 255;
            }
            short b = color[i][2];
            if (b > 255) {
                b = 255;
            }
            // Packs the channels as 0xRRGGBB into the TYPE_INT_RGB buffer, so the pixels of
            // sourceImage change in place.
            rgb[i] = (r << 16) | (g << 8) | (b);
        }
        return sourceImage;
    }

    public static BufferedImage bayerDemosaicAHD(BufferedImage BayerImage)
    {
        int width = BayerImage.getWidth();
        int height = BayerImage.getHeight();
        short data[][] = new short[height][width];
        RawImageSource imageSource = new RawImageSource();
        BufferedImage sourceImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        DataBufferByte rawPixels = (DataBufferByte) ((DataBufferByte) BayerImage.getRaster().getDataBuffer());
        DataBufferByte imageRGB = (DataBufferByte) ((DataBufferByte) sourceImage.getRaster().getDataBuffer());
        byte bayerPixels[] = rawPixels.getData();
        byte rgbPixels[] = imageRGB.getData();

        // copy the bayer bytes into a row/column array of unsigned values
        for (int i = 0; i < bayerPixels.length; i++) {
            // Assumes the Bayer raster holds exactly one byte per pixel in row-major order, width
            // * height bytes in total.
            int row = i / width;
            int col = i % width;
            int v = bayerPixels[i];

            // Masking makes the byte unsigned; a stored -1 becomes 255, not -1.
            data[row][col] = (short) (v & 0xff);
        }

        short color[][] = imageSource.ahd_demosaic(width, height, data);
        for (int i = 0; i < color.length; i++) {
            short r = color[i][0];
            if (r > 255) {
                r = 255;
            }
            short g = color[i][1];
            if (g > 255) {
                g = 255;
            }
            short b = color[i][2];
            if (b > 255) {
                b = 255;
            }

            // Written in B, G, R order to match TYPE_3BYTE_BGR.
            rgbPixels[(i * 3) + 0] = (byte) b;
            rgbPixels[(i * 3) + 1] = (byte) g;
            rgbPixels[(i * 3) + 2] = (byte) r;
        }
        return sourceImage;
    }

    public static BufferedImage bayerDemosaic(BufferedImage bayerImage)
    {
        int width = bayerImage.getWidth();
        int height = bayerImage.getHeight();
        BufferedImage sourceImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        DataBufferByte baY = (DataBufferByte) bayerImage.getRaster().getDataBuffer();
        DataBufferByte imBGR = (DataBufferByte) sourceImage.getRaster().getDataBuffer();
        byte bayerPixels[] = baY.getData();
        byte rgbPixels[] = imBGR.getData();
        // Border rows and columns are skipped so the eight neighbour indices stay inside the
        // buffer; those output pixels stay black.
        for (int y = 1; y < height - 1; y++)
            for (int x = 1; x < width - 1; x++) {
                // Every index assumes one byte per pixel and rows exactly width bytes long, with
                // no padding.
                int x0 = x + 0 + (y + 0) * width, x1 = x - 1 + (y - 1) * width, x2 = x + 1 + (y - 1) * width, x3 = x - 1 + (y + 1) * width, x4 = x + 1 + (y + 1) * width, x8 = x + 0 + (y - 1) * width, x7 = x - 1 + (y + 0) * width, x5 = x + 0 + (y + 1) * width, x6 = x + 1 + (y + 0) * width; // indices of the pixel and its 8 neighbours
                int z0 = 0, z1 = 0, z2 = 0;
                // Key is x parity in bit 0 and y parity in bit 1: 0 = even x and even y, 3 = odd x
                // and odd y, 1 and 2 are the two green sites.
                switch ((x & 1) + ((y & 1) << 1)) {
                    case 0:
                        z2 = bayerPixels[x0] & 0xff;
                        // Four unsigned bytes sum to at most 1020 and >> 2 brings that back to
                        // 0..255, so the byte cast never wraps.
                        z0 = ((bayerPixels[x1] & 0xff) + (bayerPixels[x2] & 0xff) + (bayerPixels[x3] & 0xff) + (bayerPixels[x4] & 0xff)) >> 2;
                        z1 = ((bayerPixels[x7] & 0xff) + (bayerPixels[x6] & 0xff) + (bayerPixels[x8] & 0xff) + (bayerPixels[x5] & 0xff)) >> 2;
                        break;
                    case 1:
                        z2 = ((bayerPixels[x7] & 0xff) + (bayerPixels[x6] & 0xff)) >> 1;
                        z1 = (bayerPixels[x0] & 0xff);
                        z0 = ((bayerPixels[x8] & 0xff) + (bayerPixels[x5] & 0xff)) >> 1;
                        break;
                    case 2:
                        z2 = ((bayerPixels[x8] & 0xff) + (bayerPixels[x5] & 0xff)) >> 1;
                        z1 = (bayerPixels[x0] & 0xff);
                        z0 = ((bayerPixels[x7] & 0xff) + (bayerPixels[x6] & 0xff)) >> 1;
                        break;
                    case 3:
                        z2 = ((bayerPixels[x1] & 0xff) + (bayerPixels[x2] & 0xff) + (bayerPixels[x3] & 0xff) + (bayerPixels[x4] & 0xff)) >> 2;
                        z1 = ((bayerPixels[x7] & 0xff) + (bayerPixels[x6] & 0xff) + (bayerPixels[x8] & 0xff) + (bayerPixels[x5] & 0xff)) >> 2;
                        z0 = (bayerPixels[x0] & 0xff);

                        break;
                }
                // The output is TYPE_3BYTE_BGR, so byte 0 takes z2 (blue), byte 1 z1 (green) and
                // byte 2 z0 (red).
                int rgb = (x + y * width) * 3;
                rgbPixels[rgb + 0] = (byte) z2;
                rgbPixels[rgb + 1] = (byte) z1;
                rgbPixels[rgb + 2] = (byte) z0;
            }
        return sourceImage;

    }

    /*!****************************************************************************
     @param   dir
     @param   isForce

     @content
     Will attempt to delete specified directory and all it's contents.
     Unless forced, safe against stupid mistakes by limiting to home tree of user.
     @end

     ******************************************************************************/
    public void deleteDir(String dir, boolean isForce)
    {
        // Check if it is safe to delete the directory tree.
        File file = new File(dir);
        if (isForce == false) {
            File HOME = new File(System.getProperty("user.home"));

            if (file.compareTo(HOME) == 0)
                throw new IllegalArgumentException("Cannot delete '" + file.getAbsolutePath() + "' it is your home directory");

            if (file.getAbsolutePath().startsWith(HOME.getAbsolutePath()) == false) // this is required as well, because
                // the above is only an = test - file could be outside
                // of home tree
                throw new IllegalArgumentException("Cannot delete '" + file.getAbsolutePath() + "' because it is not in you home directory tree");

            if (file.getAbsolutePath().startsWith(HOME.getAbsolutePath()) == false)
                throw new IllegalArgumentException("Cannot delete '" + file.getAbsolutePath()
                        + "' because it is not in you home directory tree");
            if (file.exists() == false)
                throw new IllegalArgumentException("Cannot delete '" + file.getAbsolutePath() + "' it does not exist");
            if (file.isDirectory() == false)
                throw new IllegalArgumentException("Cannot delete '" + file.getAbsolutePath() + "' it is not a directory");
        }

        // Now delete the directory tree.
        String files[] = file.list();
        if (files != null)
            for (String s : files) {
                File f = new File(dir + File.separator + s); // create a new file object
                if (f.isDirectory()) {
                    // Recursion passes isForce on, so the home-tree checks are repeated for every
                    // subdirectory.
                    deleteDir(f.getAbsolutePath(), isForce);
                } else {
                    boolean b = f.delete();
                    if (!b) {
                        throw new IllegalArgumentException("Could not delete file '" + f.getAbsolutePath() + "'");
                    }
                }
            }
        // The directory is deleted only after its contents, because deleting a non-empty directory
        // fails; any failure throws and leaves the tree partly deleted.
        boolean b = file.delete();
        if (!b) {
            throw new IllegalArgumentException("Could not delete directory '" + file.getAbsolutePath() + "' for unknow reason");
        }
    }

    /**
     * Cleans up the results dir and recreates it
     */
    public void cleanResultDir(String resultDir, boolean isForce) throws Exception
    {
        File file = new File(resultDir);
        try {
            if (file.exists()) {
                deleteDir(file.getAbsolutePath(), isForce);
                try {
                    // Waits one second after the delete before recreating; an interrupt is
                    // swallowed, and the thread's interrupted flag stays cleared.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
            // mkdirs also returns false when the directory already exists; failures are only
            // printed, never thrown to the caller.
            boolean b = file.mkdirs();
            if (!b) {
                System.err.println("Could not create all directories for path '" + file.getAbsolutePath() + "' for unknow reason");
            }
        } catch (Exception ex) {
            System.err.println("Could not create all directories for path '" + file.getAbsolutePath() + "' - " + ex.getMessage());
        }
    }

    /**
     * Use to debug to log file instead of console
     *
     * @param resultDir
     * @throws Exception
     */
    private void openLog(String resultDir) throws Exception
    {
        m_StartTime = System.currentTimeMillis();
        // The result directory must already exist, or the PrintStream constructor throws.
        m_Log = new PrintStream(resultDir + File.separator + "log.txt");
        m_DebugDir = resultDir + File.separator + "debug";
        m_ResultDir = resultDir;
    }

    private void closeLog()
    {
        long t2 = System.currentTimeMillis() - m_StartTime;
        lprintf("Processing time %1.1f seconds\n", t2 / 1000.0);
        m_Log.flush();
        m_Log.close();
        // After this, m_Log is null until openLog is called again.
        m_Log = null;
    }

    /**
     * Returns the mean brightness of a square around X,Y and marks the square in the overlay.
     */
    private static int sample(BufferedImage img, BufferedImage overlay, int X, int Y, int ISize)
    {
        int mean = 0;
        int W = ISize * 2 + 1;
        int size = W * W;
        int pix[] = new int[size];
        // The (2*ISize+1) square must lie fully inside img, so X and Y have to be at least ISize
        // away from every edge or getRGB throws.
        img.getRGB(X - ISize, Y - ISize, W, W, pix, 0, W);
        for (int j = 0; j < pix.length; j++) {
            int p = pix[j];
            // ORs the three channel bytes rather than averaging them; for a grey pixel such as
            // 0x808080 this gives 0x80 = 128, and for colour pixels it is at least the largest
            // channel.
            int v = ((p >> 16) | (p >> 8) | p) & 0xff;
            mean += v;
        }
        for (int j = 0; j < pix.length; j++) {
            // 255 as a packed ARGB value is full blue with zero alpha; this is what marks the
            // sampled square in the overlay.
            pix[j] = 255;
        }
        overlay.setRGB(X - ISize, Y - ISize, W, W, pix, 0, W);
        // Integer division, so the mean is rounded down; with ISize 2 the divisor is 25.
        mean = mean / pix.length;
        return mean;

    }

    private LinkedList<Point2d> separateLaserPoints2(MAT wantedPoints, MAT decodeGrid, double gridZ,
            MAT camNorm, double apx, double apy, double rotx, double roty,
            BufferedImage img, BufferedImage overlay)
    {
        final double MINWIDTH = 10;
        final double MAXSTRIPES = 10;
        final double MINTOP = 50; // margin from top and bottom
        final double MINSIDE = 100; // from side
        int startX = (int) MINSIDE;
        int endX = (int) (img.getWidth() - MINSIDE);

        LinkedList<Point2d> pts = new LinkedList<Point2d>();
        // Row 2 of wantedPoints holds the stripe y per image column, and row 3 holds a per-column
        // flag where non-zero marks a stripe pixel.
        MAT powerPixels = wantedPoints.get(2, MAT.$);
        double yPixels[] = MAT.toDoubleArray(powerPixels);
        double isZeroPixel[] = MAT.toDoubleArray(wantedPoints.get(3, MAT.$));
        int startXI = endX, endXI = endX;
        int idx = 0;
        double stripeMinY = MINTOP;
        double stripeMaxY = img.getHeight() - MINTOP;

        boolean useDebug = false;

        // Keep only the stripe pixels that lie on a white square
        for (int i = 0; i < img.getWidth(); i++) {
            // Runs over the full image width, so the flag and y arrays need at least
            // img.getWidth() entries. The flags are rewritten to 1 only for pixels that land on a
            // white square.
            if (isZeroPixel[i] != 0) // before doing the heavy lift test at least the power
            {
                int onWhite = isPixelOnWhiteRectangle(i, yPixels[i], decodeGrid, gridZ,
                        camNorm, apx, apy, rotx, roty, useDebug ? true : false);
                if (onWhite > 0) {
                    isZeroPixel[i] = 1.0;
                } else {
                    isZeroPixel[i] = 0;
                }
            } else {
                isZeroPixel[i] = 0;
            }
        }

        // A run opens at a 0-to-non-zero step and is finished at the next non-zero-to-0 step; a
        // run still open at endX is dropped. startX is at least 1, so i - 1 stays in range.
        stripes:
        for (int i = startX; i <= endX; i++) {
            if (isZeroPixel[i - 1] == 0 && isZeroPixel[i] != 0) {
                startXI = i;

            } else if (isZeroPixel[i] == 0 && isZeroPixel[i - 1] != 0) {
                endXI = i;
                // Three pixels are trimmed from each end, so a raw run must be at least 16 columns
                // wide to meet MINWIDTH.
                startXI = startXI + 3;
                endXI = endXI - 3;
                int rows = endXI - startXI;

                if (rows < MINWIDTH) {
                    continue;
                }
                idx++;
                if (idx < 1)
                {
                    continue;
                }
                // idx counts only runs that were wide enough; once it passes MAXSTRIPES the scan
                // stops.
                if (idx > MAXSTRIPES) {
                    break;
                }

                // Do some further sanity checks on the stripe, to validate it is really a stripe

                double ys = 0;
                boolean foundOutOfLimits = false;
                for (int j = startXI; j < endXI; j++) {
                    ys = ys + yPixels[j];
                    // Any stripe pixel within MINTOP of the top or bottom rejects the whole
                    // stripe.
                    if (yPixels[j] < stripeMinY || yPixels[j] > stripeMaxY) {
                        foundOutOfLimits = true;
                        break;
                    }
                }
                if (foundOutOfLimits) {
                    continue;
                }
                double py = ys / (endXI - startXI);
                // The int sum is divided before widening to double, so px is rounded down; columns
                // 105 to 125 give 115.
                double px = (endXI + startXI) / 2;
                // now run test some distance below and above an check if they are on a white field
                double distanceAboveBelow[] = new double[]{-6, 6};
                boolean hasSideBool[] = new boolean[2];

                // useDebug is false here, so isPixelOnWhiteRectangle returns only 0 or 1, and the
                // continue-stripes branch is not reached.
                for (int k = 0; k < 2; k++) {
                    int onWhite = isPixelOnWhiteRectangle(px, py + distanceAboveBelow[k],
                            decodeGrid, gridZ, camNorm, apx, apy, rotx, roty, useDebug ? true : false);

                    if (onWhite == 0) {
                        hasSideBool[k] = false;
                    } else if (onWhite != 1) {
                        continue stripes; // ignore the sample
                    } else
                        hasSideBool[k] = true;
                }
                // Both sides of the stripe have to be on white squares
                if (hasSideBool[0] == false || hasSideBool[1] == false) {
                    continue;
                }

                Point2d pt = new Point2d(px, py);
                pts.add(pt);
                // draw the stripe

                Graphics g = overlay.getGraphics();
                g.setColor(Color.red);
                for (int j = startXI; j < endXI; j++) {
                    g.fillRect(j, (int) yPixels[j], 1, 1);
                }
                g.fillOval((int) px - 3, (int) py - 3, 6, 6);
            }
        }
        return pts;
    }

    /**
     * Projects an image pixel onto the grid plane and tests which square it falls on.
     *
     * @param posX
     * @param posY
     * @param decodeGrid
     * @param gridZ
     * @param camNorm
     * @param apx
     * @param apy
     * @param rotx
     * @param roty
     * @param useDebug when set, points outside of the grid are reported
     * @return 0 if not on white rectangle, 1 if on one, -1 if outside of grid (only when useDebug is set)
     */
    private int isPixelOnWhiteRectangle(double posX, double posY, MAT decodeGrid, double gridZ,
            MAT camNorm, double apx, double apy, double rotx, double roty, boolean useDebug)
    {
        // Turns the pixel into a ray direction with z = 1, using the principal point (apx, apy)
        // and the scales (rotx, roty); p1 is the ray origin at the camera centre.
        MAT p0 = MAT.MAT(((posX - apx) / rotx), ((posY - apy) / roty), 1).transp();
        MAT p1 = MAT.MAT(0, 0, 0).transp();
        MAT pl0 = CalibrationToolkit.linePlaneIntersection(p0, p1, camNorm, gridZ);
        // A trailing 1 is appended so decodeGrid can apply a homogeneous transform to the plane
        // point.
        MAT pl3 = MAT.MAT(pl0, MAT.$, 1);
        MAT test = decodeGrid.times(pl3);
        double xp2 = test.gets(1, 1), yp2 = test.gets(2, 1);
        int xp = (int) Math.floor(xp2);
        int yp = (int) Math.floor(yp2);

        // The grid-bounds test is made only when useDebug is set; otherwise points outside the
        // grid are classified like any other point.
        if (useDebug && (!(xp2 > 0) || !(yp2 > 0) || !(xp2 < ChessBoardDetector.getXPointCount() - 1) || !(yp2 < ChessBoardDetector.getYPointCount() - 1))) {
            return -1;
        }
        // A square is white when the parities of xp and yp differ, e.g. xp = 2, yp = 3. In Java a
        // negative odd number % 2 is -1, so squares at negative coordinates never return 1.
        if ((xp % 2 == 0 && yp % 2 == 1) || (xp % 2 == 1 && yp % 2 == 0)) {
            return 1;
        }
        return 0;
    }

    private LinkedList<Point2d> separateLaserPoints(MAT wantedPoints, BufferedImage img, BufferedImage overlay)
    {
        final double MINWIDTH = 10;
        final double MAXSTRIPES = 10;
        final double MINTOP = 50; // margin from top and bottom
        final double MINSIDE = 50; // from side
        int startX = (int) MINSIDE;
        // The right limit is 100 pixels from the edge, while the left limit is MINSIDE (50).
        int endX = (int) (img.getWidth() - 100);

        LinkedList<Point2d> pts = new LinkedList<Point2d>();
        MAT powerPixels = wantedPoints.get(2, MAT.$);
        double yPixels[] = MAT.toDoubleArray(powerPixels);
        double isZeroPixel[] = MAT.toDoubleArray(wantedPoints.get(3, MAT.$));
        int startXI = endX, endXI = endX;
        int idx = 0;
        double stripeMinY = MINTOP;
        double stripeMaxY = img.getHeight() - MINTOP;

        stripes:
        for (int i = startX; i <= endX; i++) {
            if (isZeroPixel[i - 1] == 0 && isZeroPixel[i] != 0) {
                startXI = i;

            } else if (isZeroPixel[i] == 0 && isZeroPixel[i - 1] != 0) {
                endXI = i;
                // Five pixels are trimmed from each end, so the raw run must be at least 20
                // columns wide; for example, 100..130 becomes 105..125, which is exactly MINWIDTH.
                startXI = startXI + 5;
                endXI = endXI - 5;
                int rows = endXI - startXI;

                if (rows < MINWIDTH) {
                    continue;
                }
                idx++;
                // With idx < 2, the first wide-enough run is always skipped, so at most stripes 2
                // to 10 are kept.
                if (idx < 2) // first one often has an invalid Y value
                {
                    continue;
                }
                if (idx > MAXSTRIPES) {
                    break;
                }

                // Do some further sanity checks on the stripe, to validate it is really a stripe

                double ys = 0;
                boolean foundOutOfLimits = false;
                for (int j = startXI; j < endXI; j++) {
                    ys = ys + yPixels[j];
                    if (yPixels[j] < stripeMinY || yPixels[j] > stripeMaxY) {
                        foundOutOfLimits = true;
                        break;
                    }
                }
                if (foundOutOfLimits) {
                    continue;
                }

                double py = ys / (endXI - startXI);
                double px = (endXI + startXI) / 2;
                // compare the brightness some distance below and above the stripe
                int v0 = sample(img, overlay, (int) px, (int) py + 10, 2),
                        v1 = sample(img, overlay, (int) px, (int) py - 10, 2);
                // Rejects the stripe when the brightness 10 pixels above and below it differs by
                // more than one eighth of their sum (integer division); for v0 = 100 and v1 = 120,
                // the difference is 20, the limit is 27, and the stripe is kept.
                if (MAT.abs(v1 - v0) > (v0 + v1) / 8) {
                    continue stripes;
                }

                Point2d pt = new Point2d(px, py);
                pts.add(pt);
                // draw the stripe

                Graphics g = overlay.getGraphics();
                g.setColor(Color.red);
                for (int j = startXI; j < endXI; j++) {
                    g.fillRect(j, (int) yPixels[j], 1, 1);
                }
                g.fillOval((int) px - 3, (int) py - 3, 6, 6);
            }
        }
        return pts;
    }

    /**
     * Homogeneous 4x4 matrix rotating by angle about the given axis through point.
     */
    public static MAT rotateAboutAxisMAT(MAT point, MAT axis, double angle)
    {
        // Translates the point to the origin, rotates, then translates back; since the product is
        // applied right to left, toOrigin acts first.
        MAT toOrigin = MAT.MAT(1, 0, 0, -point.gets(Integer.valueOf(1)), MAT.$,
                0, 1, 0, -point.gets(Integer.valueOf(2)), MAT.$,
                0, 0, 1, -point.gets(Integer.valueOf(3)), MAT.$,
                0, 0, 0, 1);
        double c = MAT.cos(angle);
        double s = MAT.sin(angle);
        double t = 1.0 - c;
        double x = axis.gets(1);
        double y = axis.gets(2);
        double z = axis.gets(3);
        // Axis-angle rotation built from c, s and t = 1 - cos; it assumes axis has unit length,
        // otherwise the result also scales.
        MAT rot = MAT.MAT(t * x * x + c, t * x * y + s * z, t * x * z - s * y, 0, MAT.$,
                t * x * y - s * z, t * y * y + c, t * y * z + s * x, 0, MAT.$,
                t * x * z + s * y, t * y * z - s * x, t * z * z + c, 0, MAT.$,
                0, 0, 0, 1);
        return MAT.MAT(1, 0, 0, point.gets(Integer.valueOf(1)), MAT.$,
                0, 1, 0, point.gets(Integer.valueOf(2)), MAT.$,
                0, 0, 1, point.gets(Integer.valueOf(3)), MAT.$,
                0, 0, 0, 1).times(rot).times(toOrigin);
    }

    /**
     * 3x3 matrix rotating by angle about the given axis through the origin.
     */
    public static MAT rotateAboutAxisMAT(MAT axis, double angle)
    {
        double c = MAT.cos(angle);
        double s = MAT.sin(angle);
        double t = 1.0 - c;
        double x = axis.gets(1);
        double y = axis.gets(2);
        double z = axis.gets(3);
        // The same rotation block as the 4x4 version, with no translation part, so the axis passes
        // through the origin.
        return MAT.MAT(t * x * x + c, t * x * y + s * z, t * x * z - s * y, MAT.$,
                t * x * y - s * z, t * y * y + c, t * y * z + s * x, MAT.$,
                t * x * z + s * y, t * y * z - s * x, t * z * z + c);
    }

    private static PrintStream m_Log;
    private static long m_StartTime;
}
