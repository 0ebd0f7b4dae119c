package obrevex;

import drabero.CalibrationToolkit;
import drabero.ChessBoardDetector;
import drabero.Undistorter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import tallelio.MAT;

public class ObreVex
{
    private int[] LASER_MIN_YPOS = {0, 0};
    private int[] LASER_MAX_YPOS = {LASER_IMAGE_HEIGHT - 1, LASER_IMAGE_HEIGHT - 1};
    private int CALIB_IMAGE_WIDTH = 752;
    private int CALIB_IMAGE_HEIGHT = 480;
    private int NUMBER_OF_CALIBRATION_IMAGES = 400;
    private int LASER_MAX_WIDTH = 20;
    
    private double[][] GRID_SAMPLE_POINTS_FOR_WB = new double[][] {{1.5},{0.5}};
    
    private static PrintStream m_Log;

    private boolean m_canceled = false;

    
    private MAT[] calculateCamMotion(Map<String, MAT> calibration) {        
        int n_ima = MAT.iscalar(calibration.get("n_ima"));

        MAT OC = MAT.MAT(0, 0, 0).transp();

        MAT[] tp = new MAT[n_ima];
        MAT[] rp = new MAT[n_ima];
        MAT[] Cp = new MAT[n_ima];
        MAT[] Np = new MAT[n_ima];
        double[] AC = new double[n_ima];

        int[] Ino = null;
        try {
            Ino = MAT.toIntArray(calibration.get("Ino"));
        } catch (NullPointerException npe) {
            // A calibration without Ino cannot be related to image numbers, so the method returns
            // null.
            return null;
        }

        MAT pos = MAT.MAT();
        for (int i = 0; i < n_ima; i++) {
            tp[i] = calibration.get("Tc_"+(i+1));
            rp[i] = calibration.get("Rc_"+(i+1));
            // Camera centre of image i in the calibration frame, found by mapping the camera-frame
            // origin OC. The centres are appended as columns to pos for the circle fit.
            Cp[i] = CalibrationToolkit.toCalib(OC, rp[i], tp[i]);
            pos = MAT.MAT(pos, Cp[i]);
        }

        // The circle fit returns the centre, the normal and the axis direction, in that order,
        // which the casts below depend on.
        Object retv [] = CalibrationToolkit.circleFit3D(pos);

        MAT Pcor  = (MAT)(retv[0]);
        MAT Ncor  = (MAT)(retv[1]);
        MAT rrot0 = (MAT)(retv[2]);

        // Keep direction for now
        if (rrot0.gets(2) < 0) {
            rrot0 = rrot0.times(-1);
        }
        
        // Now center origin at rotation axis
        for (int i = 0; i < n_ima; i++) {
            MAT P0 = Cp[i].minus(Pcor);
            Np[i] = P0.times(1.0 / MAT.norm(P0));
            // Clamping the dot product to 1 stops rounding just above 1 from turning acos into
            // NaN. AC[0] is always 0 because each angle is measured from the first image's
            // direction.
            AC[i] = MAT.acos(MAT.min(1.0, MAT.scalar(MAT.dot(Np[i], Np[0]))));
        }

        double minval = 100;
        double maxval = 0;
        double meanval = 0;
        for (int i = 1; i < n_ima; i++) {
            // Angle change per image-number step, so gaps in Ino are allowed. For example, AC
            // going from 0.0 to 0.1 between Ino 10 and 12 gives 0.05 rad per step. Equal
            // neighbouring Ino values divide by zero, and with a single image the mean below
            // divides by zero as well.
            double slope = (AC[i] - AC[i-1]) / (Ino[i] - Ino[i-1]);
            if (slope < minval) {
                minval = slope;
            }
            if (slope > maxval) {
                maxval = slope;
            }
            meanval += slope;
        }
        meanval /= (n_ima - 1);
        
        MAT rrot = calibration.get("Rc_1");
        MAT initial_t = calibration.get("Tc_1");
        Point3d center = new Point3d(Pcor.gets(Integer.valueOf(1)), Pcor.gets(Integer.valueOf(2)), Pcor.gets(Integer.valueOf(3)));
        for (int i = 1; i <= n_ima; i++) {
            double delta_ac = AC[i-1] - AC[0];
            MAT rot = calibration.get("Rc_"+i);
            MAT trans = calibration.get("Tc_"+i);
            MAT[] camPosture = rotateCamera(rrot, initial_t, Pcor, rrot0, delta_ac);
        }

        MAT retv3[] = { Pcor, Ncor, rrot0, MAT.MAT(meanval), MAT.MAT(minval), MAT.MAT(maxval) };
        return retv3;
    }
    
    public static MAT[] rotateCamera(MAT origRotation, MAT origTranslation, MAT pRotationCenter, MAT rRotationAxis, double angleRad) {
        // Camera modelview is assumed to be of form: model view = [ rot_matrix | translation ]
        // Rotation of camera about an axis, specifed by normal vector and rotation center,
        // by some amount specified in radians.

        MAT rotationMatrix = rotateAboutAxisMAT(rRotationAxis, -angleRad);

        // The camera rotates by the inverse of the world rotation, hence the negated angle and the
        // transpose.
        MAT rotation = origRotation.times(rotationMatrix.transp());

        // The camera centre in world coordinates is -R^T * t.
        MAT camPos = origRotation.transp().times(origTranslation).times(-1);
        // Rotate the camera centre about the axis through pRotationCenter.
        MAT p3 = pRotationCenter.plus(rotationMatrix.times(camPos.minus(pRotationCenter)));
        // New translation t' = -R' * c', which keeps the [R | t] model-view form.
        MAT translation = rotation.times(p3).times(-1);

        return new MAT[] { rotation, translation };
    }
    
    public static String calFileName(String dirName, int cam) {
        // For example, calFileName("data", 0) gives data/calibration-cam-0.mat on systems that use
        // "/" as the separator.
        return dirName + File.separator + "calibration-cam-" + cam + ".mat";
    }
    
    private void undistortImage(Map<String, MAT> calibration, int imageNum, String calImageDir) throws Exception {
        Undistorter undistorter = new Undistorter(calibration);
        
        // Image names are zero-padded to three digits, so 7 gives image007. Larger numbers are not
        // cut, so 1234 gives image1234.
        String imageBasename = String.format("image%03d", imageNum);
        File rawImageFile = new File(calImageDir + File.separator + imageBasename + ".raw");
        BufferedImage rawImage = null;

        rawImage = readRawImage(rawImageFile, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);

        if (rawImage != null && !m_canceled) {
            BufferedImage debayered = bayerDemosaicAHD(rawImage);
            
            writeImage(true, "debayered", imageBasename, debayered);
            
            // The scale argument 1 keeps the undistorted image at the input size.
            BufferedImage undistored = undistorter.undistortImage(debayered, 1);
            writeImage(false, "undistorted", imageBasename, undistored);
        }
    }
    
    private void calibrateWithGMLCoords(String calImageDir, String calDataDir, String gmlCalDir, boolean cleanResultDir) throws Exception {
        cleanResultDir(calDataDir, cleanResultDir);
        openLog(calDataDir);
        
        Map[] calibrations = new Map[2];
        
        for (int cam = 0; cam <= 1; ++cam)
        {
            lprintf("Processing data from camera %d\n", cam);
            
            // Red marks camera 0 and green marks camera 1.
            Color markColor = (cam == 0) ? Color.RED : Color.GREEN;
            
            String matFile = calFileName(calDataDir, cam);
            LinkedList<LinkedList<Point2d>> xs = new LinkedList<LinkedList<Point2d>>();
            LinkedList<LinkedList<Point3d>> Xs = new LinkedList<>();
            MAT lineNumbers = MAT.MAT();
            MAT Lno = MAT.MAT();
            int n_ima = 0;
            int n_laser = 0;
            int n_calib = 0;
            // getCanonicalPath throws IOException for a path that cannot be resolved, which aborts
            // before any calibration work.
            new File(calImageDir).getCanonicalPath();

            Map m = MAT.load(calFileName(gmlCalDir, cam));

            lprintf(" Performing camera calibration next\n");

            // First the normal camera calibration
            for (int i = 0; i < 1; i++) {
                try {
                    n_ima = MAT.iscalar(m.get("n_ima"));

                    for (int ima = 0; ima < n_ima; ++ima) {
                        // MAT keys are 1-based, so image ima is stored under x_(ima+1). Row 1
                        // holds the u coordinates and row 2 the v coordinates.
                        MAT x = (MAT) m.get("x_"+String.valueOf(ima+1));

                        LinkedList<Point2d> xlist = new LinkedList<Point2d>();

                        for (int col = 0; col < MAT.columns(x); ++col) {
                            xlist.add(new Point2d(x.gets(Integer.valueOf(1), Integer.valueOf(col+1)), x.gets(Integer.valueOf(2), Integer.valueOf(col+1))));
                        }

                        xs.add(xlist);
                    }

                    for (int ima = 0; ima < n_ima; ++ima) {
                        MAT X = (MAT) m.get("X_"+String.valueOf(ima+1));

                        LinkedList<Point3d> Xlist = new LinkedList<>();

                        for (int col = 0; col < MAT.columns(X); ++col) {
                            Xlist.add(new Point3d(X.gets(Integer.valueOf(1), Integer.valueOf(col+1)), X.gets(Integer.valueOf(2), Integer.valueOf(col+1)), X.gets(Integer.valueOf(3), Integer.valueOf(col+1))));
                        }

                        Xs.add(Xlist);

                        ++n_calib;
                    }
                    
                    lineNumbers =  (MAT) m.get("Ino");
                } catch (Exception e) {
                    lprintf("\n");
                    e.printStackTrace(m_Log);
                }
            }

            lprintf(" Computing camera calibration\n");

            // These dimensions are the same as CALIB_IMAGE_WIDTH and CALIB_IMAGE_HEIGHT.
            Map calib = CalibrationToolkit.calibrate(n_calib, xs, Xs, lineNumbers, 752, 480);
            
            calibrations[cam] = calib;

            int[] black = {0,0,0};
            
            // Determine white mark sample pts
            int[] white = getWhiteBalanceValues(calib, calImageDir, GRID_SAMPLE_POINTS_FOR_WB);
            
            // The black level is fixed at zero. Both samples are stored as column vectors.
            calib.put("blackSample", MAT.MAT(black[0], black[1], black[2]).transp());
            calib.put("whiteSample", MAT.MAT(white[0], white[1], white[2]).transp());
            
            MAT[] circlefit = calculateCamMotion(calib);
            MAT Pcor = circlefit[0];
            MAT Ncor = circlefit[1];
            MAT rrot0 = circlefit[2];
            double deltatheta = MAT.scalar(circlefit[3]);
            MAT rotAxis = MAT.MAT(0, 0, 1).transp();
            
            
            double angle = 0;
            
            // Fine laser calibration
            MAT Rtl = null;
            MAT Ttl = null;
            MAT Xtl = null;
            MAT Ntl = null;
            MAT vtl = null;
            double dtl = 0;
            // MAT indices are 1-based, so this is the first calibrated image number.
            int prevIno = MAT.iscalar(((MAT) calib.get("Ino")).get(1));
            
            MAT fc = (MAT)calib.get("fc");
            MAT cc = (MAT)calib.get("cc");
            double fcx = MAT.scalar(fc.get(1));
            double fcy = MAT.scalar(fc.get(2));
            double ccx = MAT.scalar(cc.get(1));
            double ccy = MAT.scalar(cc.get(2));
                        
            // The white balancer reads whiteSample from calib, so it has to be created after the
            // put above.
            WhiteBalancer whiteBalancer = new WhiteBalancer(calib, 1.0);
            Undistorter undistorter = new Undistorter(calib);
            
            MAT linePoints = MAT.MAT();
            
            lprintf(" Performing laser calibration next\n");
            for (int i = 0; i < NUMBER_OF_CALIBRATION_IMAGES / 4; i++) {
                try {
                    // Images from the two cameras are interleaved in groups of four. Camera 0
                    // reads images 0, 4, 8, ... and camera 1 reads 1, 5, 9, ..., so the loop
                    // visits 100 images per camera when there are 400 in total.
                    int ino = i*4+cam;
                    
                    String imageBasename = String.format("image%03d", ino);
                    File rawImageFile = new File(calImageDir + File.separator + imageBasename + ".raw");
                    BufferedImage rawImage = null;
                    boolean laserImageFound = false;
                    lprintf("  Laser calibration: file '%s' ", rawImageFile.getAbsolutePath());
                    BufferedImage laserImage = readRawImage(rawImageFile, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                    int imgHeight = laserImage.getHeight();
                    int imgWidth = laserImage.getWidth();
                    if (laserImage != null && !m_canceled) {
                        BufferedImage debayered = bayerDemosaicAHD(laserImage);
                        writeImage(true, "debayered", imageBasename, debayered);
                        
                        BufferedImage whiteBalanced = whiteBalancer.getWhiteBalancedImage(debayered);
                        writeImage(true, "whiteBalanced", imageBasename, whiteBalanced);
                        
                        BufferedImage undistored = undistorter.undistortImage(whiteBalanced, 1);
                        writeImage(true, "undistorted", imageBasename, undistored);

                        BufferedImage segmented = LaserDetector.segmentImage(undistored, 255, 20);
                        writeImage(true, "segmented", imageBasename, segmented);
                        
                        BufferedImage filtered = LaserDetector.medianFilterImage(segmented, 3);
                        writeImage(true, "filtered", imageBasename, filtered);
                        
                        MAT laserCenter = LaserDetector.findLaserCenter(filtered, LASER_MIN_YPOS[cam], LASER_MAX_YPOS[cam], LASER_MAX_WIDTH);
                        LaserDetector.markLaserCenter(laserCenter, undistored);
                        writeImage(true, "laser", imageBasename, undistored);

                        LinkedList<Point2d> laserList = separateLaserPoints(laserCenter, undistored, undistored);

                        writeImage(true, "points", imageBasename, undistored);

                        if (!laserList.isEmpty()) {
                            if (Ttl == null) {
                                Rtl = (MAT)calib.get("Rc_0");
                                Ttl = (MAT)calib.get("Tc_0");
                                
                                // The first image that shows a laser anchors the pose. The camera
                                // is rotated from pose 0 by deltatheta times the number of steps
                                // since the first calibrated Ino.
                                MAT[] cameraPosture = rotateCamera(Rtl, Ttl, Pcor, rrot0, deltatheta*(ino-((MAT)calib.get("Ino")).gets(1)));
                                Rtl = cameraPosture[0];
                                Ttl = cameraPosture[1];
                                // Setting prevIno here makes deltaIno zero for the anchor image
                                // itself. Later images are rotated relative to this anchor.
                                prevIno = ino;
                                
                                Xtl = CalibrationToolkit.toCamera(Pcor, Rtl, Ttl);
                                Ntl = CalibrationToolkit.toCamera(Pcor.plus(rrot0), Rtl, Ttl).minus(Xtl);

                                MAT Ptl = rotAxis.times(-angle);
                                MAT Qtl = rotAxis.plus(Ptl);
                                MAT originTl = CalibrationToolkit.toCamera(Ptl,Rtl,Ttl);
                                vtl = CalibrationToolkit.toCamera(Qtl,Rtl,Ttl).minus(originTl);
                                // Plane constant d = -v·origin, so that points X on the laser
                                // plane satisfy v·X + d = 0 in the anchor camera frame.
                                dtl = -MAT.scalar(MAT.dot(vtl, originTl));
                            }
                            
                            double deltaIno = (ino-prevIno)*deltatheta;
                            MAT[] cameraPosture = rotateCamera(Rtl, Ttl, Pcor, rrot0, deltaIno);
                            MAT Rli = cameraPosture[0];
                            MAT Tli = cameraPosture[1];

                            // Carry the anchor laser plane along the same rotation as the camera,
                            // expressed in the current camera frame.
                            MAT Xli = rotateAboutAxisMAT(Xtl,Ntl,deltaIno);
                            MAT Pli = vtl.times(-dtl);
                            MAT Qli = vtl.plus(Pli);
                            MAT pli = transform(Xli,Pli);
                            MAT vli = transform(Xli,Qli).minus(pli);
                            // Plane constant for this image, using the same form as dtl.
                            double dli = -MAT.scalar(MAT.dot(vli,pli));
                            
                            for (Point2d laserPoint : laserList) {
                                // Normalised image coordinates. The ray through the pixel and the
                                // camera origin P0 is intersected with the current laser plane.
                                double xvalue = (laserPoint.x-ccx)/fcx;
                                double yvalue = (laserPoint.y-ccy)/fcy;
                                MAT laserPixel = MAT.MAT(xvalue, yvalue, 1).transp();
                                MAT P0 = MAT.MAT(0,0,0).transp();
                                MAT point = CalibrationToolkit.linePlaneIntersection(laserPixel,P0,vli,dli);
                                linePoints = MAT.MAT(linePoints, point);
                            }
                            
                            // Lno records which image numbers contributed points. It is saved with
                            // the calibration.
                            Lno = MAT.MAT(Lno, MAT.MAT(ino));
                            laserImageFound = true;
                        }

                        if (laserImageFound) {
                            lprintf("OK\n");
                        } else {
                            lprintf("Fail\n");
                        }
                    } else {
                        // A missing file or a cancel ends the whole method, so neither a plane fit
                        // nor a save happens for this camera.
                        lprintf("  Laser calibration: file '%s' does not exist or user canceled operation!", rawImageFile.getAbsolutePath());
                        return;
                    }
                } catch (Exception e) {
                    lprintf("\n");
                    e.printStackTrace(m_Log);
                }
            }
            
            MAT planeFit = CalibrationToolkit.planeFit(linePoints);
            MAT pFitH = CalibrationToolkit.toHessianNormalForm(planeFit);
            MAT pFitN = pFitH.get(MAT.range(1,3));
            double pFitD = pFitH.gets(4);
            MAT newDirection = MAT.MAT();
            double projdmean = 0;
            int laserN = MAT.columns(linePoints);
            for (int i = 1; i <= laserN; i++) {
                MAT Xi = linePoints.get(MAT.$, i);
                projdmean += MAT.dots(pFitN,Xi) + pFitD;
            }
            // Mean signed distance of all laser points from the first fitted plane. With no laser
            // points this divides by zero.
            projdmean = projdmean / laserN;
            double projdstddev = 0;
            for (int i = 1; i <= laserN; i++) {
                MAT Xi = linePoints.get(MAT.$, i);
                double projd = (MAT.dots(pFitN,Xi) + pFitD);
                projdstddev += (projd - projdmean) * (projd - projdmean);
            }
            // Population standard deviation of those distances.
            projdstddev = MAT.sqrt(projdstddev / laserN);
            for (int i = 1; i <= laserN; i++) {
                MAT Xi = linePoints.get(MAT.$, i);
                double projd = (MAT.dots(pFitN,Xi) + pFitD);
                // Only points whose absolute distance to the first plane is below one standard
                // deviation are kept for the second fit.
                if (MAT.abs(projd)<projdstddev)
                    newDirection = MAT.MAT(newDirection, Xi);
            }
            // The refit on the kept points gives the plane that is stored as lplane.
            MAT pFit2H = CalibrationToolkit.toHessianNormalForm(CalibrationToolkit.planeFit(newDirection));
            MAT pFit2n = pFit2H.get(MAT.range(1,3));
            double pFit2d = pFit2H.gets(4);

            calib.put("dtheta", MAT.MAT(deltatheta));
            calib.put("lplane", pFit2H);
            calib.put("Ncor", rrot0);
            calib.put("Pcor", Pcor);
            calib.put("rrot", Ncor);
            calib.put("Lno", Lno);
            
            MAT.save(matFile,calib);
        }
        
        logCalibrationResults(0);
        logCalibrationResults(1);

        closeLog();
    }

    public void saveDistortedImage(String calImageDir, int imageNum) throws Exception {
        String imageBasename = String.format("image%03d", imageNum);
        File rawImageFile = new File(calImageDir + File.separator + imageBasename + ".raw");

        BufferedImage rawImage = null;

        rawImage = readRawImage(rawImageFile, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);

        BufferedImage debayered = bayerDemosaicAHD(rawImage);
        
        try {
            ImageIO.write(debayered, "png", new File("C:\\distorted_" + imageBasename + ".png"));
        } catch (Exception e) {
            e.printStackTrace(m_Log);
            e.printStackTrace();
        }
    }

    public void reprojectCalPoints(String calImageDir, String calDataDir, String saveDir, int saveImageNum, int reprojImageNum) throws Exception {
        String matFile = calFileName(calDataDir, saveImageNum);
        Map calib = MAT.load(matFile);
        
        Undistorter undistorter = new Undistorter(calib);
        
        String imageBasename = String.format("image%03d", reprojImageNum);
        File rawImageFile = new File(calImageDir + File.separator + imageBasename + ".raw");

        BufferedImage rawImage = null;

        rawImage = readRawImage(rawImageFile, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);

        if (rawImage != null && !m_canceled) {
            BufferedImage debayered = bayerDemosaicAHD(rawImage);
            
            MAT cc = (MAT)calib.get("cc");
            MAT fc = (MAT)calib.get("fc");
            MAT alpha_c = (MAT)calib.get("alpha_c");

            // Intrinsic matrix, with rows separated by MAT.$: [fc1, alpha_c*fc1, cc1; 0, fc2, cc2;
            // 0, 0, 1].
            MAT A = MAT.MAT(fc.gets(Integer.valueOf(1),Integer.valueOf(1)),
                            alpha_c.gets(Integer.valueOf(1),Integer.valueOf(1)) * fc.gets(Integer.valueOf(1),Integer.valueOf(1)),
                            cc.gets(Integer.valueOf(1),Integer.valueOf(1)), MAT.$, 0.0,
                            fc.gets(Integer.valueOf(2),Integer.valueOf(1)), cc.gets(Integer.valueOf(2),Integer.valueOf(1)), MAT.$, 0, 0, 1);

            MAT[] circlefit = calculateCamMotion(calib);
            
            int[] Ino = MAT.toIntArray(calib.get("Ino"));
            MAT Pcor = circlefit[0];
            // Element 2 of the circle fit is the rotation axis direction used by rotateCamera.
            MAT Ncor = circlefit[2];
            double deltaTheta = MAT.scalar(circlefit[3]);
            // The pose for reprojImageNum is obtained by rotating pose 1 by deltaTheta per image
            // step after the first Ino.
            MAT[] cameraPosture = rotateCamera((MAT)calib.get("Rc_1"), (MAT)calib.get("Tc_1"), Pcor, Ncor, deltaTheta*(reprojImageNum-Ino[0]));
            MAT camRot = cameraPosture[0];
            MAT camTrans = cameraPosture[1];
            MAT camTransform = MAT.MAT(camRot, camTrans);
            MAT A4 = A.times(camTransform);

            // Project the chessboard grid points into the image
            LinkedList<Point2d> projectPoints = new LinkedList<Point2d>();
            int xPoints = ChessBoardDetector.getXPointCount();
            int yPoints = ChessBoardDetector.getYPointCount();
            // Grid indices start at -1, so one extra row and column before the first detected
            // corner are projected too.
            for (int x = -1; x < xPoints; ++x)
            {
                for (int y = -1; y < yPoints; ++y)
                {
                    // Homogeneous board point (x, y, 0, 1) on the z = 0 board plane.
                    MAT square = MAT.MAT(x, MAT.$, y, MAT.$, 0, MAT.$, 1);
                    MAT project = A4.times(square);
                    // Perspective divide by the third homogeneous component.
                    double xr = project.gets(Integer.valueOf(1),Integer.valueOf(1)) / project.gets(Integer.valueOf(3),Integer.valueOf(1));
                    double yr = project.gets(Integer.valueOf(2),Integer.valueOf(1)) / project.gets(Integer.valueOf(3),Integer.valueOf(1));
                    projectPoints.add(new Point2d(xr, yr));
                }
            }
            
            BufferedImage undistored = undistorter.undistortImage(debayered, 1);
            undistored = markPoints(undistored, projectPoints, Color.RED, 1);

            try {
                // saveDir is joined without a separator, so it must already end with one.
                ImageIO.write(undistored, "png", new File(saveDir + imageBasename + "_" + String.valueOf(saveImageNum) + ".png"));
            } catch (Exception e) {
                e.printStackTrace(m_Log);
                e.printStackTrace();
            }
        }
    }
    
    public int[] getWhiteBalanceValues(Map<String, MAT> calibration, String calImageDir, double[][] gridSamplePoints) throws Exception
    {
        int[] ret = new int[3];
        
        MAT cc = (MAT)calibration.get("cc");
        MAT fc = (MAT)calibration.get("fc");
        MAT kc = (MAT)calibration.get("kc");
        
        int[] inos = null;
        try {
            inos = MAT.toIntArray(calibration.get("Ino"));
        } catch (NullPointerException npe) {}
        
        if (inos != null) {
            for (int i = 1; i <= inos.length; i++)
            {
                String imageBasename = String.format("image%03d", inos[i-1]);
                File rawImageFile = new File(calImageDir + File.separator + imageBasename + ".raw");
                BufferedImage rawImage = null;
                BufferedImage debayored;
                
                rawImage = readRawImage(rawImageFile, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                
                // A missing image or a cancel makes the whole method return null instead of
                // partial sums.
                if (rawImage != null && !m_canceled)
                    debayored = bayerDemosaicAHD(rawImage);
                else
                    return null;
                
                // Pose keys are 1-based and match inos[i-1].
                MAT Ri = calibration.get("Rc_" + String.valueOf(i));
                MAT Ti = calibration.get("Tc_" + String.valueOf(i));
                MAT M3 = MAT.MAT(Ri, Ti);
                
                for (int g = 0; g < gridSamplePoints[0].length; g++)
                {
                    // A board-plane sample point in square units, as homogeneous (x, y, 0, 1). Row
                    // 0 of gridSamplePoints holds the x values and row 1 the y values.
                    MAT A4 = MAT.MAT(gridSamplePoints[0][g], MAT.$, gridSamplePoints[1][g], MAT.$, 0, MAT.$, 1);
                    MAT project3 = M3.times(A4);

                    double xu = project3.gets(1,1) / project3.gets(3,1);
                    double yu = project3.gets(2,1) / project3.gets(3,1);
                    
                    // Squared radius in normalised coordinates, used by the radial terms kc1*r^2
                    // and kc2*r^4. kc3 and kc4 are the tangential terms.
                    double r2d = xu*xu + yu*yu;
                    double r4d = r2d*r2d;
                    
                    // Add radial and tangential distortion
                    double xd = xu * (1 + kc.gets(1) * r2d + kc.gets(2) * r4d) + 
                            2 * kc.gets(3) * xu * yu + 
                            kc.gets(4) * (r2d + 2 * xu * xu);
                    
                    double yd = yu * (1 + kc.gets(1) * r2d + kc.gets(2) * r4d) + 
                            kc.gets(3) * (r2d + 2 * yu * yu) + 
                            2 * kc.gets(4) * xu * yu;
                    
                    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                    // coordinates.
                    int x = (int)(fc.gets(1) * xd + cc.gets(1) + 0.5);
                    int y = (int)(fc.gets(2) * yd + cc.gets(2) + 0.5);
                    
                    int[] pixColor = sampleValue(debayored, x, y, 2);
                    int max = Math.max(pixColor[0], Math.max(pixColor[1], pixColor[2]));
                    // Scale so the brightest channel becomes 255. For example, (100, 200, 50) uses
                    // a factor of 1.275 and gives (128, 255, 64). An all-black sample keeps a
                    // factor of 1.
                    double factor = 255.0/(max == 0 ? 255 : max);
                    pixColor[0] = Math.min((int)((pixColor[0] * factor) + 0.5), 255);
                    pixColor[1] = Math.min((int)((pixColor[1] * factor) + 0.5), 255);
                    pixColor[2] = Math.min((int)((pixColor[2] * factor) + 0.5), 255);
                    
                    for (int c = 0; c < 3; c++)
                        ret[c] += pixColor[c];
                }
            }
            
            for (int c = 0; c < 3; c++)
                ret[c] /= gridSamplePoints[0].length * inos.length;
        }
        
        return ret;
    }
    
}
