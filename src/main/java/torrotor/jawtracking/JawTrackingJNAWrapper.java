/*
 * Wraps a native jaw-tracking library loaded through JNA, holding one native instance pointer per
 * wrapper. The constructor picks the library file name by operating system, requires a 64-bit
 * process and obtains the instance, throwing if the pointer is null or an error code comes back.
 * Later calls forward that pointer to the native functions. When the pointer is null,
 * updateCameraImages, getTransformations and setKalmanFilterParameters return
 * JT_ERROR_NOT_INITIALIZED, getCameraPreviewImages returns false and setMarkerPositions throws.
 */
package torrotor.jawtracking;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;

import javax.vecmath.Point3d;

import ralradex.tools.RxTools;

public class JawTrackingJNAWrapper {

	/**
	 * The constructor treats any other value left in the error slot as failure.
	 */
	public static final int JT_SUCCESS = 0;

	public static final int JT_ERROR_COULD_NOT_CONNECT_TO_GRABBER = 1;
	public static final int JT_ERROR_ALREADY_INITIALIZED = 2;
	public static final int JT_ERROR_COULD_NOT_OPEN_CALIBRATION_FILE = 3;
	public static final int JT_ERROR_COULD_NOT_EXTRACT_ALL_MARKERS = 4;
	public static final int JT_ERROR_NOT_INITIALIZED = 5;
	public static final int JT_ERROR_KALMAN_FILTER_DISPARITY = 6;
	public static final int JT_ERROR_COULD_NOT_SOLVE_POSE = 7;
	public static final int JT_ERROR_UNEXPECTED_NUMBER_OF_MARKERS = 8;

	public static final int JT_ERROR_RX_RECOPC_IP_NOT_DEFINED = 100;
	public static final int JT_ERROR_RX_COULD_NOT_CONNECT_TO_RECOPC = 101;
	public static final int JT_ERROR_RX_CALIBRATION_DATA_MISSING = 102;
	public static final int JT_ERROR_RX_ALREADY_INITIALIZED = 103;

	
	/**
	 * Read by the JNA interface when it is first initialized; the value current at that moment
	 * decides which library is loaded. This default is kept on platforms that are neither macOS
	 * nor Windows.
	 */
	public static String platformSpecificLibraryName = "JawTracking";

	/**
	 * Native handle; null before a successful constructor and after deinitialize.
	 */
	Pointer m_jawTrackingJNAInstance = null;
	
	// only a 64 bit native library is supported
	public JawTrackingJNAWrapper(String p_grabberAddress,int p_grabberport, 
			String p_calibrationDir) throws Exception{
		
		// The name must be chosen before JawTrackingJNALibrary.INSTANCE is first touched below,
		// because the interface's static initializer loads the library with the name current at
		// that moment.
		if (RxTools.isMacOS()) {
			platformSpecificLibraryName = "JawTracking";
		} else if (RxTools.isWindowsOS()) {
			platformSpecificLibraryName = "JawTracking.dll";
		}
		System.err.println("platformSpecificLibraryName:  " + platformSpecificLibraryName);

		// Runs before this constructor touches the native library, so a 32-bit process throws
		// first.
		if(!RxTools.is64bitProcess()){
			throw new Exception("Jaw tracking suppots only 64 bits process");
		}
		
		// One-element array used as an out parameter that the native call fills with its error
		// code.
		int[] error = new int[1];

		m_jawTrackingJNAInstance = JawTrackingJNALibrary.INSTANCE.get_jaw_tracking_instance(p_grabberAddress,
				p_grabberport, p_calibrationDir,error);
		
		// A null pointer and a non-zero code both fail with the same message, whichever code was
		// returned.
		if(m_jawTrackingJNAInstance == null || error[0] != JT_SUCCESS){
			throw new Exception("Could not connect to grabber");
		}
	}
	
	public void setMarkerPositions(ArrayList<Point3d> p_lowerMarkers,
							ArrayList<Point3d> p_upperMarkers)throws Exception{
		
		if(m_jawTrackingJNAInstance == null){
			throw new Exception("Setting marker positions before connection to grabber has been established!");
		}

		// Exactly five markers per jaw are required; the flat arrays hold them as x, y, z triples,
		// 15 doubles each.
		if(p_lowerMarkers.size() != 5 || p_upperMarkers.size()!=5){
			throw new Exception("Unexpecte number of lower or upper marker points");
		}
		
		double[] lowerMarkers = new double[15];
		double[] upperMarkers = new double[15];
		
		// Marker i fills slots 3i to 3i+2, e.g. the third marker (i=2) lands in slots 6, 7 and 8.
		int index=0;
		for(Point3d marker:p_lowerMarkers){
			lowerMarkers[index*3] = (float)marker.x;
			lowerMarkers[index*3+1] = (float)marker.y;
			lowerMarkers[index*3+2] = (float)marker.z;
			index++;
		}
		
		index=0;
		for(Point3d marker:p_upperMarkers){
			upperMarkers[index*3] = marker.x;
			upperMarkers[index*3+1] = marker.y;
			upperMarkers[index*3+2] = marker.z;
			index++;
		}
		
		// The native call returns nothing, so success is not reported back.
		JawTrackingJNALibrary.INSTANCE.set_marker_positions(m_jawTrackingJNAInstance,
														lowerMarkers,
														upperMarkers);
		
	}
	
	/**
	 * Static and independent of any native instance: writes 240 into slot 0 and 376 into slot 1
	 * and always returns true.
	 */
	public static boolean getCameraPreviewImageSize(int[] p_dim){
		p_dim[0]=240;
		p_dim[1]=376;
		return true;
	}
	
	/**
	 * Releases the native instance and clears the pointer, so later calls take their
	 * not-initialized path; only the constructor obtains a new instance.
	 */
	public void deinitialize(){
		JawTrackingJNALibrary.INSTANCE.destroy_jaw_tracking_instance(m_jawTrackingJNAInstance);
		m_jawTrackingJNAInstance=null;
	}

	public int updateCameraImages(){
		
		if(m_jawTrackingJNAInstance == null) return JT_ERROR_NOT_INITIALIZED;
		
		return JawTrackingJNALibrary.INSTANCE.update_cameras(m_jawTrackingJNAInstance);
	}
	
	/**
	 * Both images must be backed by a DataBufferByte, or the casts throw ClassCastException; the
	 * native side writes straight into these pixel arrays.
	 */
	public boolean getCameraPreviewImages(BufferedImage p_leftImage,
			BufferedImage p_rightImage){
		
		if(m_jawTrackingJNAInstance == null) return false;
		
		byte[] left = ((DataBufferByte)p_leftImage.getRaster().getDataBuffer()).getData();
		byte[] right = ((DataBufferByte)p_rightImage.getRaster().getDataBuffer()).getData();
		
		JawTrackingJNALibrary.INSTANCE.get_camera_preview_images(m_jawTrackingJNAInstance,
						left, right);
		
		// True whenever an instance exists, since the native copy reports no status.
		return true;
	}

	/**
	 * Both arrays are filled by native code, so the caller allocates them at the size the native
	 * side expects.
	 */
	public int getTransformations(double[] p_lastValidTransformation,
										double[] p_lastKalmanTransform ){

		if(m_jawTrackingJNAInstance == null) return JT_ERROR_NOT_INITIALIZED;

		return JawTrackingJNALibrary.INSTANCE.get_transformations(
										m_jawTrackingJNAInstance,
										p_lastValidTransformation,
										p_lastKalmanTransform);
	}
	
	public int setKalmanFilterParameters(double p0,double p1,double p2,double p3){
		
		// Logs the parameters even when the call then returns JT_ERROR_NOT_INITIALIZED.
		System.err.println("JawTrackingJNAWrapper:setKalmanFilterParameters: "+
			"p0: "+p0+
			" p1: "+p1+
			" p2: "+p2+
			" p3: "+p3);
		if(m_jawTrackingJNAInstance == null) return JT_ERROR_NOT_INITIALIZED;

		return JawTrackingJNALibrary.INSTANCE.set_kalman_filter_parameters(
										m_jawTrackingJNAInstance,p0,p1,p2,p3);
		
	}

    /**
     * JNA maps each method to the native function of the same name, passing Java int and double as
     * C int and double and arrays as pointers to their first element.
     */
    public interface JawTrackingJNALibrary extends Library {
    	/**
    	 * Loaded once, when the interface is first initialized, using platformSpecificLibraryName
    	 * at that moment.
    	 */
    	public JawTrackingJNALibrary INSTANCE = (JawTrackingJNALibrary) Native.loadLibrary(
        		platformSpecificLibraryName, JawTrackingJNALibrary.class);

    	public Pointer get_jaw_tracking_instance(String p_grabberAddress,
    												int p_grabberport, 
    												String p_calibrationDir,
    												int[] errorCode);
        
    	public void set_marker_positions(Pointer p_jtInstance,
    										double[] p_lowerMarker,
    										double[] p_upperMarker);
    	
    	public int get_transformations(Pointer p_jtInstance,
    									double[] p_lastValidTransformation,
    									double[] p_lastKalmanTransform );
    	
    	public void destroy_jaw_tracking_instance(Pointer p_jtInstance);

    	/**
    	 * Loads new images from capture cards into memory
    	 */
    	public int update_cameras(Pointer p_jtInstance);
    	
    	/**
    	 * Copies the current camera image data into the given display buffers;
    	 * the buffers must match the preview image size
    	 */
    	public void get_camera_preview_images(Pointer p_jtInstance, 
    										byte[] p_image_left,
    										byte[] p_image_right);

    	/**
    	 * Fills the given buffer with the image size used by get_camera_preview_images
    	 * @param p_size buffer with 2 integers - width and height
    	 */
    	public void get_camera_preview_image_size(Pointer p_jtInstance,int[] p_size);

    	public int set_kalman_filter_parameters(Pointer p_jtInstance,
    												double p0,
    												double p1,
    												double p2,
    												double p3);

    }
	
	
	
}
