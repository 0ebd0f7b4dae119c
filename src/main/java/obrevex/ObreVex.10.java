package obrevex;

import drabero.CalibrationToolkit;
import drabero.ChessBoardDetector;
import drabero.CornerDetector;
import drabero.CornerFinder;
import drabero.Undistorter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import tallelio.MAT;

public class ObreVex {

public class CalibrationWorker implements Runnable {

    int camNo = 0;
    int acceptedImages = 0;
    MAT Ino = null;
    MAT Lno = null;
    MAT LP = null;
    LinkedList<LinkedList<Point2d>> x = null;
    LinkedList<LinkedList<Point3d>> X = null;
    int width = 0;
    int height = 0;
    int lastOKImg = 0; // last image appended in order
    double sharpnessValue;
    CountDownLatch m_cameraDoneSignal;
    CountDownLatch m_laserDoneSignal;
    String dataDir;
    MAT R0 = null;
    MAT T0 = null;
    MAT Pcor0 = null;
    MAT Ncor0 = null;
    MAT Ng0 = null;
    double pg0 = 0.0d;
    MAT Ng = null;
    double pg = 0.0d;
    int firstImageNo;

    public class CalibrationCameraWorker implements Runnable {

        /**
         * Set when the worker is created, from the enclosing camNo at that moment.
         */
        Color color = (camNo == 0) ? (Color.red) : (Color.green);
        String calFileName = null;
        Semaphore sem = null;
        Thread tc = null;

        public CalibrationCameraWorker(String calFileName, Semaphore sem) {
            this.calFileName = calFileName;
            this.sem = sem;
            // The thread starts inside the constructor, so all fields have to be assigned before
            // this line.
            tc = new Thread(this);
            tc.start();
        }

        @Override
        public void run() {
            boolean frameOk;
            for (int imgNo = 0; imgNo < (NUMBER_OF_CALIBRATION_IMAGES / 4); imgNo++) {
                // On cancel the worker returns without counting down m_cameraDoneSignal.
                if (m_canceled) {
                    return;
                }
                try {
                    // Calibration frames are numbered in groups of four, with frames 2 and 3 of
                    // each group for chessboard images of camera 0 and camera 1. Example: imgNo 5
                    // on camera 1 gives 5*4+2+1 = 23.
                    int frameNo = imgNo * 4 + 2 + camNo;
                    String fileName = String.format("image%03d", frameNo);
                    File file = new File(dataDir + File.separator + fileName + ".raw");
                    if (!((camNo == 0)
                            ? ((frameNo >= CAM_0_CALIB_CHESSBOARD_RANGE[0]) && (frameNo <= CAM_0_CALIB_CHESSBOARD_RANGE[1]))
                            : ((frameNo >= CAM_1_CALIB_CHESSBOARD_RANGE[0]) && (frameNo <= CAM_1_CALIB_CHESSBOARD_RANGE[1])))) {
                        continue;
                    }
                    boolean tmpf = tryThisFrame(frameNo);
                    if (tmpf == false) {
                        continue;
                    }
                    lprintf("  Camera calibration: file '%s' ", file.getAbsolutePath());
                    frameOk = false;
                    BufferedImage m = null;
                    m = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                    if (m != null) {
                        height = m.getHeight();
                        width = m.getWidth();
                        BufferedImage m1 = bayerDemosaicAHD(m);
                        writeImage(true, "debayered", fileName, m1);
                        BufferedImage m2 = convertToGray(m1);
                        BufferedImage m3 = equalize(m2);
                        writeImage(true, "gray", fileName, m3);
                        // sharpness is measured on two fixed frames only
                        if ((frameNo == 198) || (frameNo == 199)) {
                            BufferedImage m7 = CornerDetector.findSharpEdges(CornerDetector.conv2UShort(m3));
                            writeImage(true, "sharpness", fileName, m7);
                            sharpnessValue = mean2D(m7);
                            lprintf(" cam %d sharpnessValue %f ", camNo, sharpnessValue);
                        }
                        // Harris-type candidates are filtered by the local chessboard pattern test
                        // before board detection to cut down false corners.
                        LinkedList<Point2d> pl = (new CornerDetector()).findCorners(m3, 0.05, 1000);
                        BufferedImage m8 = markPoints(m3, pl, Color.RED, 1);
                        writeImage(true, "harris", fileName, m8);
                        LinkedList<Point2d> pl2 = new LinkedList<Point2d>();
                        for (Point2d p : pl) {
                            // Coordinates are rounded to the nearest pixel for the pattern check.
                            if (ChessBoardDetector.checkControlPoint(m3, (int) (p.x + 0.5), (int) (p.y + 0.5)) == true) {
                                pl2.add(p);
                            }
                        }
                        BufferedImage m9 = markPoints(m3, pl2, Color.RED, 1);
                        writeImage(true, "reducedCornerList", fileName, m9);
                        ChessBoardDetector cbd = new ChessBoardDetector();
                        LinkedList[] chb = cbd.findChessBoard(m3, pl2);
                        LinkedList chb3D = null;
                        if (chb != null) {
                            // Corners are refined to subpixel precision, and the board is detected
                            // again on the refined points so that chb[0] and chb[1] match.
                            LinkedList<Point2d> np = CornerFinder.cornerFinder2(chb[0], m3, 3, 3, 1.0, 1.0);
                            long startTime = System.currentTimeMillis();
                            for (Point2d p : np) {
                                ChessBoardDetector.getAccurateControlPoint(m3, p, 3);
                            }
                            lprintf("\n7. getAccurateControlPoint took: " + (System.currentTimeMillis() - startTime) + " ms\n");
                            cbd = new ChessBoardDetector();
                            chb = cbd.findChessBoard(m3, np);
                        }
                        if (chb != null) {
                            BufferedImage m10 = markPoints(m3, chb[0], chb[1], Color.RED, 1);
                            writeImage(true, "chessboard", fileName, m10);
                            // Board model points lie in the plane z = 0.
                            chb3D = new LinkedList<Point3d>();
                            for (Point2d p : (LinkedList<Point2d>) chb[1]) {
                                Point3d P = new Point3d(p.x, p.y, 0.0d);
                                chb3D.add(P);
                            }
// save data to global variables
                            try {
                                sem.acquire();
                            } catch (InterruptedException ex) {
                                lprintf("Semaphore acquire failed");
                            }
                            // The two camera-calibration workers for one camera share lastOKImg
                            // and the lists through the semaphore. A frame not above the last
                            // appended one has to be inserted in order instead of appended.
                            if (lastOKImg >= frameNo) {
                                lprintf(" reordering ");
// fix idependent sorting of cameras
                                for (int k = 1; k <= acceptedImages; k++) {
                                    if (((int) Ino.gets(k)) > frameNo) {
                                        int[] tmpn = MAT.toIntArray(Ino);
                                        Ino = MAT.MAT();
                                        // Builds Ino one entry longer than before. Index k-1 takes
                                        // frameNo, earlier indices copy tmpn[d] and later ones
                                        // copy tmpn[d-1].
                                        for (int d = 0; d <= tmpn.length; d++) {
                                            if (d < k - 1) {
                                                Ino = MAT.MAT(Ino, MAT.MAT(Integer.valueOf(tmpn[d])));
                                            } else if (d > k - 1) {
                                                Ino = MAT.MAT(Ino, MAT.MAT(Integer.valueOf(tmpn[d - 1])));
                                            } else {
                                                Ino = MAT.MAT(Ino, MAT.MAT(Integer.valueOf(frameNo)));
                                            }
                                        }
                                        x.add(k - 1, chb[0]);
                                        X.add(k - 1, chb3D);
                                        break;
                                    }
                                }
                                lprintf("  -Camera calibration        Ino = %s", Ino.toString());
                            } else {
                                lprintf(" order ok ");
                                System.out.println("\nlastOKImg = " + lastOKImg + " imageNo = " + frameNo);
                                Ino = MAT.MAT(Ino, MAT.MAT(Integer.valueOf(frameNo)));
                                x.add(chb[0]);
                                X.add(chb3D);
                                lastOKImg = frameNo;
                            }
                            acceptedImages++;
                            sem.release();
                            frameOk = true;
                        }
                    } else {
                        // Inside this else branch m is null, so the return always happens here.
                        // The done latch is then not counted down.
                        if ((m == null) || (m_canceled)) {
                            lprintf("  Camera calibration: file '%s' does not exist or calibration canceled!", file.getAbsolutePath());
                            return;
                        }
                    }
                    ledProgress();
                    if (frameOk == true) {
                        lprintf("OK\n");
                    } else {
                        lprintf("Fail\n");
                    }
                } catch (Exception e) {
                    lprintf("\n" + e.toString());
                    e.printStackTrace(m_Log);
                }
            }
            // Counted down once per worker after all of its frames, including frames that failed
            // with an exception.
            m_cameraDoneSignal.countDown();
        }
    }

    public class CalibrationLaserWorker implements Runnable {

        Color color = (camNo == 0) ? (Color.red) : (Color.green);
        String calFileName = null;
        Semaphore sem = null;
        Thread tc = null;
        int laserThreshold = 20;
        Map<String, MAT> cal = null;
        double dtheta = 1.0d;
        MAT Pcor = null;
        MAT Ncor = null;
        double fcx;
        double fcy;
        double ccx;
        double ccy;

        public CalibrationLaserWorker(String laserFileName, Semaphore sem, int LaserThreshold, Map<String, MAT> Cal, double DTheta, MAT PCor,
                MAT NCor, double FCx, double FCy, double CCx, double CCy) {
            this.calFileName = laserFileName;
            this.sem = sem;
            this.laserThreshold = LaserThreshold;
            this.cal = Cal;
            this.dtheta = DTheta;
            this.Pcor = PCor;
            this.Ncor = NCor;
            this.fcx = FCx;
            this.fcy = FCy;
            this.ccx = CCx;
            this.ccy = CCy;
            tc = new Thread(this);
            tc.start();
        }

        @Override
        public void run() {
            boolean frameOk;
            Undistorter udst = new Undistorter(cal);
            for (int imgNo = 0; imgNo < (NUMBER_OF_CALIBRATION_IMAGES / 4); imgNo++) {
                try {
//frame numbering 
//0 4 8 12    % camera 0
//1 5 9 13 17   % camera 1
                    int frameNo = imgNo * 4 + camNo;
                    int nimg = MAT.iscalar(cal.get("n_ima"));
                    // Laser frames outside the span of chessboard frames accepted in the
                    // calibration are skipped, because no chessboard pose lies on both sides to
                    // extrapolate from. Ino is 1-based and sorted, so gets(1) and gets(nimg) are
                    // its ends.
                    if ((frameNo < cal.get("Ino").gets(1)) || (frameNo > cal.get("Ino").gets(nimg))) {
                        continue;
                    }
                    String fileName = String.format("image%03d", frameNo);
                    File file = new File(dataDir + File.separator + fileName + ".raw");
                    if (!((camNo == 0)
                            ? ((frameNo >= CAM_0_CALIB_LASER_RANGE[0]) && (frameNo <= CAM_0_CALIB_LASER_RANGE[1]))
                            : ((frameNo >= CAM_1_CALIB_LASER_RANGE[0]) && (frameNo <= CAM_1_CALIB_LASER_RANGE[1])))) {
                        continue;
                    }
                    boolean tmpf = tryThisFrame(frameNo);
                    if (tmpf == false) {
                        continue;
                    }
                    frameOk = false;
                    lprintf("  Laser calibration: file '%s' ", file.getAbsolutePath());
                    BufferedImage m = null;
                    m = readRawImage(file, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                    // readRawImage may return null, and the null test on the next line comes after
                    // these dereferences. For that reason a missing file ends in the catch block,
                    // not in the return below.
                    height = m.getHeight();
                    width = m.getWidth();
                    // A canceled run also ends this worker here, through the return in the else
                    // branch, without counting down the done latch.
                    if ((m != null) && (!m_canceled)) {
                        m = bayerDemosaicAHD(m);
                        writeImage(true, "debayered", fileName, m);
                        BufferedImage undistorted = udst.undistortImage(m, 1);
                        writeImage(true, "undistorted", fileName, undistorted);

                        m_laserUniformityImg = maxGreenImage(m_laserUniformityImg, undistorted);

                        m = LaserDetector.segmentImage(undistorted, CALIB_LASER_COLOR_THRESHOLD, laserThreshold);
                        writeImage(true, "segmented", fileName, m);
                        m = LaserDetector.medianFilterImage(m, 3);
                        writeImage(true, "filtered", fileName, m);

                        MAT laserCenter = LaserDetector.findLaserCenter(m, LASER_MIN_YPOS[camNo], LASER_MAX_YPOS[camNo], LASER_MAX_WIDTH);
                        LaserDetector.markLaserCenter(laserCenter, undistorted);
                        writeImage(true, "laser", fileName, undistorted);

// check if laser points lay on laser plane
// use second chess board function instead  ?
                        int refIma = 1;
                        // Selects the first accepted chessboard frame above frameNo, or the last
                        // one if none is higher, as the pose to rotate from.
                        for (int rimg = 1; rimg <= nimg; rimg++) {
                            if (frameNo < cal.get("Ino").gets(rimg)) {
                                refIma = rimg;
                                break;
                            } else {
                                refIma = rimg;
                            }
                        }
                        lprintf("imageNo: %d, refIma: %d\n", frameNo, refIma);
                        MAT R1 = cal.get("Rc_" + refIma);
                        MAT T1 = cal.get("Tc_" + refIma);
                        // The pose of refIma is rotated by dtheta per frame of difference to reach
                        // this frame. A frame 3 below its reference gives d = -3*dtheta.
                        double d = (dtheta) * ((frameNo - cal.get("Ino").gets(refIma))); // correct absolute positioning
                        MAT[] RT = rotateCamera(R1, T1, Pcor, Ncor, d);
                        R1 = RT[0];
                        T1 = RT[1];
// homogeneous transform [R T; 0 0 0 1]
                        MAT RT2 = MAT.MAT(R1, T1);
                        // Stacks the three rows of [R T] on the row 0 0 0 1 to get the 4x4
                        // transform whose inverse is used for laser point separation.
                        MAT RT3 = MAT.MAT(RT2.get(Integer.valueOf(1), MAT.$), MAT.$, RT2.get(Integer.valueOf(2), MAT.$),
                                MAT.$, RT2.get(Integer.valueOf(3), MAT.$), MAT.$,
                                MAT.MAT(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(1)));
                        MAT RT3inv = MAT.inv(RT3);
                        MAT tvec = RT3.get(MAT.range(1, 3), 4);
                        MAT Nvec = RT3.get(MAT.range(1, 3), 3);
                        // Plane through tvec with normal Nvec, written as N.x + p = 0, so p =
                        // -N.t.
                        double pvec = -MAT.scalar(MAT.dot(Nvec, tvec));
                        LinkedList<Point2d> sl = separateLaserPoints2(laserCenter, RT3inv, pvec, Nvec, ccx, ccy, fcx, fcy, undistorted, undistorted);
                        writeImage(true, "points", fileName, undistorted);
                        if (sl.isEmpty() == false) {
                            try {
                                sem.acquire();
                            } catch (InterruptedException iex) {
                            }
                            // Only the first laser frame to get here, whichever worker it comes
                            // from, fixes the reference pose R0/T0 and the axis and laser plane in
                            // its camera coordinates. Every later frame is expressed relative to
                            // it, so this must happen under the semaphore.
                            if (T0 == null) {
                                R0 = cal.get("Rc_" + refIma);
                                T0 = cal.get("Tc_" + refIma);
                                double d0 = (dtheta) * ((frameNo - cal.get("Ino").gets(refIma))); // correct absolute positioning
                                RT = rotateCamera(R0, T0, Pcor, Ncor, d0);
                                R0 = RT[0];
                                T0 = RT[1];
                                Pcor0 = CalibrationToolkit.toCamera(Pcor, R0, T0);
                                Ncor0 = CalibrationToolkit.toCamera(Ncor.plus(Pcor), R0, T0).minus(Pcor0);
                                firstImageNo = frameNo;
// laser plane Ng0,pg0 in the camera coordinates of the first accepted image
                                MAT PG1 = Ng.times(-pg);
                                MAT ngg = Ng.plus(PG1);
                                MAT PG2 = CalibrationToolkit.toCamera(PG1, R0, T0);
                                MAT PG3 = CalibrationToolkit.toCamera(ngg, R0, T0);
                                Ng0 = PG3.minus(PG2);
                                pg0 = -MAT.scalar(MAT.dot(Ng0, PG2));
                            }
                            sem.release();
// compute coordinates in camera 0 coordinates (observed from camera I0)
                            double dno = (frameNo - firstImageNo) * dtheta;
                            RT = rotateCamera(R0, T0, Pcor, Ncor, dno);
                            MAT Prot = rotateAboutAxisMAT(Pcor0, Ncor0, dno);
                            // The laser plane is moved the same way as above, by rotating a point
                            // and the point plus the normal about the turntable axis.
                            MAT PTG = Ng0.times(-pg0);
                            MAT PTGn = Ng0.plus(PTG);
                            MAT PG1 = transform(Prot, PTG);
                            MAT PG2 = transform(Prot, PTGn);
                            MAT Ng5 = PG2.minus(PG1);
                            double pg5 = -MAT.scalar(MAT.dot(Ng5, PG1));
                            // LP and Lno are shared by both laser workers, so appends are
                            // serialised. The points of one frame are appended as a block.
                            try {
                                sem.acquire();
                            } catch (Exception ec) {
                            }
                            for (Point2d p : sl) {
                                // Normalised image coordinates from the pinhole intrinsics. The
                                // ray from the camera origin through (xc, yc, 1) is cut with the
                                // laser plane.
                                double xc = (p.x - ccx) / fcx;
                                double yc = (p.y - ccy) / fcy;
                                MAT Q = MAT.MAT(Double.valueOf(xc), Double.valueOf(yc), Integer.valueOf(1)).transp();
                                MAT t0 = MAT.MAT(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0)).transp();
// plane parameteres for frameNo 
                                MAT exp2 = CalibrationToolkit.linePlaneIntersection(Q, t0, Ng5, pg5);
                                LP = MAT.MAT(LP, exp2);
                            }
                            Lno = MAT.MAT(Lno, MAT.MAT(Integer.valueOf(frameNo)));
                            sem.release();
                            frameOk = true;
                        }
                        laserProgress();
                        if (frameOk == true) {
                            lprintf("OK\n");
                        } else {
                            lprintf("Fail\n");
                        }
                    } else {
                        if ((m == null) || (m_canceled)) {
                            lprintf("  Laser calibration: ERROR: file '%s' NOT FOUND or calibration canceled", file.getAbsolutePath());
                            return;
                        }
                    }
                } catch (Exception e) {
                    lprintf("\n" + e.getLocalizedMessage());
                    e.printStackTrace();
                    e.printStackTrace(m_Log);
                }
            }
            m_laserDoneSignal.countDown();
        }
    }
}
    private static int[] CAM_0_CALIB_CHESSBOARD_RANGE = {0, 415};
    private static int[] CAM_1_CALIB_CHESSBOARD_RANGE = {0, 415};
    private static int[] CAM_0_CALIB_LASER_RANGE = {184, 304};
    private static int[] CAM_1_CALIB_LASER_RANGE = {113, 233};
    private int CALIB_IMAGE_WIDTH = 752; // in pixels
    private int CALIB_IMAGE_HEIGHT = 480;
    private int NUMBER_OF_CALIBRATION_IMAGES = 400;
    private int[] LASER_MIN_YPOS = {0, 0};
    private int[] LASER_MAX_YPOS = {LASER_IMAGE_HEIGHT - 1, LASER_IMAGE_HEIGHT - 1};
    public int CALIB_LASER_COLOR_THRESHOLD = 235;
    private int LASER_MAX_WIDTH = 20;
    private static PrintStream m_Log;
    private boolean m_canceled = false;
    BufferedImage m_laserUniformityImg = null;

}
