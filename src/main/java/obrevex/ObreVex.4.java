package obrevex;

import com.sun.j3d.utils.geometry.GeometryInfo;

import elterel.Debug3D;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import tallelio.MAT;

/**
 * This class controls how the system works on a top level
 * It is controlled with a set of values defined in the top of class.
 *
 */
public class ObreVex {/** the static debug controls */
  static boolean OFF_SCREEN_HANG = true; //skip the 3D debug view and give thumbnail as output
  static double PATTERN_SQUARE_SIZE = 9.0; //pattern size of calibration pattern
  
  private int TEXTURE_IMAGE_WIDTH = 752;
  private int TEXTURE_IMAGE_HEIGHT = 480;
  private int LASER_IMAGE_WIDTH = 752;
  private int FINAL_MESH_WIDTH = 100;
  private int FINAL_MESH_HEIGHT = 100;
  
  private int NUMBER_OF_FACE_IMAGES = 400;
  
  // List of used images for texture
  private int[] TEXTURE_IMAGES_NUMEBRS = {271, 298, 117, 144};
 
  // USE_TEXTURE_LEVEL_ADJUSTMENT is used for adjusting levels for final texture image
  private boolean USE_TEXTURE_LEVELS_ADJUSTMENT = false;
  
  // For adjusting textures levels manually
  private double TEXTURE_GAMMA = 1.0;  // gamma correction
  private double TEXTURE_TEMP = 1.0;  // white balance temperature

  private int TEXTURE_LEVEL_MIN = 0;
  private int TEXTURE_LEVEL_MAX = 255;
  
  
  // USE_TEXTURE_AUTOLEVELS_ADJUSTMENT is used for automatic adjusting of settings for final texture
  private boolean USE_TEXTURE_AUTOLEVELS_ADJUSTMENT = false;
  private double TEXTURE_LEVEL_MIN_PCT = 0.5; //sets min level after max adjust to given percent
  private double TEXTURE_LEVEL_MAX_PCT = 99.85; //sets max level to given percent

  
  // Logging
  private static PrintStream m_Log = null;
  private String m_ResultDir = null;
  private String m_SerialNumber = "";


  // Parameters for proface file
  private double m_CBVTOffsetTx = 0.0;
  private double m_CBVTOffsetTy = 0.0;
  private double m_CBVTOffsetTz = 0.0;
  private double m_CBVTOffsetRx = 0.0;
  private double m_CBVTOffsetRy = 0.0;
  private double m_CBVTOffsetRz = 0.0; 
  
  private double m_ProMaxProFacePosX = 0.0;
  private double m_ProMaxProFacePosY = 0.0;
  private double m_ProMaxProFacePosZ = 0.0; 
  
  private double m_ProMaxXrayPosX = 0.0;
  private double m_ProMaxXrayPosY = 0.0;
  private double m_ProMaxXrayPosZ = 0.0;
  
  private double m_ProMaxAngleError = 0.0;
  private Vector3d m_ProMaxXVec = new Vector3d(1.0, 0.0, 0.0);
  private Vector3d m_ProMaxYVec = new Vector3d(0.0, 1.0, 0.0);
  private Vector3d m_ProMaxZVec = new Vector3d(0.0, 0.0, 1.0);

 private boolean m_normalDir = true;
  private boolean m_canceled = false;

  /** progress info for the progress led */
  private double m_progress = 0.0;

  private Double[] m_pixelErrors_left = null;
  private Double[] m_pixelErrors_right = null;
  
  private CountDownLatch m_contourDoneSignal;

  private boolean[] m_reservednumbers;

  private boolean m_skipCreateSurface;
  
  /** Whether to use laserless algorithm. */
  private boolean m_laserLessMode;

  /** debug3d uses this for creating 3d images */
  public Debug3D Debug3D_2 = null;
 
  /**
   * returns int array of colors{ R, G, B };
   */
  private static int[] sampleValue( BufferedImage im, int x, int y, int size ) {
    int    a[] = new int[3];   
    // Averages the square of side 2*size+1 centred on (x, y). Example: size 1 gives 9 pixels. The
    // square must lie inside the image, or getRGB throws.
    int    area = (size * 2 + 1)*(size * 2 + 1);
    int    pixels[] = new int[area];
    
    im.getRGB( x-size, y-size, size*2+1, size*2+1, pixels, 0, size*2+1 );
     
    for(int i=0;i<pixels.length;i++) {
      a[0] += (pixels[i] >> 16) & 0xff; // R
      a[1] += (pixels[i] >>  8) & 0xff; // G
      a[2] += (pixels[i] >>  0) & 0xff; // B
    }
    
    // Integer division truncates each channel mean.
    a[0] /= area;
    a[1] /= area;
    a[2] /= area;
    
    return a;
  }

  private void logCalibrationResults(int no) throws Exception {
    Map calPics = MAT.load( calFileName( m_ResultDir, no ) );
    
    MAT cc = (MAT)calPics.get("cc");
    MAT kc = (MAT)calPics.get("kc");
    MAT fc = (MAT)calPics.get("fc");
    MAT err = (MAT)calPics.get("err");
    MAT Ncor = (MAT)calPics.get("Ncor");
    MAT Pcor = (MAT)calPics.get("Pcor");
    MAT dtheta = (MAT)calPics.get("dtheta");
    MAT dthetaMin = (MAT)calPics.get("dthetaMin");
    MAT dthetaMax = (MAT)calPics.get("dthetaMax");

    MAT lplane = (MAT)calPics.get("lplane");
    MAT alpha_c = (MAT)calPics.get("alpha_c");
    
    MAT rrot = (MAT)calPics.get("rrot");  
    
    MAT Ino = (MAT)calPics.get("Ino");
    MAT Lno = (MAT)calPics.get("Lno");
    
    int [] n = MAT.toIntArray( Ino );

    // Camera 0 fills the left pixel errors and any other number fills the right ones.
    if ( no == 0 ) {
      m_pixelErrors_left = (Double[])err.toArray();
      
    } else {
      m_pixelErrors_right = (Double[])err.toArray();      
    }
      
    lprintf( "----------------------------------------------------------------------\n", no );
    lprintf( "Calibration results for camera %d\n", no );  
    lprintf( " Images used\n" );
    lprintf( "  -Camera calibration        Ino = %s", Ino.toString() );
    lprintf( "  -Laser calibration         Lno = %s", Lno.toString() );
    lprintf( " Camera intrinsic parameters\n" );
    lprintf( "  - Focal length:             fc = [ %3.5f   %3.5f ] in pxls\n", fc.toArray() );
    lprintf( "  - Principal point:          cc = [ %3.5f   %3.5f ] in pxls\n", cc.toArray() );
    // The pixel angle is 90 degrees minus atan(alpha_c) converted to degrees.
    lprintf( "  - Skew:                alpha_c = [ %3.5f ] => angle of pixel = %3.5f degrees\n", MAT.scalar(alpha_c), 
                     90.0 - Math.atan( MAT.scalar( alpha_c ) ) *180.0 / Math.PI );
    lprintf( "  - Distortion:               kc = [ %3.5f   %3.5f   %3.5f   %3.5f   %5.5f ]\n", kc.toArray() );
    lprintf( "  - Pixel error:             err = [ %3.5f   %3.5f]\n", err.toArray() );
    lprintf( " Laser plane (Hessian normal form)\n" );
    lprintf( "  - Plane normal     lplane(1:3) = [ %3.5f   %3.5f   %3.5f ]\n", lplane.get(MAT.range(1,3)).toArray() );
    lprintf( "  - distance to origo: lplane(4) = [ %3.5f ]\n", lplane.get(4).toArray() );
    lprintf( " Camera movement in calibration frame/calib unit\n" );
    lprintf( "  - Rotation center:        Pcor = [ %3.5f   %3.5f   %3.5f]\n", Pcor.toArray() );
    lprintf( "  - Rotation axis:          Ncor = [ %3.5f   %3.5f   %3.5f]\n", Ncor.toArray() );
    lprintf( "  - Rotation step:        dtheta = [ %3.5f ] == %1.3f degrees\n", MAT.scalar( dtheta ), Math.toDegrees( MAT.scalar( dtheta ) ) );
    lprintf( "  - Rotation step min:    dtheta = [ %3.5f ] == %1.3f degrees\n", MAT.scalar( dthetaMin ), Math.toDegrees( MAT.scalar( dthetaMin ) ) );
    lprintf( "  - Rotation step max:    dtheta = [ %3.5f ] == %1.3f degrees\n", MAT.scalar( dthetaMax ), Math.toDegrees( MAT.scalar( dthetaMax ) ) );
    lprintf( "  - Rotation radius:        rrot = [ %3.5f ] \n",  MAT.scalar(rrot) );
    lprintf( " Camera pose in camera frame/calib units\n" );
    // Pose entries are stored 1-based as Rc_i/Tc_i, while the image numbers in Ino are 0-based in
    // the array.
    for ( int i = 1; i <= n.length; i++ ) {
      MAT Rci = (MAT)calPics.get("Rc_" + i );
      MAT Tci = (MAT)calPics.get("Tc_" + i );
      lprintf ( "  Image no %d\n", n[i -1] );
      String name1 = String.format( "%8s", String.format( "Tc_%d", i ) );
      String name2 = String.format( "%8s", String.format( "Rc_%d", i ) );
      // Assumes the rotation matrix prints as at least three lines, one per row.
      String[] temp = Rci.toString().split( "\n" );
      lprintf( "  - Translation:         " + name1 + "= [  %3.5f   %3.5f   %3.5f ]\n", Tci.toArray() );
      lprintf( "  - Rotation:            " + name2 + "= [%s ]\n", temp[0] );
      lprintf( "                                   [%s ]\n", temp[1] );
      lprintf( "                                   [%s ]\n", temp[2] );
    }
  }


  /**
   * Synchronized so two workers cannot both claim frame n. It returns true only for the first
   * caller.
   */
  public synchronized boolean tryThisFrame( int n ) {
    if ( !m_reservednumbers[n] ) {
      m_reservednumbers[n] = true;
      return true;
    }
    return false;
  }
  
  
  public void createSurface( String path_calib, String path_images, String path_proface, boolean cleanProfaceDir ) throws Exception {
    Map[] cals = new Map[]{ (Map) MAT.load( calFileName( path_calib, 0 )), (Map) MAT.load(  calFileName( path_calib, 1 ))};
    
    // At least two threads, so that each camera side gets at least numContourThreads/2 workers.
    // The latch counts all of them.
    final int numContourThreads = Math.max( 2, Runtime.getRuntime().availableProcessors() );
    m_contourDoneSignal = new CountDownLatch( numContourThreads );
    
  
    if ( !m_skipCreateSurface ) {

      cleanResultDir( path_proface, cleanProfaceDir );
      
      openLog( path_proface );
        
      lprintf( "Creating surface model (Laserless mode: " + m_laserLessMode + ")\n");    
      
      if (m_laserLessMode) {
        runLaserLessProface(path_images, path_proface, 
            calFileName(path_calib, 0), calFileName(path_calib, 1));
        
        convertPointsData(path_proface);
      } else {
        
        
      //gather some data from calibration files
      MAT P = toWorldMAT( cals );
      
      //create auxiliary mesh ( Point3D[] ) that is the size of laser images, for both camera sides
      Point3d[] meshCam[] = new Point3d[][] {
              new Point3d[LASER_IMAGE_WIDTH * NUMBER_OF_FACE_IMAGES / 2],
              new Point3d[LASER_IMAGE_WIDTH * NUMBER_OF_FACE_IMAGES / 2]
            };
      
      // One flag per face image, so a frame is given to only one worker through tryThisFrame.
      m_reservednumbers = new boolean[NUMBER_OF_FACE_IMAGES];
      
      calcProgressTicks();
      ContourWorker[] contourThreads = new ContourWorker[numContourThreads];
      
      for( int side = 0; side < 2; side++ ) {
        
        for( int num = 0; num < numContourThreads/2; num++ ) {
          contourThreads[side] = new ContourWorker( side, 
                                                    num, 
                                                    numContourThreads/2, 
                                                    cals,
                                                    P, 
                                                    path_images, 
                                                    meshCam[side] );
          
          lprintf( "Creating Worker, wait for " + numContourThreads +" threads" );
        }
      }
    
      clipToVolume( meshCam[0] );
      writeMesh( false, null, "mesh-cam-0", meshCam[0], LASER_IMAGE_WIDTH );
      
      clipToVolume( meshCam[1] );
      writeMesh( false, null, "mesh-cam-1", meshCam[1], LASER_IMAGE_WIDTH );
      
      lprintf( " Meshing surface point clouds\n" );
      
      Point3d[] Profacemesh, Profacemesh1, Profacemesh2;

      Profacemesh1 = readMesh( false, null, "mesh-cam-0" );
      Profacemesh2 = readMesh( false, null, "mesh-cam-1" );

      final PointCloudMesher m = new PointCloudMesher( FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, PATTERN_SQUARE_SIZE );
     
      m.resample( Profacemesh1 );
      m.resample( Profacemesh2 );

      Profacemesh = m.getMesh( 3 );
      writeMesh( false, null, "mesh-final", Profacemesh, FINAL_MESH_WIDTH );
      
   
      //strecth and sum texture images 
      lprintf( " Creating surface texture\n" );
      // Progress holds at 95 during texturing; each ledProgress call advances it from there.
      m_progress = 95;  //constant progress until all images are written
      
      
      //find middle of meshes    
      double min_angle = m.getMinAngle();
      double max_angle = m.getMaxAngle();
      
      // Share of the final mesh width given to the side with the negative (min) angle, in
      // proportion to its angle span. Example: min -1.0, max 0.6 gives 1.0/1.6*100+0.5, so 63
      // columns right and 37 left. If both angles are zero this divides zero by zero and the cast
      // gives 0.
      int back_width_right = (int)(Math.abs( min_angle  )/ (Math.abs( max_angle ) + Math.abs( min_angle ) )*FINAL_MESH_WIDTH+0.5);
      int back_width_left = FINAL_MESH_WIDTH - back_width_right;
      
      System.out.println( "right: " + back_width_right + " left: " + back_width_left );
      
      // The part of the left width up to 75 degrees counts as the 3D section, and the remainder is
      // split between sections 1 and 2. Example: max angle 1.5 rad with 37 left columns gives
      // 1.309/1.5*37+0.5, so 32 columns for sec3, then sec2 = 2 and sec1 = 3.
      int sec3d_left = (int)(Math.min( Math.abs(max_angle), Math.toRadians(75.0) ) / Math.abs( max_angle ) * back_width_left +0.5);
      int sec2d_left = (back_width_left - sec3d_left) / 2 ;
      // Sec1 takes the remainder after the integer halving, so sec1 + sec2 + sec3 always equals
      // back_width_left.
      int sec1d_left = back_width_left - sec2d_left - sec3d_left;
      
      int sec4d_right = (int)(Math.min( Math.abs(min_angle), Math.toRadians(75.0) ) / Math.abs(min_angle) * back_width_right +0.5) ;
      int sec5d_right = (back_width_right - sec4d_right) / 2 ;
      // Sec6 takes the remainder, so sec4 + sec5 + sec6 always equals back_width_right.
      int sec6d_right = back_width_right - sec4d_right - sec5d_right;
      
      System.out.println( "sec1: " + sec1d_left + " sec2: " + sec2d_left + " sec3: " + sec3d_left + 
              " sec4: " + sec4d_right + " sec5: " + sec5d_right + " sec6: " + sec6d_right );    
      
      int snw = FINAL_MESH_WIDTH / (TEXTURE_IMAGES_NUMEBRS.length);
      int margin = 10;
      // Half-widths of the blend band around each section border, indexed like sec; index 0 is
      // unused because the first texture always starts at column 0.
      int secd[] = new int[]{ 0, sec2d_left/3, (int)(sec3d_left * 0.25), (int)(sec3d_left * 0.1), 
              (int)(sec4d_right * 0.25), sec5d_right/3 };
      System.out.println( "nn: " + TEXTURE_IMAGES_NUMEBRS.length);
      // Running column borders of the sections. The last two entries are both the full sum, which
      // equals FINAL_MESH_WIDTH.
      int sec[] = new int[]{ 0, sec1d_left, sec1d_left + sec2d_left, sec1d_left + sec2d_left + sec3d_left, 
              sec1d_left + sec2d_left + sec3d_left + sec4d_right, sec1d_left + sec2d_left + sec3d_left + 
              sec4d_right + sec5d_right, sec1d_left + sec2d_left + sec3d_left + sec4d_right + sec5d_right + sec6d_right, sec1d_left + sec2d_left + sec3d_left + sec4d_right + sec5d_right + sec6d_right};
      
      BufferedImage[] textures = new BufferedImage[TEXTURE_IMAGES_NUMEBRS.length];
      int left = FINAL_MESH_WIDTH;
      int right = left;
      
      // Pre-pass that shrinks the blend bands so a band does not run past the left edge of the
      // texture handled just before it, walking from the last texture to the first. The matching
      // band at index textures.length-i is shrunk by the same amount.
      for ( int i = textures.length - 1; i >= 0; i-- ) {
        int l = (i > 0) ? sec[i] - secd[i] : 0;
        int r = (i > 0) ? sec[i] + secd[i] : 0;
        if ( r > FINAL_MESH_WIDTH ) r = FINAL_MESH_WIDTH;
        if ( l < 0 ) l = 0;
        
        if ( left < r ) {
          secd[i] -= (r - left);
          secd[textures.length-i]  = secd[textures.length-i] - (r - left);
        }
        
        left = l;
        right = r;
      }
     
      // Reset the borders before the real remapping pass, which walks the textures in the same
      // order.
      left = FINAL_MESH_WIDTH;
      right = left;
      margin = FINAL_MESH_WIDTH / 32;
      
  
      final WhiteBalancer wb[] = new WhiteBalancer[2];
      
      wb[0] = new WhiteBalancer( cals[0], TEXTURE_TEMP );
      wb[1] = new WhiteBalancer( cals[1], TEXTURE_TEMP );
 
      
      for ( int i = textures.length - 1; i >= 0; i-- ) {
        int l;
        int r;
        
        try {              
          l = (i > 0) ? sec[i] - secd[i] : 0;
          r = (i > 0) ? sec[i] + secd[i] : 0;
          if ( r > FINAL_MESH_WIDTH ) r = FINAL_MESH_WIDTH;
          if ( l < 0 ) l = 0;
          
          int capturedImageNumber = TEXTURE_IMAGES_NUMEBRS[i];
          
          // When scanning the other way, the texture list is used in reverse and each image number
          // moves to its even/odd neighbour. The parity decides which camera took the image, so
          // this keeps the same camera side. The number stays within 0..NUMBER_OF_FACE_IMAGES-1.
          if ( !m_normalDir ) {
            System.out.println( "backwards direction" );
            capturedImageNumber = TEXTURE_IMAGES_NUMEBRS[textures.length - i - 1];
            
            if ( capturedImageNumber % 2 == 0) {
              if ( capturedImageNumber < NUMBER_OF_FACE_IMAGES - 1 ) {
                capturedImageNumber += 1;
              }
            } else {
              if ( capturedImageNumber > 0 ) {
                capturedImageNumber -= 1;
              }              
            }
          }
          
          File inputFile = new File( path_images + File.separator +  String.format( "image%03d.raw", capturedImageNumber ) );          
          System.out.println( " Remapping image '" + inputFile.getAbsolutePath() + "'" );
          
          BufferedImage image = readRawImage( inputFile, TEXTURE_IMAGE_WIDTH, TEXTURE_IMAGE_HEIGHT );
          
          // A missing image or a cancel ends the whole surface creation at once, without writing
          // the sum image or the proface file.
          if ( image == null || m_canceled ) {
            return;
          }
          
          image = bayerDemosaicAHD( image );
          // The lowest bit of the image number picks the white balancer of camera 0 or 1, matching
          // the even/odd image alternation between the two cameras.
          image = wb[capturedImageNumber & 1].getWhiteBalancedImage( image );
          System.out.println( " bl:" + l + " br:" + r + " pbl:" + left + " pbr:" + right );             
          // The original list entry is passed here, not the mirrored capturedImageNumber, together
          // with the borders of this section and of the section remapped before it.
          textures[i] = createRemappedImage( image, cals, path_images, TEXTURE_IMAGES_NUMEBRS[i], 4, l, r, left, right, Profacemesh, FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, m_normalDir );
          
          writeImage( false, "remapped", String.format( "image%03d", capturedImageNumber), textures[i] );
          
          left = l;
          right = r;
                  
          ledProgress();
          
        } catch( Exception e ) {
          // A failure on one texture is only logged; the loop goes on, and that textures entry
          // stays null.
          e.printStackTrace( m_Log );
        }          
      }

      
      BufferedImage sumImage = sumImage( autoAdjustBrightness( textures ) );
     
      if (USE_TEXTURE_LEVELS_ADJUSTMENT) {
        sumImage = applyLevels(sumImage, TEXTURE_LEVEL_MIN,TEXTURE_LEVEL_MAX,TEXTURE_GAMMA);
      }
      
      if (USE_TEXTURE_AUTOLEVELS_ADJUSTMENT) {
        // Auto levels are applied in three steps: stretch to the max percentile, apply the manual
        // levels and gamma, then lift the min percentile.
        sumImage = applyLevelsPct(sumImage,0,TEXTURE_LEVEL_MAX_PCT);        
        
        sumImage = applyLevels(sumImage,
          TEXTURE_LEVEL_MIN,TEXTURE_LEVEL_MAX, TEXTURE_GAMMA);
        sumImage = applyLevelsPct(sumImage,TEXTURE_LEVEL_MIN_PCT,100);
      }
      
      writeImage( false, null, "sumimage", sumImage );
      
      ledProgress();
           
      BufferedImage imageInfo = null;
      
      if ( !OFF_SCREEN_HANG ) {
        GeometryInfo a = Debug3D_2.createMesh( Profacemesh, FINAL_MESH_WIDTH, FINAL_MESH_HEIGHT, true );
        Debug3D_2.createShape( true, Color.BLUE, sumImage, a );
      } else {      
        String smp = path_proface + File.separator + "sumimage.png";
        String thp = path_proface + File.separator + "thumbnail.png";
        
        // Copy sumimage.png, which writeImage has just written, to thumbnail.png. The output
        // stream is opened in append mode, so an existing thumbnail file is extended rather than
        // replaced.
        FileChannel src = new FileInputStream(smp).getChannel();
        FileChannel dest = new FileOutputStream(thp, true).getChannel();
        src.transferTo(0, src.size(), dest);

        src.close();
        dest.close();
        
        imageInfo = ImageIO.read(new File(thp));
      }
   
   
    
      // The axis error rotation is applied only for the backwards direction, and before scaling,
      // so it acts in calibration units about the Z axis.
      if ( !m_normalDir ) {
        

        // create rotation matrix for axis calibration error
        
        Matrix4d rot = new Matrix4d();
        rot.rotZ( Math.toRadians( m_ProMaxAngleError ) );
          
        for ( final Point3d p : Profacemesh ) {
          if ( p != null ) {
            rot.transform( p );
          }
        }  
        
      }

      // Scales mesh points from calibration pattern squares into pattern units. This has to come
      // after all texture work, which uses the unscaled mesh.
      for ( final Point3d p : Profacemesh ) {
        if ( p != null ) {
          p.scale( PATTERN_SQUARE_SIZE );        
        }
      }
      
      FileCreator fileCreator = new FileCreator( m_Log );

      double dx = m_ProMaxProFacePosX - m_ProMaxXrayPosX;
      double dy = m_ProMaxProFacePosY - m_ProMaxXrayPosY;
      double dz = m_ProMaxProFacePosZ - m_ProMaxXrayPosZ;

      lprintf( "offset x %3.5f\n", dx );
      lprintf( "offset y %3.5f\n", dy );
      lprintf( "offset z %3.5f\n", dz );

      // Projects the ProFace-to-X-ray position difference onto the device axes and adds the CBVT
      // offset. With the default unit vectors this is simply offset + (dx, dy, dz).
      double Tx = m_CBVTOffsetTx + dx * m_ProMaxXVec.x + dy * m_ProMaxYVec.x + dz * m_ProMaxZVec.x;
      double Ty = m_CBVTOffsetTy + dx * m_ProMaxXVec.y + dy * m_ProMaxYVec.y + dz * m_ProMaxZVec.y;
      double Tz = m_CBVTOffsetTz + dx * m_ProMaxXVec.z + dy * m_ProMaxYVec.z + dz * m_ProMaxZVec.z;

      fileCreator.writeFile(
        path_proface + File.separator + "proface.pro",
        sumImage,
        imageInfo,
        FINAL_MESH_WIDTH,
        FINAL_MESH_HEIGHT,
        Profacemesh,
        Tx,              // CBVT offsets + offset values from calculation    
        Ty,
        Tz,
        m_CBVTOffsetRx,  // CBVT rotation offsets
        m_CBVTOffsetRy, 
        m_CBVTOffsetRz,
        m_ProMaxProFacePosX,
        m_ProMaxProFacePosY,
        m_ProMaxProFacePosZ,
        m_ProMaxXrayPosX,
        m_ProMaxXrayPosY,
        m_ProMaxXrayPosZ,
        m_SerialNumber );

      closeLog();
      m_progress = 100;
      }
      
      try {
        // Blocks until every contour worker has counted down the latch. This is also reached on
        // the laserless path and after an early texture return does not happen.
        m_contourDoneSignal.await();
        lprintf( "All Contour threads finished"); 
      } catch( InterruptedException e) {
        e.printStackTrace();
      }

    } else {
      openLog( path_proface );
    }
  }
        
}
