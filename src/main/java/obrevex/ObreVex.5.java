package obrevex;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import tallelio.MAT;

public class ObreVex {

    static boolean DEBUG = true;

    // clipping volume used by clipToVolume, in pattern square units
    private double CLIP_X_MIN = (-108 / PATTERN_SQUARE_SIZE);
    private double CLIP_X_MAX = (108 / PATTERN_SQUARE_SIZE);

    private double CLIP_Y_MIN = (-55 / PATTERN_SQUARE_SIZE);
    private double CLIP_Y_MAX = (144 / PATTERN_SQUARE_SIZE);

    private double CLIP_Z_MIN = (-100 / PATTERN_SQUARE_SIZE);
    private double CLIP_Z_MAX = (200 / PATTERN_SQUARE_SIZE);

    private double CLIP_CENTER_X = (0 / PATTERN_SQUARE_SIZE);
    private double CLIP_CENTER_Y = (-18 / PATTERN_SQUARE_SIZE);

    private double CLIP_RADIUS_MIN = (18 / PATTERN_SQUARE_SIZE);
    private double CLIP_RADIUS_MAX = (108 / PATTERN_SQUARE_SIZE);

    private static PrintStream m_Log = null;

    private String m_SerialNumber = "";
    private double m_CBVTOffsetTx = 0;
    private double m_CBVTOffsetTy = 0;
    private double m_CBVTOffsetTz = 0;
    private double m_CBVTOffsetRx = 0;
    private double m_CBVTOffsetRy = 0;
    private double m_CBVTOffsetRz = 0;
    private double m_ProMaxProFacePosX = 0;
    private double m_ProMaxProFacePosY = 0;
    private double m_ProMaxProFacePosZ = 0;
    private double m_ProMaxXrayPosX = 0;
    private double m_ProMaxXrayPosY = 0;
    private double m_ProMaxXrayPosZ = 0;
    private Vector3d m_ProMaxXVec = new Vector3d(1, 0, 0);
    private Vector3d m_ProMaxYVec = new Vector3d(0, 1, 0);
    private Vector3d m_ProMaxZVec = new Vector3d(0, 0, 1);

    private double m_progress = 0;

    private boolean convertPointsData(String sFolder_) {
        System.out.print("ObreVex: convertPointsData started...");
        File oPointsFile = new File(sFolder_ + "/" + "point_data.txt");
        InputStream oInputStream = null;
        BufferedReader oReader = null;
        Point3d[] oPoints = null;
        int nImageWidth = -1;
        int nImageHeight = -1;

        if (oPointsFile.exists() == false) {
            m_Log.println("ObreVex: Could not open point data.");
            return false;
        }

        try {
            oInputStream = new FileInputStream(oPointsFile);
            oReader = new BufferedReader(new InputStreamReader(oInputStream));
            String sIn = null;
            try {
                nImageWidth = Integer.parseInt(oReader.readLine());
                nImageHeight = Integer.parseInt(oReader.readLine());
            } catch (NumberFormatException e) {
                m_Log.println("ObreVex: Could not parse point data.");
                return false;
            }
            // The point count is width times height from the header. More data lines than that
            // overflow the array, while fewer leave trailing nulls.
            oPoints = new Point3d[nImageWidth * nImageHeight];
            Point3d oPoint = null;
            int nPixel = 0;
            while ((sIn = oReader.readLine()) != null) {
                oPoint = null;
                // A line containing "nan" keeps its slot as null, so the pixel index stays aligned
                // with the image grid.
                if (sIn.contains("nan") == false) {
                    // Fields must be separated by single spaces. Repeated spaces yield empty
                    // fields and a parse failure.
                    String[] saElem = sIn.split(" ");
                    double dX = Double.NaN, dY = Double.NaN, dZ = Double.NaN;
                    try {
                        dX = Double.parseDouble(saElem[0]);
                        dY = Double.parseDouble(saElem[1]);
                        dZ = Double.parseDouble(saElem[2]);
                    } catch (NumberFormatException e) {
                        m_Log.println("ObreVex: Could not parse point data.");
                        return false;
                    }
                    oPoint = new Point3d(dX, dY, dZ);
                }
                oPoints[nPixel] = oPoint;
                nPixel++;
            }
            oReader.close();
        } catch (FileNotFoundException e) {
            m_Log.println("ObreVex: Could not open point data.");
            e.printStackTrace(m_Log);
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            m_Log.println("ObreVex: Could not open point data.");
            e.printStackTrace(m_Log);
            e.printStackTrace();
            return false;
        }

        // scale
        for (Point3d onePoint : oPoints) {
            if (onePoint != null) {
                // Scaling by 9.0 happens before export. The clip limits are in pattern square
                // units.
                onePoint.scale(9.0);
            }
        }

        // If the texture cannot be read, oImage stays null and is passed on as both texture
        // arguments.
        BufferedImage oImage = null;

        try {
            oImage = ImageIO.read(new File(sFolder_ + "/" + "texture.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Offset between the ProFace and X-ray positions, rotated into the ProMax axes and added
        // to the CBVT translation.
        double dX = m_ProMaxProFacePosX - m_ProMaxXrayPosX;
        double dY = m_ProMaxProFacePosY - m_ProMaxXrayPosY;
        double dZ = m_ProMaxProFacePosZ - m_ProMaxXrayPosZ;

        double dTx = m_CBVTOffsetTx + dX * m_ProMaxXVec.x + dY * m_ProMaxYVec.x + dZ * m_ProMaxZVec.x;
        double dTy = m_CBVTOffsetTy + dX * m_ProMaxXVec.y + dY * m_ProMaxYVec.y + dZ * m_ProMaxZVec.y;
        double dTz = m_CBVTOffsetTz + dX * m_ProMaxXVec.z + dY * m_ProMaxYVec.z + dZ * m_ProMaxZVec.z;

        PrintStream oLog = null;
        try {
            // If log.txt cannot be created, oLog stays null and is passed on as is.
            oLog = new PrintStream("log.txt");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        FileCreator oCreator = new FileCreator(oLog);
        System.out.print("Creating Proface file...");
        oCreator.writeFile(sFolder_ + "/" + "proface.pro", oImage, oImage, nImageWidth, nImageHeight, oPoints, dTx, dTy, dTz,
                m_CBVTOffsetRx, m_CBVTOffsetRy, m_CBVTOffsetRz, m_ProMaxProFacePosX, m_ProMaxProFacePosY,
                m_ProMaxProFacePosZ, m_ProMaxXrayPosX, m_ProMaxXrayPosY, m_ProMaxXrayPosZ, m_SerialNumber);
        System.out.println("Done.");

        return true;
    }

    /**
     * The stderr of the tool is drained on its own thread, so the tool cannot block on a full
     * error pipe while stdout is being read. Every line goes to both dest and m_Log.
     */
    private static void profaceInheritIO(final InputStream src, final PrintStream dest) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Scanner sc = new Scanner(src);
                while (sc.hasNextLine()) {
                    String sIn = sc.nextLine();
                    dest.println("Proface2 Error: " + sIn);
                    m_Log.println(sIn);
                }
            }
        }).start();
    }

    // runs the external Proface2 tool on the given files and tracks the progress it reports
    private void runLaserLessProface(String sIn0_, String sIn1_, String sIn2_, String sOut_) {
        final String sProcessName = "/pm3DData/Proface2";
        String sConf = "/pm3DData/proface_laserless.conf";

        final int nDebug = (DEBUG ? 1 : 0);
        int nProcessorCount = 0;

        Runtime oRt = Runtime.getRuntime();

        try {
            String sProcess = sProcessName + " " + sIn0_ + " " + sIn1_ + " " + sIn2_ + " " + sOut_ + " " + sConf + " "
                    + nDebug;

            System.out.println("ObreVex: Running " + "\n" + sProcess);

            // Arguments go as a list, not as the joined string, so paths containing spaces stay
            // single arguments. The joined string is only used for printing.
            List<String> cmd = new ArrayList<String>();
            cmd.add(sProcessName);
            cmd.add(sIn0_);
            cmd.add(sIn1_);
            cmd.add(sIn2_);
            cmd.add(sOut_);
            cmd.add(sConf);
            cmd.add(nDebug + "");
            ProcessBuilder builder = new ProcessBuilder(cmd);
            Map<String, String> env = builder.environment();
            // This replaces any LD_LIBRARY_PATH inherited from the parent for the child process.
            env.put("LD_LIBRARY_PATH", "/usr/local/lib");
            Process oProcess = builder.start();

            profaceInheritIO(oProcess.getErrorStream(), System.err);
            InputStream oToolOut = oProcess.getInputStream();
            InputStreamReader oToolReader = new InputStreamReader(oToolOut);
            BufferedReader oLineReader = new BufferedReader(oToolReader);

            String sLine = null;
            // Stdout is read to its end before waitFor, so the tool never stalls on a full output
            // pipe.
            while ((sLine = oLineReader.readLine()) != null) {
                System.out.println(sLine);
                m_Log.println(sLine);
                if (sLine.startsWith("Proface2_progress_")) {
                    sLine = sLine.replaceAll("Proface2_progress_", "");
                    // The suffix after the marker must be a plain integer. Anything else throws
                    // NumberFormatException, which neither catch block handles.
                    m_progress = Integer.parseInt(sLine);
                }
            }

            int nExitCode = oProcess.waitFor();

            m_Log.println("Proface2 terminated with " + nExitCode + "!");
            System.out.println("Proface2 terminated with " + nExitCode + "!");
        } catch (IOException e) {
            m_Log.println(e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            m_Log.println(e.getMessage());
            e.printStackTrace();
        }
    }

    private BufferedImage[] autoAdjustBrightness(BufferedImage[] oInAL_)
    {
        int nCount = oInAL_.length;
        int nHeight = 0;
        int nWidth = 0;
        BufferedImage[] oOutAL = new BufferedImage[nCount];

        for (int nI = 0; nI < nCount; nI++)
        {
            if (oInAL_[nI] != null)
            {
                nHeight = oInAL_[nI].getHeight();
                nWidth = oInAL_[nI].getWidth();
                break;
            }
        }

        System.out.println("cols: " + nWidth);

        // compute color means over the middle third of the rows
        double[] dMeanSum = new double[nCount];
        int[] nMCount = new int[nCount];
        for (int nI = 0; nI < nCount; nI++)
        {
            if (oInAL_[nI] != null)
            {
                oOutAL[nI] = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_4BYTE_ABGR);
                for (int nY = nHeight / 3; nY < 2 * nHeight / 3; nY++)
                {
                    for (int nX = 0; nX < nWidth; nX++)
                    {
                        double dLum = 0.0;
                        int nA = 0;
                        int nR = 0;
                        int nG = 0;
                        int nB = 0;
                        int nColor = oInAL_[nI].getRGB(nX, nY);

                        nA = (nColor >> 24) & 0xff;
                        if (nA != 0.0)
                        {
                            nR = (int) (((nColor >> 16) & 0xff) + 0.5);
                            dMeanSum[nI] += nR;
                            nG = (int) (((nColor >> 8) & 0xff) + 0.5);
                            dMeanSum[nI] += nG;
                            nB = (int) (((nColor >> 0) & 0xff) + 0.5);
                            dMeanSum[nI] += nB;

                            nMCount[nI]++;
                        }
                    }
                }

                // Mean of the R, G and B sums per opaque pixel, e.g. 30 opaque pixels summing 2700
                // give 2700 / 90 = 30. With no opaque pixel in the middle band the count is zero
                // and the mean becomes NaN.
                dMeanSum[nI] /= 3 * nMCount[nI];
            }
        } // for

        // adapt color means to the one of image 2
        for (int nI = 0; nI < nCount; nI++)
        {
            if (oInAL_[nI] != null)
            {
                // Image 2 is the reference, so the ratio for index 2 is always 1. Index 2 must
                // exist and be non-null, or an index or null error follows. A reference mean of 60
                // and an own mean of 30 give a ratio of 2, doubling every channel.
                double dLumRatio = dMeanSum[2] / dMeanSum[nI];

                // Indices 1 and 4 get 20 percent more gain than the match to image 2 alone, e.g. a
                // ratio of 2 becomes 2.4.
                if (nI == 1 || nI == 4)
                {
                    dLumRatio *= 1.2;
                }

                for (int nY = 0; nY < nHeight; nY++)
                {
                    for (int nX = 0; nX < nWidth; nX++)
                    {
                        int nColor = 0;
                        int nA = 0;
                        int nR = 0;
                        int nG = 0;
                        int nB = 0;
                        nColor = oInAL_[nI].getRGB(nX, nY);
                        nA = (nColor >> 24) & 0xff;
                        // Alpha is copied unchanged, so transparent pixels stay transparent and
                        // the mean stays over the same opaque pixels.
                        nR = (int) (dLumRatio * ((nColor >> 16) & 0xff));
                        nG = (int) (dLumRatio * ((nColor >> 8) & 0xff));
                        nB = (int) (dLumRatio * ((nColor >> 0) & 0xff));
                        // Only the upper clamp is needed, because a ratio from non-negative means
                        // never makes a channel negative. Without it a value such as 300 would
                        // wrap through the 0xff mask to 44.
                        if (nR > 255) nR = 255;
                        if (nG > 255) nG = 255;
                        if (nB > 255) nB = 255;
                        oOutAL[nI].setRGB(nX, nY, ((nA & 0xff) << 24) + ((nR & 0xff) << 16) + ((nG & 0xff) << 8)
                                + (nB & 0xff));
                    }
                }
            }
        }

        return oOutAL;
    }

    /**
     * Keeps only points inside the box and inside the ring around the clip centre in the XY plane,
     * ring radii 18 to 108 in scaled units. Rejected entries are set to null in place.
     */
    private void clipToVolume(Point3d[] oPoints) {
        int nPixel = 0;
        double dX = Double.NaN, dY = Double.NaN, dZ = Double.NaN;
        double dRadiusSquare = Double.NaN;
        for (int nIdx = 0; nIdx < oPoints.length; nIdx++) {
            Point3d oPoint = oPoints[nIdx];
            // The entry is cleared first and restored only if every test passes. Each break in the
            // do-while(false) leaves it null.
            oPoints[nIdx] = null;
            if (oPoint != null) {
                do {
                    // validate
                    dX = oPoint.x;
                    if (dX < CLIP_X_MIN || dX > CLIP_X_MAX) break;
                    dY = oPoint.y;
                    if (dY < CLIP_Y_MIN || dY > CLIP_Y_MAX) break;
                    dZ = oPoint.z;
                    if (dZ < CLIP_Z_MIN || dZ > CLIP_Z_MAX) break;
                    dRadiusSquare = (dX - CLIP_CENTER_X) * (dX - CLIP_CENTER_X) + (dY - CLIP_CENTER_Y)
                            * (dY - CLIP_CENTER_Y);
                    if (dRadiusSquare < (CLIP_RADIUS_MIN * CLIP_RADIUS_MIN)) break;
                    // The ring test uses squared distances to avoid a square root. The Z axis is
                    // not part of the radius.
                    if (dRadiusSquare > (CLIP_RADIUS_MAX * CLIP_RADIUS_MAX)) break;

                    nPixel++;
                    oPoints[nIdx] = oPoint;
                } while (false);
            }
        }
    }

    // interpolation
    private static Point3d interpolate(Point3d oP1_, Point3d oP2_, double dFac1_)
    {
        double dXDiff = oP2_.x - oP1_.x;
        double dYDiff = oP2_.y - oP1_.y;
        double dZDiff = oP2_.z - oP1_.z;

        // dFac1_ of 0 returns P1 and 1 returns P2. Values outside 0 to 1 extrapolate.
        return new Point3d(dFac1_ * dXDiff + oP1_.x, dFac1_ * dYDiff + oP1_.y, dFac1_ * dZDiff + oP1_.z);
    }

    private static Point3d interpolate(Point3d oP1_, Point3d oP2_, Point3d oP3_, Point3d oP4_, double dFac1_,
            double dFac2_)
    {
        // dFac1_ runs from column P1/P2 to column P3/P4, and dFac2_ then runs from P1 toward P2.
        Point3d oP12 = interpolate(oP1_, oP3_, dFac1_);
        Point3d oP34 = interpolate(oP2_, oP4_, dFac1_);
        return interpolate(oP12, oP34, dFac2_);
    }

    private BufferedImage createRemappedImage(BufferedImage oImage_, Map<String, MAT>[] m_oCalibData, String sFKTY_,
            int nActuator_, int nLayerCount_, int nActuatorBorderLeft_, int nFadeInLeft_, int nFadeOutRight_,
            int nActuatorBorderRight_, Point3d[] oPoints_, int nActuatorCount_, int nGridPointCount_,
            boolean bFirstActuatorIsMin)
    {
        // Even actuator indices use calibration set 0 and odd ones use set 1. Pcor, Ncor and
        // dtheta always come from set 0.
        Map<String, MAT> oCCMap = m_oCalibData[nActuator_ & 0x01];
        MAT oHMatrixInv = MAT.inv(toWorldMAT(m_oCalibData));

        MAT oR = (MAT) oCCMap.get("R");
        MAT oT = (MAT) oCCMap.get("T");

        MAT oKC = (MAT) oCCMap.get("kc");
        MAT oFC = (MAT) oCCMap.get("fc");
        MAT oCC = (MAT) oCCMap.get("cc");

        MAT oPcor = m_oCalibData[0].get("Pcor");
        MAT oNcor = m_oCalibData[0].get("Ncor");

        /*
         * preproc
         */

        MAT oInO = (MAT) oCCMap.get("Ino");
        double dIno = oInO.gets(1);

        // Shifting the reference index by one moves the rotation angle by one dtheta step for
        // every actuator.
        if (!bFirstActuatorIsMin)
        {
            dIno += 1.0;
        }

        MAT oRc0 = (MAT) oCCMap.get("Rc_0");
        MAT oTc0 = (MAT) oCCMap.get("Tc_0");
        MAT oDTheta = m_oCalibData[0].get("dtheta");
        // The camera is rotated about the axis given by Pcor and Ncor by dtheta for each actuator
        // step away from Ino. For example, dtheta 0.5 with actuator 5 and Ino 3 gives 1.0.
        MAT[] oRot = rotateCamera(oRc0, oTc0, oPcor, oNcor, MAT.scalar(oDTheta) * (nActuator_ - dIno));
        MAT oRRot = oRot[0];
        MAT oTRot = oRot[1];

        /*
         * fill output image
         */

        int nPxPerLayer = ((752 / nActuatorCount_) + (752 / nGridPointCount_)) / 2 + 2;

        int nActStart = nActuatorBorderLeft_;
        // The end is capped at nGridPointCount_ - 1 because each cell also reads nAct + 1.
        int nActEnd = Math.min(nGridPointCount_ - 1, nActuatorBorderRight_);

        int nActuatorBorderLeftPx = nActuatorBorderLeft_ * nPxPerLayer;
        int nFadeInLeftPx = nFadeInLeft_ * nPxPerLayer;
        int nFadeOutRightPx = nFadeOutRight_ * nPxPerLayer;
        int nActuatorBorderRightPx = nActuatorBorderRight_ * nPxPerLayer;

        // Integer ceiling division, e.g. (10 + 3 - 1) / 3 = 4.
        int nActLast = (nGridPointCount_ + nLayerCount_ - 1) / nLayerCount_;

        // The width spans all actuator columns. The height spans nLayerCount_ rounded-up groups of
        // grid points, e.g. 10 points in 3 layers give 4 groups and 12 cells.
        BufferedImage oOutput = new BufferedImage(nActuatorCount_ * nPxPerLayer, nLayerCount_ * nActLast * nPxPerLayer,
                BufferedImage.TYPE_4BYTE_ABGR);
        int nOutputHeight = oOutput.getHeight();
        int nOutputWidth = oOutput.getWidth();

        try
        {
            int nTexSizeY = oImage_.getHeight();
            int nTexSizeX = oImage_.getWidth();
            // for each actuator position
            for (int nAct = nActStart; nAct < nActEnd; nAct++)
            {
                // for each grid column
                for (int nGridPointCol = 0; nGridPointCol < (nActuatorCount_ - 1); nGridPointCol++)
                {
                    // Points are stored column-major, one run of nGridPointCount_ entries per grid
                    // column. The four corners form one cell, and any null corner drops the whole
                    // cell.
                    Point3d oP1 = oPoints_[(nGridPointCol + 0) * nGridPointCount_ + (nAct + 0)];
                    Point3d oP2 = oPoints_[(nGridPointCol + 0) * nGridPointCount_ + (nAct + 1)];
                    Point3d oP3 = oPoints_[(nGridPointCol + 1) * nGridPointCount_ + (nAct + 0)];
                    Point3d oP4 = oPoints_[(nGridPointCol + 1) * nGridPointCount_ + (nAct + 1)];
                    if ((oP1 != null) && (oP2 != null) && (oP3 != null) && (oP4 != null))
                    {
                        // valid grid element

                        // for each row in output image
                        for (int nOutY = 0; nOutY < nPxPerLayer; nOutY++)
                        {
                            // for each col in output image
                            for (int nOutX = 0; nOutX < nPxPerLayer; nOutX++)
                            {
                                // interpolate point
                                Point3d oP = interpolate(oP1, oP2, oP3, oP4, (double) nOutY / (double) nPxPerLayer,
                                        (double) nOutX / (double) nPxPerLayer);
                                MAT oPW = MAT.MAT(oP.x, oP.y, oP.z);
                                // World grid points are taken into the calibration frame by the
                                // inverse of the world matrix before projection.
                                MAT oP_ = transform(oHMatrixInv, oPW.transp());

                                // project into the camera image with lens distortion
                                MAT oXD = oRRot.times(oP_).plus(oTRot);
                                // Perspective divide. A point with z equal to 0 in camera space
                                // gives an infinite coordinate, which the texture bounds check
                                // then rejects.
                                double dX = oXD.gets(1) / oXD.gets(3);
                                double dY = oXD.gets(2) / oXD.gets(3);
                                double dR2 = dX * dX + dY * dY;
                                double dR4 = dR2 * dR2;
                                // Radial terms kc1 and kc2 plus tangential terms kc3 and kc4. This
                                // is the same lens model the calibration data fc, cc and kc are
                                // expressed in.
                                double dDX = dX * (1.0 + oKC.gets(1) * dR2 + oKC.gets(2) * dR4)
                                        + 2.0 * oKC.gets(3) * dX * dY + oKC.gets(4) * (dR2 + 2.0 * dX * dX);
                                double dDY = dY * (1.0 + oKC.gets(1) * dR2 + oKC.gets(2) * dR4)
                                        + oKC.gets(3) * (dR2 + 2.0 * dY * dY) + 2.0 * oKC.gets(4) * dX * dY;
                                double dUD = oFC.gets(1) * dDX + oCC.gets(1);
                                double dVD = oFC.gets(2) * dDY + oCC.gets(2);

                                int nOutRow = nGridPointCol * nPxPerLayer + nOutY;
                                int nInAct = nAct * nPxPerLayer + nOutX;

                                // interpolation factor
                                double dFac = 0;
                                // Outside the actuator border the weight stays 0, so the pixel is
                                // written fully transparent. The texture colour is still sampled
                                // for it.
                                if ((nInAct >= nActuatorBorderLeftPx) && (nInAct < nActuatorBorderRightPx))
                                {
                                    // in active area
                                    if (nInAct < nFadeInLeftPx)
                                    {
                                        // rising
                                        dFac = (double) (nInAct - nActuatorBorderLeftPx)
                                                / (nFadeInLeftPx - nActuatorBorderLeftPx);
                                    }
                                    else if (nInAct > nFadeOutRightPx)
                                    {
                                        // falling
                                        dFac = (double) (nActuatorBorderRightPx - nInAct)
                                                / (nActuatorBorderRightPx - nFadeOutRightPx);
                                    }
                                    else
                                    {
                                        // constant in the middle
                                        dFac = 1.0;
                                    }
                                }

                                //
                                // pixel outside the texture
                                //

                                if ((dUD < 0.0) || (dVD < 0.0) || (dUD >= nTexSizeX) || (dVD >= nTexSizeY))
                                {
                                    // This write has no bounds guard, unlike the one at the end of
                                    // the loop, so an nInAct or nOutRow outside the output throws.
                                    // The outer catch then stops the whole remap.
                                    oOutput.setRGB(nInAct, nOutRow, 0x00000000);
                                    continue;
                                }

                                // fade out near the texture border
                                double dPxFade = 100.0;
                                // Weights fall off linearly within 100 px of each texture edge,
                                // e.g. 25 px from the left edge scales by 0.25. The factors
                                // multiply near corners.
                                if (dUD < dPxFade)
                                {
                                    dFac *= dUD / dPxFade;
                                }
                                if (dVD < dPxFade)
                                {
                                    dFac *= dVD / dPxFade;
                                }
                                if (dUD >= (nTexSizeX - dPxFade))
                                {
                                    dFac *= (nTexSizeX - dUD) / dPxFade;
                                }
                                if (dVD >= (nTexSizeY - dPxFade))
                                {
                                    dFac *= (nTexSizeY - dVD) / dPxFade;
                                }

                                // bilinear interpolation
                                int nCol00 = 0;
                                int nCol10 = 0;
                                int nCol01 = 0;
                                int nCol11 = 0;

                                // When dUD is a whole number, floor equals ceil and all bilinear
                                // weights become 0, so the pixel comes out black on that axis.
                                int nX0 = (int) Math.floor(dUD);
                                int nX1 = (int) Math.ceil(dUD);
                                int nY0 = (int) Math.floor(dVD);
                                int nY1 = (int) Math.ceil(dVD);

                                if (nX0 < 0)
                                {
                                    nX0 = 0;
                                }
                                if (nY0 < 0)
                                {
                                    nY0 = 0;
                                }
                                if (nX1 >= nTexSizeX)
                                {
                                    nX1 = nTexSizeX - 1;
                                }
                                if (nY1 >= nTexSizeY)
                                {
                                    nY1 = nTexSizeY - 1;
                                }

                                nCol00 = oImage_.getRGB(nX0, nY0);
                                nCol10 = oImage_.getRGB(nX1, nY0);
                                nCol01 = oImage_.getRGB(nX0, nY1);
                                nCol11 = oImage_.getRGB(nX1, nY1);

                                // interpolate
                                int nColor = (int) (dFac * 255.0) << 24;
                                nColor += Math.min(255,
                                        (int) (((nCol00 >> 16) & 0xff) * (nX1 - dUD) * (nY1 - dVD)
                                                + ((nCol10 >> 16) & 0xff) * (dUD - nX0) * (nY1 - dVD)
                                                + ((nCol01 >> 16) & 0xff) * (nX1 - dUD) * (dVD - nY0)
                                                + ((nCol11 >> 16) & 0xff) * (dUD - nX0) * (dVD - nY0))) << 16;
                                nColor += Math.min(255,
                                        (int) (((nCol00 >> 8) & 0xff) * (nX1 - dUD) * (nY1 - dVD)
                                                + ((nCol10 >> 8) & 0xff) * (dUD - nX0) * (nY1 - dVD)
                                                + ((nCol01 >> 8) & 0xff) * (nX1 - dUD) * (dVD - nY0)
                                                + ((nCol11 >> 8) & 0xff) * (dUD - nX0) * (dVD - nY0))) << 8;
                                nColor += Math.min(255,
                                        (int) (((nCol00 >> 0) & 0xff) * (nX1 - dUD) * (nY1 - dVD)
                                                + ((nCol10 >> 0) & 0xff) * (dUD - nX0) * (nY1 - dVD)
                                                + ((nCol01 >> 0) & 0xff) * (nX1 - dUD) * (dVD - nY0)
                                                + ((nCol11 >> 0) & 0xff) * (dUD - nX0) * (dVD - nY0)));
                                // Pixels beyond the output bounds are dropped silently rather than
                                // throwing.
                                if (nInAct >= 0 && nInAct < nOutputWidth && nOutRow >= 0 && nOutRow < nOutputHeight)
                                {
                                    oOutput.setRGB(nInAct, nOutRow, nColor);
                                }
                            } // for nOutX
                        } // for nOutY
                    }
                } // for nGridPointCol
            } // for nAct
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return oOutput;
    }

    /**
     * All images must be the same size as the first non-null one. Pixels are blended by alpha, and
     * the output has no alpha channel.
     */
    public BufferedImage sumImage(BufferedImage... oInAL_)
    {
        int nCount = oInAL_.length;
        int nHeight = 0;
        int nWidth = 0;
        for (int nI = 0; nI < nCount; nI++)
        {
            if (oInAL_[nI] != null)
            {
                nHeight = oInAL_[nI].getHeight();
                nWidth = oInAL_[nI].getWidth();
                break;
            }
        }
        // If every image is null or none is given, this builds a 0 by 0 image, which the
        // BufferedImage constructor rejects.
        BufferedImage oOutput = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_3BYTE_BGR);
        for (int nY = 0; nY < nHeight; nY++)
        {
            for (int nX = 0; nX < nWidth; nX++)
            {
                double dLum = 0.0;
                int nR = 0, nG = 0, nB = 0, nCntNotZero = 0;
                int nValidIndx = 0;
                double dB = 0.0;
                for (int nI = 0; nI < nCount; nI++)
                {
                    if (oInAL_[nI] != null)
                    {
                        int nColor = oInAL_[nI].getRGB(nX, nY);
                        double dAlpha = (nColor >> 24) & 0xff;
                        if (dAlpha != 0.0)
                        {
                            nCntNotZero++;
                            nValidIndx = nI;
                        }
                        // dB is the total alpha over all images at this pixel, in the range 0 to
                        // 255 times the image count.
                        dB = dB + dAlpha;
                    }
                }
                for (int nI = 0; nI < nCount; nI++)
                {
                    if (oInAL_[nI] != null)
                    {
                        int nColor = oInAL_[nI].getRGB(nX, nY);
                        double dAlpha = 0.0;
                        // A pixel covered by exactly one image takes that image at full strength,
                        // so a faint single layer is not darkened.
                        if ((nCntNotZero == 1) && (nI == nValidIndx))
                        {
                            dAlpha = 1;
                        }
                        else
                        {
                            dAlpha = ((nColor >> 24) & 0xff) / 255.0;
                            // Alpha is scaled up only when the total coverage is below 255, e.g.
                            // two alphas of 51 (total 102) each get 0.2 × 2.5 = 0.5. Totals above
                            // 255 are not scaled down, so the sum can exceed 255 and is clamped
                            // below.
                            if (dB < 255.0 && dB > 0.0)
                            {
                                dAlpha *= 255.0 / dB;
                            }
                        }
                        nR += (int) ((dAlpha * ((nColor >> 16) & 0xff)) + 0.5);
                        nG += (int) ((dAlpha * ((nColor >> 8) & 0xff)) + 0.5);
                        nB += (int) ((dAlpha * ((nColor >> 0) & 0xff)) + 0.5);
                    }
                }
                // Clamp before masking, or values above 255 would wrap.
                if (nR > 255) nR = 255;
                if (nG > 255) nG = 255;
                if (nB > 255) nB = 255;
                oOutput.setRGB(nX, nY, ((nR & 0xff) << 16) + ((nG & 0xff) << 8) + (nB & 0xff));
            }
        }
        return oOutput;
    }
}
