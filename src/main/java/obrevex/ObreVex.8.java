package obrevex;

import static tallelio.MAT.*;

import drabero.CalibrationToolkit;
import drabero.Undistorter;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import tallelio.MAT;

public class ObreVex {

    // Laser image size parameters
    private int LASER_IMAGE_OFFSET_X = 0;
    private int LASER_IMAGE_OFFSET_Y = 0;  // Upper camera
    private int LASER_IMAGE_WIDTH = 752;
    private int LASER_IMAGE_HEIGHT = 480;
    private int LASER_MIN_YPOS[] = {0, 0};  // Default used for laser centre search
    /**
     * Derived from the initial LASER_IMAGE_HEIGHT only; changing the height later does not update
     * these bounds.
     */
    private int LASER_MAX_YPOS[] = {LASER_IMAGE_HEIGHT-1, LASER_IMAGE_HEIGHT-1};

    // Calibration image size parameters
    private int CALIB_IMAGE_WIDTH = 752;
    private int CALIB_IMAGE_HEIGHT = 480;

    // Video system parameters
    private int NUMBER_OF_CALIBRATION_IMAGES = 400;
    private int NUMBER_OF_FACE_IMAGES = 400;

    // SENSOR PARAMETERS
    private int MEASUREMENT_LASER_COLOR_THRESHOLD = 0xff;
    private int MEASUREMENT_LASER_INTENSITY_THRESHOLD = 0;
    private int LASER_MAX_WIDTH = 20;

    /**
     * Frame numbers reserved for texture capture, skipped by contour detection.
     */
    private static int[] ALL_TEXTURE_IMAGE_NUMBERS = {116,117,144,145,270,271,298,299};

    private static PrintStream m_Log;
    private String m_SerialNumber = "";
    static boolean DEBUG = true;

    private double m_ProMaxProFacePosX = 0.0;
    private double m_ProMaxProFacePosY = 0.0;
    private double m_ProMaxProFacePosZ = 0.0;
    private double m_ProMaxXrayPosX = 0.0;
    private double m_ProMaxXrayPosY = 0.0;
    private double m_ProMaxXrayPosZ = 0.0;

    private boolean m_CenterLineFilter = false;

    private int m_Action = 0;
    private boolean m_normalDir = true;
    private boolean m_canceled = false;
    private boolean m_skipCreateSurface;
    private boolean m_laserLessMode;
    private double m_progress = 0;
    private double m_goodnessValue = 0.0;
    private boolean m_finished = false;

    BufferedImage m_laserUniformityImg = null;

    private CountDownLatch m_calibrationDoneSignal;
    private CountDownLatch m_contourDoneSignal;
    private boolean[] m_reservednumbers;


    public void saveLaserProfile(BufferedImage img, String dir)
    {
        double[] laserProfile;
        final int[] pix = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        final int width = img.getWidth();
        final int height = img.getHeight();

        laserProfile = new double[width];

        for(int y = 0; y < height; y++)
        {
            for(int x = 0; x < width; x++)
            {
                 // Green is masked by 0x00ff00 but still in bits 8..15, so dividing by 65536 gives
                 // values up to 255*256/65536, about 0.996; the per-column maximum over all rows
                 // is kept.
                 if(laserProfile[x] < (pix[y*width + x] & 0x00ff00)/65536.0)
                 {
                    laserProfile[x] = (pix[y*width + x] & 0x00ff00)/65536.0;
                 }
            }
        }

        PrintWriter writer;

        try
        {
            File file = new File(dir+File.separator+"laserProfile.txt");
            writer = new PrintWriter(file);

            // One line per image column, in column order.
            for(int x = 0; x < width; x++)
            {
                writer.printf("%f\n",laserProfile[x]);
            }

            // The writer is closed before the flush call, and close already writes out buffered
            // output.
            writer.close();
            writer.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace(m_Log);
            e.printStackTrace();
        }
    }

    /**
     * Starts a background thread that calibrates and/or creates the surface, depending on the action.
     */ 
    public ObreVex(final int action, final boolean displayResults, final String facepath, final String rootdir, final String serial, final String calibpath,
    		final boolean z1,double pmpfpx,double pmpfpy,final boolean dir,double pmxprx,double pmxpry,double pmpfpz,double pmxprz, final boolean laserless )
    {
		DEBUG = z1;
		m_canceled = false;
		m_skipCreateSurface = false;
		m_Action = action;
		m_finished = false;
		m_ProMaxProFacePosX = pmpfpx;
		m_ProMaxProFacePosY = pmpfpy;
		m_ProMaxProFacePosZ = pmpfpz;
		m_ProMaxXrayPosX = pmxprx;
		m_ProMaxXrayPosY = pmxpry;
		m_ProMaxXrayPosZ = pmxprz;
		m_SerialNumber = serial;
		m_normalDir = dir;
		m_laserLessMode = laserless;

		// All work runs off the calling thread; the constructor returns immediately and callers
		// watch m_finished and m_progress.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				readParams(rootdir,"facecal"+File.separator+serial);
	
				try
				{
                    // Action 1 calibrates only, 2 calibrates then builds the surface, and 0 builds
                    // the surface only.
                    if( action == 1 || action == 2 ) // Calibrate
					{
                        m_goodnessValue = 0.0;
						cleanResultDir(rootdir+"facecal"+File.separator+serial,true);
						openLog(rootdir+"facecal"+File.separator+serial);
						calcCalibProgressTicks();
						m_laserUniformityImg = new BufferedImage(CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
						int N = 2;
						m_reservednumbers = new boolean[NUMBER_OF_CALIBRATION_IMAGES];
						// One count per calibration worker; await below blocks until each has
						// counted down.
						m_calibrationDoneSignal = new CountDownLatch( N );

						CalibrationWorker[] cw = new CalibrationWorker[N];
						for(int nn=0; nn<N; nn++)
                        {
							cw[nn] = new CalibrationWorker( nn, calibpath+"calib-data", rootdir+"facecal"+File.separator+serial );
                        }

						try
						{
							m_calibrationDoneSignal.await();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						try
						{
							logCalibrationResults(0);
							logCalibrationResults(1);
						}
						catch (Exception e)
						{

						}

						// Zero after the logging steps is taken to mean success; any other value
						// skips the goodness computation and reports failure.
						if(m_goodnessValue == 0)
						{
							String resultDir = rootdir+"facecal"+File.separator+serial;
							if(displayResults)
							{
								m_goodnessValue = displayCalibResults(resultDir);
							}
							else
							{
								m_goodnessValue = calculateCalibrationError(resultDir);
							}

							// Goodness is written into both camera calibration files so each one
							// records the same shared value.
							Map[] calib = new Map[] { MAT.load(calFileName(resultDir, 0)), MAT.load(calFileName(resultDir, 1)) };
							calib[0].put("Goodness", MAT.MAT(m_goodnessValue) );
							calib[1].put("Goodness", MAT.MAT(m_goodnessValue) );

							MAT.save(calFileName(resultDir,0),calib[0]);
							MAT.save(calFileName(resultDir,1),calib[1]);

							lprintf("\nGoodness Value = %3.5f\n", m_goodnessValue);
						}
						else
						{
							lprintf("\nCalibration Failed\n");
						}

						writeImage(true,"laserUniformity","laserUniformity",m_laserUniformityImg);
						saveLaserProfile( m_laserUniformityImg, rootdir+"facecal"+File.separator+serial );
						// Set only after the result images are written and before the log is
						// closed.
						m_progress = 100;
						closeLog();
					}

					if(action == 0 || action == 2) // Create surface
					{
						createSurface(rootdir+"facecal"+File.separator+serial,facepath+"face-data",facepath+File.separator+"face-res", true);
						
						if(displayResults)
						{
							displaySurface(facepath+File.separator+"face-res",false,false,false);
							displaySurface(facepath+File.separator+"face-res",true,false,false);
							displaySurface(facepath+File.separator+"face-res",true,true,true);
						}
					}
		
					// Set on both the normal and the exception path so a poller sees the thread
					// end either way.
					m_finished = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					m_finished = true;
				}
			}
		}).start();
    }

    public static void main(final String[] args) throws Exception 
    {
		EventQueue.invokeLater(new Runnable() 
		{
			@Override
			public void run()
			{
				long t = System.currentTimeMillis();
				try {
					String[] texts = { "20140905110622" };
					for(int n=0;n<texts.length;n++)
					{
						String rootdir = "C:\\Users\\scanuser\\Documents\\FaceScans"+File.separator;
						String serial = "testitk";
						String rawdir = rootdir+File.separator+texts[n]+File.separator;
						String serialdir = rootdir+"facecal/"+serial+File.separator;
						// Action 0 builds the surface from existing calibration without
						// recalibrating.
						new ObreVex(0,false,rawdir,rootdir,serial,serialdir,false,0,0 ,true,0,0,0,0,false);
					}

				} catch (Throwable t1)
				{
					t1.printStackTrace();
				}
				long et = System.currentTimeMillis();
				System.out.printf("Total prosessing time %1.1f sec \n",(double)((et-t)/1000.0));
			}
		});
    }

	public class LaserlessWorker implements Runnable
	{
		int camNo = 0;
		Map<String, MAT>[] cals;
		String dataDir;
		String calFileName = null;
		Semaphore sem = null;
		Thread tc = null;
		int width = 0;
		int height = 0;
	
		public LaserlessWorker( int camNo, Map<String, MAT>[] cals, String dataDir)
		{
			this.camNo = camNo;
			this.cals = cals;
			this.dataDir = dataDir;
			tc = new Thread(this);
			tc.start();
		}
	
		public void waitForWorker()
		{
			try {
				tc.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void run()
		{
			File file;
	
			double inc = 1.0/16.0;
	
			Undistorter[] undist = new Undistorter[2];
	
			undist[0] = new Undistorter(cals[0]);
			undist[1] = new Undistorter(cals[1]);

			WhiteBalancer[] wb = new WhiteBalancer[2];

			wb[0] = new WhiteBalancer(cals[0],1.0);
			wb[1] = new WhiteBalancer(cals[1],1.0);

			// Every second of the 400 captured frames belongs to this camera
			for(int captNo = this.camNo; captNo < 400; captNo += 2) {

				try
				{
					String tpath =  String.format("image%03d",captNo); 
					file = new File(this.dataDir + File.separator + tpath +".raw");
	
					lprintf("LaserlessWorker: Image file '%s'\n", file.getAbsolutePath());
	
					BufferedImage oimg = null;
					oimg = readRawImage(file,CALIB_IMAGE_WIDTH,CALIB_IMAGE_HEIGHT);
	
					if (oimg != null && !m_canceled) {

						height = oimg.getHeight();
						width = oimg.getWidth();

						BufferedImage dbimg = bayerDemosaicAHD(oimg);
						writeImage(false,"debayeredCam"+this.camNo, tpath, dbimg);

						BufferedImage wbimg = wb[this.camNo].getWhiteBalancedImage(dbimg);
						writeImage(false,"whiteBalancedCam"+this.camNo, tpath, wbimg);

						BufferedImage simg = undist[this.camNo].undistortImage(wbimg,1);
						writeImage(false,"undistortedCam"+this.camNo, tpath, simg);

						// Each processed frame adds 1/16 to the shared progress value.
						m_progress += inc;
					}
					else
					{
						lprintf("  Image: ERROR: file '%s' NOT FOUND or canceled", file.getAbsolutePath());
						// The first unreadable frame or a cancel returns before the latch
						// countdown below.
						return;
					}
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				} 
			} // captNo
			// Counted down twice by this one worker, so with a latch of two a single laserless
			// worker is enough to release the waiter.
			m_contourDoneSignal.countDown();
			m_contourDoneSignal.countDown();
		}
	}

	public class ContourWorker implements Runnable
	{
		int camNo = 0;
		Map<String, MAT>[] cals;
		MAT Mw;
		String dataDir;
		Point3d[] m_Mesh = null;
		int m_Section = 0;
		int m_SectionCount = 1;
	
		public ContourWorker(int camNo, int section, int sectionCount, Map<String, MAT>[] cals, MAT Mw, String dataDir, Point3d[] mesh)
		{
			this.camNo = camNo;
			this.cals = cals;
			this.Mw = Mw;
			this.dataDir = dataDir;
			this.m_Mesh = mesh;
			this.m_Section = section;
			this.m_SectionCount = sectionCount;
			new Thread(this).start();
		}
	
		@Override
		public void run()
		{
			
			try
			{
				lprintf(" Processing data from camera %d\n", camNo);
                Point3d[] laserPoints = new Point3d[LASER_IMAGE_WIDTH * NUMBER_OF_FACE_IMAGES/2];
				Map<String, MAT> cr = cals[camNo];
				MAT Rc = cr.get( "Rc_0" );
	            MAT Tc = cr.get( "Tc_0" );
	            MAT Pcor = cr.get( "Pcor" );
	            MAT Ncor = cr.get( "Ncor" );
	            double dTheta = scalar( cr.get( "dtheta" ) );
	            MAT Fc = cr.get( "fc" );
	            double Fx = scalar( Fc.get( 1 ) );
	            double Fy = scalar( Fc.get( 2 ) );
	            MAT Cc = cr.get( "cc" );
	            double cx = scalar( Cc.get( 1 ) );
	            double cy = scalar( Cc.get( 2 ) );
	            MAT Kc = cr.get( "kc" );
	            MAT Alpha_c = cr.get( "alpha_c" );
	            MAT Pl = cr.get( "lplane" );
	            MAT normal = Pl.get( range( 1,3 ) );
	            double k = Pl.gets( 4 );
	            double Ino = cr.get( "Ino" ).gets( 1 );
	            // The lower camera's laser window is measured from the other edge; with both
	            // heights 480 and offset 0 the result is 0, and a shorter laser window shifts
	            // camera 1 down by the difference.
	            int laserCamYOffs = camNo==0 ? LASER_IMAGE_OFFSET_Y : (CALIB_IMAGE_HEIGHT - LASER_IMAGE_HEIGHT - LASER_IMAGE_OFFSET_Y);

	            // get whitebalance parameters from calibration results
	            WhiteBalancer whiteBalanceCorr = new WhiteBalancer( cr, 1.0 );
				
				String stdPath = new File( dataDir ).getCanonicalPath();
				int N = NUMBER_OF_FACE_IMAGES/2;
				for(int captNo = 0; captNo < N; captNo++ )
				{
					boolean OK = false;
					// Frames alternate between cameras, so camera 0 takes the even image numbers
					// and camera 1 the odd ones; captNo 5 on camera 1 reads image011.
					int laserImageNumber = captNo*2 + camNo;

					if( tryThisFrame( laserImageNumber ) )
					{
						// Texture images are skipped
						OK = false;
						// A frame listed in ALL_TEXTURE_IMAGE_NUMBERS sets OK and is not
						// contour-processed; those numbers span both cameras since they include
						// even and odd values.
						for(int i=0;i<ALL_TEXTURE_IMAGE_NUMBERS.length;i++)
						{
							if(laserImageNumber==ALL_TEXTURE_IMAGE_NUMBERS[i])
							{
								OK = true;
								break;
							}
						}
	
						if(!OK)
						{
							String tpath =  String.format("image%03d",laserImageNumber); 
							File file = new File( dataDir + File.separator + tpath +".raw");
							lprintf("  Contour detection: file '%s' ",file.getAbsolutePath());
							long t = System.currentTimeMillis();
							BufferedImage oimg = null;
							oimg = readRawImage(file, LASER_IMAGE_WIDTH, LASER_IMAGE_HEIGHT);
	
							// A missing file or a cancel ends this worker at once, and then the
							// latch is not counted down, so a thread waiting on
							// m_contourDoneSignal would block.
							if (oimg != null && !m_canceled) {
		                    	BufferedImage rgb, wb, f, fm;

								// Demosaic input bayer pattern image and whitebalance
	            				rgb = bayerDemosaicAHD( oimg );																							writeImage(true,"debayered",tpath,rgb);
	            				wb = whiteBalanceCorr.getWhiteBalancedImage(rgb); 																			writeImage(true,"whiteBalanced",tpath,wb);
// Segment the image.
				                f = LaserDetector.segmentImage( wb, MEASUREMENT_LASER_COLOR_THRESHOLD, MEASUREMENT_LASER_INTENSITY_THRESHOLD );						writeImage(true,"segmented",tpath,f);

// Apply a median filter to further clean up
				                fm = LaserDetector.medianFilterImage( f,3 );																					writeImage(true,"filtered",tpath,fm);

// Find the laser center in each column
				                MAT pointsInImage = LaserDetector.findLaserCenter( fm, LASER_MIN_YPOS[camNo], LASER_MAX_YPOS[camNo], LASER_MAX_WIDTH );

				                if(DEBUG)
								{
// Image laser center and end points in debug mode
					                LaserDetector.markLaserCenter( pointsInImage, f );
					                writeImage(true,"laser",tpath,f);
								}

// Add the laser camera offset to place them in the image coordinates
					                MAT imageCoordinateAdditionVector = zeros( size( pointsInImage ) );
									imageCoordinateAdditionVector.set( 1, $, LASER_IMAGE_OFFSET_X );
					                imageCoordinateAdditionVector.set( 2, $, laserCamYOffs ); 

					                pointsInImage = pointsInImage.plus( imageCoordinateAdditionVector );

					                MAT so = pointsInImage.get( range( 1,2 ), $ );

	            					// compute undistorted image coordinates
	            					MAT mn = CalibrationToolkit.normalize_pixel( so, Fc, Cc, Kc, Alpha_c);

	            					// fetch camera rotation and translation information
	            					double dTheta2 = (m_normalDir ? laserImageNumber : NUMBER_OF_FACE_IMAGES-laserImageNumber-1);
	            					// Angle is relative to the calibration frame Ino, so frame Ino
	            					// yields a zero rotation and Rc/Tc are used unchanged.
	            					dTheta2 = dTheta * (dTheta2 - Ino);
					                MAT[] RcurRtheta = rotateCamera( Rc, Tc, Pcor, Ncor, dTheta2 );
	            					MAT Rcur = RcurRtheta[0];
	            					MAT Tcur = RcurRtheta[1];
	            					
	            					MAT tmpZeros = MAT.MAT(0, 0, 0).transp();

	            					MAT Pl2 = null;
	            					MAT Pl2_nmz = null;
	            					MAT tmpZeros_calib = null;
	            					MAT tmpZeros_calib2 = null;

	            					// These plane terms depend only on the frame's rotation, so
	            					// they are computed once per frame instead of once per column.
	            					if( m_CenterLineFilter )
	            					{
		            					/*
		            					 * Line-camera plane intersection parameters
		            					 */
										Pl2 = inv(Rcur).times( normal );								// projection plane to origin normal
										tmpZeros_calib = CalibrationToolkit.toCalib( tmpZeros, Rcur, Tcur );			// origin in camera coordinate system
										Pl2_nmz = Pcor.plus( Pl2 );										// origin to projection plane normal
										tmpZeros_calib2 = tmpZeros_calib.plus(Pl2);						// camera to projection plane normal
									}
	            					
	            					int numberOfDetectedPointsInColumn = columns( pointsInImage );

	            					for(int detectedPoint = 0; detectedPoint < numberOfDetectedPointsInColumn; detectedPoint++)
	            					{
				            			
	            						/*
	            						 * Line-plane intersection in world coordinate system...
	            						 */
				            			if (pointsInImage.gets(Integer.valueOf( 3 ), Integer.valueOf( detectedPoint+1 )) == 0.0)
				            			{
				            				continue;
				            			}

				            			double pxPerl_xx = mn.gets(1, detectedPoint+1);
				            			double pxPerl_zz = mn.gets(2, detectedPoint+1);
				            			// Viewing ray through the normalized image point
				            			MAT pxPerl_ln = MAT.MAT(pxPerl_xx, pxPerl_zz, 1).transp();
	            						MAT P = CalibrationToolkit.linePlaneIntersection( pxPerl_ln, tmpZeros, normal, k);
	            						// No intersection with the laser plane means no 3D point
	            						// for this column, so its mesh slot stays null.
	            						if(P == null) { continue; }
	            						MAT P_calib = CalibrationToolkit.toCalib( P, Rcur, Tcur  );		// Point in camera coordinate system
	            						// Check if the line - calibration plane intersection lies beneath the projection plane...
	            						if( m_CenterLineFilter )
	            						{
		            						double h2 = -1.0*scalar(dot( Pl2, P_calib ));
											MAT P_proj_calib = CalibrationToolkit.linePlaneIntersection( tmpZeros_calib2, tmpZeros_calib, Pl2, h2 );
											MAT P_proj = CalibrationToolkit.linePlaneIntersection( Pl2_nmz, Pcor, Pl2, h2 );
											// To 2D
				    	                    MAT mpt2d_proj_calib = MAT.MAT(P_proj_calib.gets(1,1),P_proj_calib.gets(3,1)).transp();
				    	                    MAT mpt2d_proj = MAT.MAT(P_proj.gets(1,1),P_proj.gets(3,1)).transp();
				    	                    
				    	/*
				    	 * Find the end points...
				    	 */
				    	                    MAT mnppt2d_proj = mpt2d_proj.minus(mpt2d_proj_calib);
											MAT mnpt2d = MAT.MAT(P_calib.gets(1,1),P_calib.gets(3,1)).transp().minus(mpt2d_proj_calib);

				    	                    double dist_to_endpoint0 = mnppt2d_proj.gets(1, 1) * mnppt2d_proj.gets(1, 1) + mnppt2d_proj.gets(2, 1) * mnppt2d_proj.gets(2, 1);
				    	                    double dist_to_endpoint1 = mnpt2d.gets(1, 1) * mnpt2d.gets(1, 1) + mnpt2d.gets(2, 1) * mnpt2d.gets(2, 1);

				    	                    // A point is kept only when its squared 2D distance
				    	                    // from the projected origin does not exceed that of
				    	                    // the projection plane point; comparing squares avoids
				    	                    // a square root and gives the same order.
				    	                    if(dist_to_endpoint1 <= dist_to_endpoint0)
				    	                    {
				    	                    	// Contour point is within the empty (valid) space... 
				    	                    }
				    	                    else
				    	                    {
				    	                    	continue;
				    	                    }
		            					}
				    	/*
				    	 * Rotate the result...
				    	 */
	            						P_calib = transform( Mw, P_calib );

										// Flat index is column-major: each detected point (image
										// column) owns a block of NUMBER_OF_FACE_IMAGES/2 slots
										// and each frame of this camera one slot in it; e.g. frame
										// 7 (camera 1), point 10 gives 3 + 10*200 = 2003, so both
										// cameras fill the same mesh without overlapping.
										int idx = laserImageNumber / 2 + detectedPoint*(NUMBER_OF_FACE_IMAGES/2);

	            						/*
			            				 * Store the point in the mesh...
			            				 */

	            						m_Mesh[idx] = new Point3d( (float) scalar( P_calib.get( 1 ) ),
			            						     (float) scalar( P_calib.get( 2 ) ),
			                                         (float) scalar( P_calib.get( 3 ) )
	            					    					 );
				            			}
	            					laserProgress();
									lprintf( "Took: "+(System.currentTimeMillis()-t));
									lprintf("OK\n");
							}
							else
							{
								return;
							}
						}
					}	// if tryThisFrame()
				} // captNo
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Reached after the loop or after an IOException; each worker counts the latch down
			// once.
			m_contourDoneSignal.countDown();
		}
	}

	public class CalibrationWorker implements Runnable
	{
		int camNo = 0;
        int acceptedImages = 0;
        MAT Ino = null;
        MAT Lno = null;
        MAT LP = null;
        LinkedList<LinkedList<Point2d>> x = null;
        LinkedList<LinkedList<Point3d>> X = null;
		int width = 0;
		int height = 0;
		int lastOKImg = 0;
		double sharpnessValue;
        BufferedImage m_RotCentersImg = null;
		CountDownLatch m_cameraDoneSignal;
		CountDownLatch m_laserDoneSignal;
		Map<String, MAT>[] cals;

		public CalibrationWorker( int camNo, String calibDir, String resultDir )
		{
			this.camNo = camNo;
			// Counting down in the constructor means the latch releases as soon as both workers
			// are constructed, without waiting for run to do any work.
			m_calibrationDoneSignal.countDown();
		}

		@Override
		public void run()
		{
		}
	}
}
