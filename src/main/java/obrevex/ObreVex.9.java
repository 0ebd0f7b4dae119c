package obrevex;

import drabero.CalibrationToolkit;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import tallelio.MAT;

public class ObreVex
{
    private int[] LASER_MIN_YPOS = { 0, 0 };
    private int[] LASER_MAX_YPOS = { LASER_IMAGE_HEIGHT - 1, LASER_IMAGE_HEIGHT - 1 };

    // per camera: image number range (min, max) of the chessboard images and the laser sample images
    private static int[] CAM_0_CALIB_CHESSBOARD_RANGE = { 000, 415 };
    private static int[] CAM_1_CALIB_CHESSBOARD_RANGE = { 000, 415 };
    private static int[] CAM_0_CALIB_LASER_SAMPLES    = { 208, 232, 256, 280 };
    private static int[] CAM_1_CALIB_LASER_SAMPLES    = { 137, 161, 185, 209 };

    private int CALIB_IMAGE_WIDTH = 752;
    private int CALIB_IMAGE_HEIGHT = 480;

    private int NUMBER_OF_CALIBRATION_IMAGES = 400;

    private double[][] GRID_SAMPLE_POINTS_FOR_WB = { {1.5}, {0.5} };

    private  boolean m_canceled = false;

    private double m_goodnessValue = 0.0;

    private CountDownLatch m_calibrationDoneSignal;

    public class CalibrationWorker implements Runnable
    {
        int camNo = 0;
        int acceptedImages = 0;

        MAT Ino = null;
        MAT Lno = null;

        MAT LP = null;

        LinkedList< LinkedList< Point2d > > x = null;
        LinkedList< LinkedList< Point3d > > X = null;    
        int width = 0;
        int height = 0;      
        BufferedImage m_RotCentersImg = null;


        CountDownLatch m_cameraDoneSignal;
        CountDownLatch m_laserDoneSignal;

        MAT Mw;
        String dataDir;
        String resDir;
        
        WhiteBalancer wb = null;

        MAT R0 = null;
        MAT T0 = null;
        MAT Pcor0 = null;
        MAT Ncor0 = null;
        MAT Ng0 = null;
        double pg0 = 0;
        
        MAT Ng = null;
        double pg = 0;
        
        int firstImageNo;
        
        public CalibrationWorker(int no, String dd, String rd){
        	
            camNo=no;
            dataDir=dd;
            resDir=rd;
            new Thread(this).start();
        }

        public double mean2D(BufferedImage s){
        	int Tw=s.getWidth();
        	int Th=s.getHeight();
        	DataBufferUShort sb=((DataBufferUShort) s.getRaster().getDataBuffer());
        	short[] stsb = sb.getData();
        	double total=0;
        	for(int i = 0;i<Tw*Th;i++){
        		total = total+stsb[i];
        	}
        	double mean=total/(Tw*Th);
        	return mean;
    	}

        /**
         * calibrate the rotation center from the laser images of one camera
         *
         * @param Camnum the number of the camera (0 or 1)
         * @param folder the folder containing the images
         *
         */
        public boolean calibrateRotationCenter(int Camnum, String folder)
        {
            for (int j = 0; j < (NUMBER_OF_CALIBRATION_IMAGES / 4); j++)
            {
                try
                {
                    // Frames are taken four apart and offset by the camera number: with 400 images
                    // there are 100 candidates, camera 0 gets 2, 6, 10, … 398 and camera 1 gets 3,
                    // 7, 11, … 399.
                    int k = j * 4 + 2 + Camnum;
                    // The name is zero-padded to three digits, so frame 7 is read from
                    // "image007.raw".
                    String fileName = String.format("image%03d", k);
                    File fIn = new File(folder+File.separator+fileName+".raw");
                    if ( Camnum == 0 )
                    {
                        // Frames outside the camera's configured image range are skipped without
                        // counting as a failure; the loop simply moves on to the next candidate.
                        if ( k < CAM_0_CALIB_CHESSBOARD_RANGE[0] || k > CAM_0_CALIB_CHESSBOARD_RANGE[1] ) continue;
                    }
                    else
                    {
                        if ( k < CAM_1_CALIB_CHESSBOARD_RANGE[0] || k > CAM_1_CALIB_CHESSBOARD_RANGE[1] ) continue;
                    }
                    // A frame rejected by tryThisFrame is skipped quietly, like one outside the
                    // range.
                    if ( !tryThisFrame( k ) ) continue;

                    // This local shadows the worker's acceptedImages field, so nothing counted
                    // here reaches the later camera calibration call.
                    int acceptedImages = 0;

                    BufferedImage img = null;

                    System.out.println("  Rotation Center calibration: file " + fIn.getAbsolutePath() );

                    // read the camera image
                    img = readRawImage(fIn, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT);
                    // The size is read before the null test below, so a missing file throws here
                    // and is caught per frame instead of producing the "NOT FOUND" message and a
                    // false return.
                    int mh = img.getHeight();
                    int mw = img.getWidth();
                    
                    // Cancelling stops the whole rotation-centre calibration with false, while any
                    // other exception only skips the current frame.
                    if ( img == null || m_canceled )
                    {
                        lprintf("  Laser calibration: ERROR: file '%s' NOT FOUND or calibration canceled", fIn.getAbsolutePath() );
                        	
                        return false;
                    }
                    BufferedImage imgDebayer = bayerDemosaicAHD(img);

                    writeImage(true, "debayered", fileName, imgDebayer);

                    // The single-threshold variant is used here: a pixel counts as laser only when
                    // its red exceeds its green by more than 10.
                    BufferedImage imgSegmented = thresholdRotCalImage(imgDebayer, 10);

                    writeImage(true, "segmented", fileName, imgSegmented);

                    BufferedImage filtered = LaserDetector.medianFilterImage( imgSegmented , 3);

                    writeImage(true, "filtered", fileName, filtered);

                    // The laser centre is searched only between this camera's minimum and maximum
                    // rows, so both per-camera arrays need an entry for index Camnum.
                    LaserDetector.markLaserCenter( LaserDetector.findLaserCenter(filtered, LASER_MIN_YPOS[Camnum], LASER_MAX_YPOS[Camnum], 400), filtered );
                    writeImage(true, "center", fileName, filtered);

                    // add the points of this image to the set of points that will be used to calibrate the rotation
                    m_RotCentersImg = maxInImage(m_RotCentersImg, filtered );

                    ledProgress();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            writeImage( true, "RotCenters", "RotCenters" + Camnum, m_RotCentersImg );
            
            // Median filtering the accumulated image removes isolated bright pixels left by single
            // frames before the span cleanup runs.
            BufferedImage m_RotCentersMedianImg = LaserDetector.medianFilterImage( m_RotCentersImg, 3 );
            writeImage( true, "RotCenters", "FilteredRotCenters" + Camnum, m_RotCentersMedianImg );
            
            // Only columns 380 up to but not including 480 are kept; every other column of the
            // result stays black.
            BufferedImage reducedImg = cleanRotCalImage(m_RotCentersMedianImg, 380, 480 );
            writeImage( true, "RotCenters", "FilteredRotCentersClean" + Camnum, reducedImg );

            LaserDetector.markLaserCenter( LaserDetector.findLaserCenter(reducedImg, LASER_MIN_YPOS[Camnum], LASER_MAX_YPOS[Camnum], 400), reducedImg );
            writeImage( true, "RotCenters", "RotCenter" + Camnum, reducedImg );
            
            return true;
        }

        /**
         * For every column between xmin and xmax, fills the span between the first and the last lit pixel with green
         */
        private BufferedImage cleanRotCalImage(BufferedImage img, int xmin, int xmax)
        {
            int w = img.getWidth();
            int h = img.getHeight();
            
            // The column range is clamped to the image, so xmax is exclusive and may equal the
            // width.
            if ( xmin < 0 ) xmin = 0;
            if ( xmax > w ) xmax = w;
            
            BufferedImage fixedImg = null;
            fixedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            
            int[] vimg = null;
            
            // Non-RGB input is first drawn into an RGB copy so every pixel can be read as one
            // packed int.
            if ( img.getType() != BufferedImage.TYPE_INT_RGB )
            {
                BufferedImage temp = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                temp.getGraphics().drawImage(img, 0, 0, null);
                vimg = ((DataBufferInt) temp.getRaster().getDataBuffer()).getData();
            }
            else
            {
                vimg = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            }
            int[] vfix_img = ((DataBufferInt) fixedImg.getRaster().getDataBuffer()).getData();

            for (int x = xmin; x < xmax;x++)
            {
                int minref = 0;
                int maxref = 0;
                
                for ( int y = 0;y < h;y++)
                {
                    int rgb = vimg[y * w + x];

                    // Any non-zero packed value counts as lit, whatever the channel.
                    if ( rgb > 0 )
                    {
                        // Row 0 doubles as the "nothing found yet" marker, so a lit pixel in row 0
                        // does not fix the start and the span then begins at the next lit row.
                        if ( minref == 0 ) minref = maxref = y;
                        if ( maxref < y ) maxref = y;
                    }
                }
                // The last lit row itself is excluded, and a column with one lit pixel or none
                // stays black.
                for ( int y = minref;y < maxref;y++)
                    vfix_img[y * w + x] = 0xFF00;
            }
            
            return fixedImg;
        }

        /**
         * Segments pixels that are bright (max channel above mincol) and close to pure red
         * (colour distance below mincol2)
         */
        public BufferedImage thresholdRotCalImage(BufferedImage i, int mincol, int mincol2)
        {
            int w = i.getWidth();
            int h = i.getHeight();
            BufferedImage no = null;

            no = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

            int[] vimg = null;
            
            if ( i.getType() != BufferedImage.TYPE_INT_RGB )
            {
                BufferedImage temp = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                temp.getGraphics().drawImage(i, 0, 0, null);
                vimg = ((DataBufferInt) temp.getRaster().getDataBuffer()).getData();
            }
            else
            {
                vimg = ((DataBufferInt) i.getRaster().getDataBuffer()).getData();
            }
            int[] raw_img = ((DataBufferInt) no.getRaster().getDataBuffer()).getData();

            for ( int j = 0;j < raw_img.length;j++)
            {
                int otpix = vimg[j];
                
                int r = (otpix >> 16) & 255;
                int g = (otpix >> 8) & 255;
                int b = (otpix >> 0) & 255;

                int max = Math.max(r,Math.max(g,b));
                
                // Clamping to 1 avoids division by zero on black pixels, which then normalize to
                // (0,0,0).
                if ( max < 1 ) max = 1;
                
                // normalize the colour to its brightest channel
                int sr = r * 255 / max;
                // Each channel is scaled by 255/max, so the brightest channel always becomes 255
                // and none can exceed it; for example (100,50,0) becomes (255,127,0).
                int sg = g * 255 / max;
                int sb = b * 255 / max;
                
                if (sr > 255 ) System.out.println("sr "+sr);
                if (sg > 255 ) System.out.println("sg "+sg);
                if (sb > 255 ) System.out.println("sb "+sb);
                
                // distance of the normalized colour from pure red
                int rr = 255 - sr;
                int rg = 0 - sg;
                int rb = 0 - sb;
                // The distance from pure red ranges from 0 up to about 441 for the far corner of
                // the colour cube; for example (255,127,0) gives 127.
                int dist = (int) Math.sqrt( rr * rr + rg * rg + rb*rb );
                
                int px = 0;
                // Pixels that pass only one test are marked with a dim red or dim blue, which
                // makes both tests visible in debug images.
                if ( max > mincol ) px += 0x400000;
                if ( dist < mincol2 ) px += 0x40;
                // Pixels that pass both tests replace the markers and store their brightness in
                // the green channel.
                if ( max > mincol && dist < mincol2 ) px = max << 8;

                raw_img[ j ] = px;
            }

            return no;
        }


        /**
         * Marks pixels whose red exceeds green by more than threshold in the green channel,
         * all other pixels keep their red value in the red channel
         */
        public BufferedImage thresholdRotCalImage(BufferedImage i, int threshold)
        {
            int w = i.getWidth();
            int h = i.getHeight();
            BufferedImage no = null;

            no = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

            int[] vimg = null;
            
            if ( i.getType() != BufferedImage.TYPE_INT_RGB )
            {
                BufferedImage temp = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                temp.getGraphics().drawImage(i, 0, 0, null);
                vimg = ((DataBufferInt) temp.getRaster().getDataBuffer()).getData();
            }
            else
            {
                vimg = ((DataBufferInt) i.getRaster().getDataBuffer()).getData();
            }
            int[] raw_img = ((DataBufferInt) no.getRaster().getDataBuffer()).getData();

            for ( int j = 0;j < raw_img.length;j++)
            {
                int otpix = vimg[j];
                
                int r = (otpix >> 16) & 255;
                int g = (otpix >> 8) & 255;
                int b = (otpix >> 0) & 255;
                
                // A pure red laser pixel, for example (200,40,0) with threshold 10, gives a weight
                // of 150.
                int weight_r = r - g - threshold;
                if ( weight_r < 0 ) weight_r = 0;
                
                int px;
                // The "* 255 / 255" leaves r unchanged, so a passing pixel carries its red value
                // in the green channel and all other pixels keep their red in the red channel.
                if ( weight_r > 0 ) px = (int)( r * 255 / ( 255 ) << 8 );
                else px = r << 16;

                raw_img[ j ] = px;
            }

            return no;
        }


        @Override
        public void run()
        {
        	try{	
        	if (m_canceled) return;

            m_RotCentersImg = new BufferedImage(CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
            
        	lprintf("Processing data from camera %d\n", camNo);
            
        	Color camClr = ( camNo == 0 ) ? Color.red : Color.green;
        	
            String fname = calFileName(resDir, camNo);
            
            x = new LinkedList<LinkedList< Point2d > >();
            X = new LinkedList<LinkedList< Point3d > >();
            
            Ino = MAT.MAT();
            Lno = MAT.MAT();

        	// make threads calibrate in parallel
                    lprintf(" Performing camera calibration next\n");
                    // Half the processor count is used for each pool and at least one thread, so a
                    // single-core machine still gets a worker.
                    int threads = Runtime.getRuntime().availableProcessors() / 2;
                    threads = Math.max(1, threads);
                    // Each latch is created with the same count as its pool; this thread blocks on
                    // await until every worker has counted down once.
                    m_cameraDoneSignal = new CountDownLatch(threads);
                    CalibrationCameraWorker[] ccw = new CalibrationCameraWorker[threads];
                    // The same single-permit semaphore is handed to both the camera and the laser
                    // workers, so only one of them holds it at a time.
                    Semaphore writeMarker=new Semaphore(1);
                    for(int i=0;i<threads;i++){
                    	ccw[i]=new CalibrationCameraWorker(fname,writeMarker);
                    }
                    try {
       					m_cameraDoneSignal.await();
       					lprintf("All Camera calibration threads finished for cam "+camNo);
       				} catch (InterruptedException e) {
       					e.printStackTrace();
       				}
                    
                    lprintf(" Computing camera calibration\n");
                    long timeStart = System.currentTimeMillis();
                    // The point lists, image numbers and counters filled by the camera workers are
                    // read only after the latch has released.
                    Map res1 = CalibrationToolkit.calibrate( acceptedImages, x, X, Ino, width, height );
                    lprintf(" Camera calibration took: " + ( System.currentTimeMillis() - timeStart ) + " ms\n" );
                    
                    long timeStart2 = System.currentTimeMillis();
                    
                    {
                    	int[] blackSample = { 0, 0, 0 };
                    	int[] whiteSample = getWhiteBalanceValues( res1, dataDir, GRID_SAMPLE_POINTS_FOR_WB );
                    	
                    	int weight = Math.max(whiteSample[0], Math.max(whiteSample[1], whiteSample[2]));

                    	// The gain scales the strongest white channel to 255, and an all-black
                    	// sample keeps a gain of 1; for example (200,180,160) becomes
                    	// (255,230,204).
                    	double gain = (weight == 0 ? 1 : 255.0 / weight);
                    	
                    	// Rounding adds 0.5 and the result is capped at 255 against rounding
                    	// overshoot.
                    	whiteSample[0] = Math.min( (int)(whiteSample[0] * gain + 0.5), 255 );
                    	whiteSample[1] = Math.min( (int)(whiteSample[1] * gain + 0.5), 255 );
                    	whiteSample[2] = Math.min( (int)(whiteSample[2] * gain + 0.5), 255 );
                    	
                        res1.put("blackSample", MAT.MAT( blackSample[0], blackSample[1], blackSample[2] ).transp() );
                        res1.put("whiteSample", MAT.MAT( whiteSample[0], whiteSample[1], whiteSample[2]  ).transp()  );
                        lprintf( " white balance took: " + ( System.currentTimeMillis() - timeStart2 ) + " ms\n" );
                    }
                        
                    // calculate camera rotation
                    MAT[] rot = calculateCamMotion( res1 );

                    MAT Pcor = rot[0];
                    MAT rrot = rot[1];
                    MAT Ncor = rot[2];
                    double dtheta = MAT.scalar( rot[3] );
                    double dthetaMin = MAT.scalar( rot[4] );
                    double dthetaMax = MAT.scalar( rot[5] );


                    // move all the positions of camera onto the first position
                    // 
                    // Each camera position is rotated back by its angle relative
                    // to the first input image, then all positions are averaged
                    // 

                    int n = 1;
                    // Calibration results are keyed with 1-based image indices, as in "Rc_1",
                    // "Tc_1" and so on.
                    int n_ima = MAT.iscalar( res1.get("n_ima") );
                    
                    // copy the values of the first rotation to the result rotation matrix
                    MAT Rc0 = (MAT) res1.get( "Rc_"+(n) );
                    MAT Tc0 = (MAT) res1.get( "Tc_"+(n) );


                    MAT Rc1n = Rc0;
                    MAT T1c1n = Tc0;

                    double Ino0 = ((MAT)res1.get( "Ino" )).gets( n ); 

                    for ( int j = n + 1;j <= n_ima; j++ )
                    {
                        double inoffs = ((MAT)res1.get( "Ino" )).gets( j );
                        // get the rotation of the camera as it was used in the current image
                        MAT Rc_in = (MAT) res1.get( "Rc_"+(j) );
                        MAT Tc_in = (MAT) res1.get( "Tc_"+(j) );
                        
                        // Each image is rotated back about the axis through Pcor along Ncor by
                        // dtheta times its image-number distance from the first image; for example
                        // dtheta 0.9 and an image number 4 above the first gives -3.6.
                        MAT[] RcTc = rotateCamera( Rc_in, Tc_in, Pcor, Ncor, -dtheta * (inoffs - Ino0) );
                        Rc1n = Rc1n.plus( RcTc[0] );
                        T1c1n = T1c1n.plus( RcTc[1] );
                    }
                    
                    // average the camera rotation and position over all images
                    Rc1n = Rc1n.times( 1.0 / n_ima );
                    T1c1n = T1c1n.times( 1.0 / n_ima );
                    
                    // Index 0 is used for the averaged pose, next to the per-image poses 1 to
                    // n_ima.
                    res1.put( "Rc_"+0, Rc1n );
                    res1.put( "Tc_"+0, T1c1n );
                    
                    Ng = MAT.MAT( 0,0,1 ).transp();
                    pg = 0;

                    firstImageNo = MAT.iscalar( ((MAT)res1.get( "Ino" )).get( 1 ) );


                    MAT ffc = (MAT) res1.get("fc");
                    MAT ccc = (MAT) res1.get("cc");

                    double fx = MAT.scalar(ffc.get(1));
                    double fy = MAT.scalar(ffc.get(2));
                    double cx = MAT.scalar(ccc.get(1));
                    double cy = MAT.scalar(ccc.get(2));
                    
                    res1.put("calibImageCount", MAT.MAT( NUMBER_OF_CALIBRATION_IMAGES ).transp() );
                    
                    
                    wb = new WhiteBalancer( res1, 1 );
                    
                    LP = MAT.MAT();
                    
                    lprintf(" Performing laser calibration next\n");

                    {
                    	// estimate the laser brightness threshold from the sample images
                    	int pixLighterThan = 20;
                    	
                    	// Ninety percent of the pixel count: with 752 by 480 this gives 324864
                    	// pixels.
                    	int numberOfPixelsSearched = (int)(0.90 * CALIB_IMAGE_WIDTH * CALIB_IMAGE_HEIGHT);
                    	
                    	int[] hist = new int[256];
                    	int[] histo = null;
                    	
                    	// the laser sample images of this camera
                    	int[] samplePoints = ( camNo == 0 ) ? CAM_0_CALIB_LASER_SAMPLES : CAM_1_CALIB_LASER_SAMPLES;
                    	
                    	int brithtSum = 0;
                    	int bitesGot = 0;
                    	
                    	for (int j = 0; j < samplePoints.length;j++)
                    	{
                            String fileName = String.format( "image%03d", samplePoints[j] );
                            File fIn = new File(dataDir+File.separator+fileName+".raw");
                            
                            BufferedImage img = readRawImage( fIn, CALIB_IMAGE_WIDTH, CALIB_IMAGE_HEIGHT );
                            
                            if ( img != null )
                            {
                        	BufferedImage gimg = bayerDemosaicAHD( img );
                                gimg = convertToGray( gimg );


                                // The histogram is passed in and accumulated, never cleared
                                // between the sample images, so later percentiles include the
                                // counts of earlier images.
                                calculate8bitHistogram(gimg, hist);
                                long nsum = 0;

                                // brightness below which 90% of the pixels lie
                                for(int i=0; i < hist.length; i++)
                                {
                                    nsum += hist[i];

                                    if ( nsum >= numberOfPixelsSearched )
                                    {
                                        brithtSum += i;
                                        break;
                                    }
                                }
                                
                                bitesGot ++;
                            }
                            // A missing sample image or a cancel returns from run without counting
                            // down m_calibrationDoneSignal.
                            if ( img == null || m_canceled )
                            {
                                lprintf("  Laser samples: ERROR: file '%s' NOT FOUND or calibration canceled", fIn.getAbsolutePath() );
                                return;
                            }
                    	}
                    	
                    	if ( bitesGot > 0 )
                    	{
                        	// Half the average 90th-percentile brightness is used as the laser
                        	// threshold, with 8 as the lowest value; integer division happens
                        	// before the 0.5 factor.
                        	pixLighterThan = (int)( brithtSum / bitesGot * 0.5 );
                    	
                        	if ( pixLighterThan < 8 ) pixLighterThan = 8;
                    	}
                    	
                    	m_laserDoneSignal = new CountDownLatch(threads);
                        CalibrationLaserWorker[] clw = new CalibrationLaserWorker[threads];
                        for(int j=0;j<clw.length;j++){
                        	clw[j]=new CalibrationLaserWorker(fname,writeMarker,pixLighterThan,res1,dtheta,Pcor,Ncor,fx,fy,cx,cy);
                        }

                        try {
           					m_laserDoneSignal.await();
           					lprintf("All Laser calibration threads finished for cam "+camNo);
           				} catch (InterruptedException e) {
           					e.printStackTrace();
           				}
                    }
                    
                    // LP is set to an empty MAT before the laser workers start, so the failure
                    // branch is taken only if a worker sets it to null.
                    if(LP==null){
                    	lprintf("ERROR: NO LASER POINTS FOUND FOR CAM "+camNo);
                   	 	lprintf("Calibration Failed \n");
                   	 	m_goodnessValue = 30000.0;
                   	 	m_calibrationDoneSignal.countDown();
                   	 	return;
                    }
                    
                           
                    // find the laser plane
                    MAT fitvector = CalibrationToolkit.planeFitZ( LP );
                    
                    fitvector = CalibrationToolkit.toHessianNormalForm( fitvector );
                    
                    // extract normal vector N and distance from origin
                    MAT Np = fitvector.get( MAT.range(1,3) );
                    double pp = fitvector.gets(4);
                    MAT drp = MAT.MAT();
                    
                    // mean signed distance of all points to the plane
                    double errorFactor = 0.0;

                    int nbPnts = MAT.columns( LP );

                    for ( int j = 1; j <= nbPnts; j++ )
                    {
                        MAT Pi = LP.get( MAT.$, j );
                        double di = MAT.dots( Np, Pi ) + pp;

                        errorFactor += di;
                    }
                    // With no laser points nbPnts is 0 and the mean becomes NaN, which spoils all
                    // later distances.
                    errorFactor /= nbPnts;
                    
                    double dstd = 0;
                    
                    for ( int j = 1; j <= nbPnts; j++ )
                    {
                        MAT Pi = LP.get( MAT.$, j );
                        double di = MAT.dots( Np, Pi ) + pp;

                        dstd += (di - errorFactor) * (di - errorFactor);
                    }
                    dstd = MAT.sqrt( dstd / nbPnts );
                    
                    // keep only the points whose distance to the plane is below 1.5 standard deviations
                    double thrower = dstd * 1.5;
                    
                    for ( int j = 1; j <= nbPnts; j++ )
                    {
                        MAT Pi = LP.get( MAT.$, j );
                        double di = MAT.dots( Np, Pi ) + pp;

                        // The cut-off compares the absolute distance to the plane and not the
                        // deviation from the mean distance.
                        if ( MAT.abs( di ) < thrower )
                            drp = MAT.MAT( drp, Pi );
                    }
                    

                    // find the laser plane again from the kept points
                    fitvector = CalibrationToolkit.planeFitZ( drp );
                    
                    fitvector = CalibrationToolkit.toHessianNormalForm( fitvector );

                    MAT N = fitvector.get( MAT.range(1,3) );
                    double l_f = fitvector.gets(4);

                    // export the calibration
                    res1.put("dtheta", MAT.MAT( dtheta ));
                    res1.put("dthetaMin", MAT.MAT( dthetaMin ));
                    res1.put("dthetaMax", MAT.MAT( dthetaMax ));
                    res1.put("lplane", fitvector);
                    res1.put("Ncor", Ncor);
                    res1.put("Pcor", Pcor);
                    res1.put("rrot", rrot);
                    res1.put("Lno", Lno);
                    // Only an exported result counts as a success; every failure path sets the
                    // goodness value to 30000.
                    MAT.save(fname,res1);
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();

                lprintf("Calibration Failed \n");
                
                m_goodnessValue = 30000;
        	}
        	// The done signal is counted down after success and after a caught exception, but not
        	// after the early returns.
        	m_calibrationDoneSignal.countDown();
        }
    }
}
