/*
 * Finds video capture devices through the Java Media Framework, opens a data source on a chosen
 * device and sets its capture format. getVideoDevices supplies the device list, getDeviceNames
 * turns it into names, and getCaptureDS opens the device whose name matches and wraps the source
 * in a MonitorCDS. Opening connects the source and, for a CaptureDevice, runs setCaptureFormat to
 * pick a format of at least 640x400 by size, frame rate and RGB preference.
 */
package renvitec.cam;

import java.awt.Dimension;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;

public class CaptureUtil {
	
	public static MonitorCDS getCaptureDS(Vector devs, String selected) {
		DataSource webCam = createVideoDataSource(devs, selected);
		return new MonitorCDS(webCam);
	}
	
    public static Vector getVideoDevices () {
        // Try RGB devices first, then fall back to other formats.
        Vector r = CaptureDeviceManager.getDeviceList(new VideoFormat("rgb"));
        if (r == null || r.isEmpty()) {
                System.out.println("No RGB devices found");
                r = CaptureDeviceManager.getDeviceList(new VideoFormat("yuv"));
        }
        if (r == null || r.isEmpty()) {
                System.out.println("No YUV devices found");
                r = CaptureDeviceManager.getDeviceList(null);
        }
        if (r == null || r.isEmpty()) {
                System.out.println("No devices found");
                r = CaptureDeviceManager.getDeviceList(new VideoFormat("irgb"));
        }
        if (r == null || r.isEmpty()) {
                System.out.println("No IRGB devices found");
                r = CaptureDeviceManager.getDeviceList(new VideoFormat("mpeg"));
        }
        if (r == null || r.isEmpty()) {
                System.out.println("No MPEG devices found");
        }
        // The first non-empty list in the order rgb, yuv, no format, irgb, mpeg wins. If every
        // query comes back empty, the last query's result is returned, and it may be null or
        // empty.
        return r;
    }
    
    /**
     * Names come out in the vector's order, so index i of the array matches element i of devices;
     * each element must be a CaptureDeviceInfo.
     */
    public static String [] getDeviceNames (Vector devices) {
            int idx = 0;
            String[] names = new String [devices.size()]; 
            for (CaptureDeviceInfo info : (Vector<CaptureDeviceInfo>) devices) {
                    names [idx++] = info.getName();
            }
            return names;
    }
    
    /*
     * Create video data source
     */
    private static DataSource  createVideoDataSource (Vector devices, String selectedDevice) {
        CaptureDeviceInfo selected = null;
        // There is no break, so if several devices share the name the last match is used; a null
        // or empty name skips the search.
        if (selectedDevice != null && selectedDevice.length() > 0) {
        	for (CaptureDeviceInfo dev : (Vector<CaptureDeviceInfo>) devices) {
        		if (dev.getName().equals(selectedDevice)) {
        			selected = dev;  		
        		}
        	}
        }
        // devices must be non-empty, because elementAt(0) runs before the try and throws on an
        // empty vector.
        if (selected == null)
        	selected = (CaptureDeviceInfo) devices.elementAt(0);
        MediaLocator locator = selected.getLocator ();
        // Any failure while creating or connecting the source is printed and turns into a null
        // result.
        try {
            DataSource res = Manager.createDataSource (locator);
            res.connect ();
            if (res instanceof CaptureDevice) {
                    setCaptureFormat((CaptureDevice)res);
            }
            return res;
        } catch (Throwable e) {
            System.err.println (e);
            return null;
        }
    }
	
	  /**
	   * Opens the first device that supports format, or returns null when none does or opening
	   * fails.
	   */
	  static DataSource createDataSource(Format format) {

	    Vector devices = CaptureDeviceManager.getDeviceList(format);
	    if (devices.size() < 1) {
	        System.out.println("! No Devices for "+format);
	        return null;
	    }
	    System.out.println("devices.size() "+devices.size());
	    CaptureDeviceInfo cdi = (CaptureDeviceInfo) devices.elementAt(0);
	    MediaLocator ml = cdi.getLocator();
	    try {
	      DataSource source = Manager.createDataSource(ml);
	      source.connect();
	      if (source instanceof CaptureDevice) {
	          setCaptureFormat((CaptureDevice)source);
	      }
	      return source;
	    } catch (Throwable t) {
	      System.out.println(t);
	      return null;
	    }
	  }

	 static void setCaptureFormat(CaptureDevice source) {
	     FormatControl[] fcs = source.getFormatControls( );
	     if (fcs.length < 1) {
	         System.out.println("fcs == null");
	         return;
	     }
	     // Only the first format control is considered.
	     FormatControl fc = fcs[0];
	     
	     Format[] formats = fc.getSupportedFormats( );
	     // The running maxima start at 640x400 and rate 0, so a format smaller than 640x400 in
	     // either dimension is never chosen.
	     int maxWidth = 640;
	     int maxHeight = 400;
	     double maxRate = 0.0D;
	     Format bestFormat = null;
	     boolean bestIsRGB = false;
	     for (int i = 0; i < formats.length; i++) {
	    	 
	           if (!(formats[i] instanceof VideoFormat)) {
	        	   System.out.println("audioFormat..");
	        	   continue;
	           }
	           
	           double rate = ((VideoFormat) formats[i]).getFrameRate( );
	           if (rate < 0.0D) {
	        	   System.out.println("rate not available");
	        	   // An unknown rate takes the current best rate, so it ties and never loses on
	        	   // rate alone.
	        	   rate = maxRate;
	           }
	           Dimension size = ((VideoFormat) formats[i]).getSize( );
	           boolean isRGB = false;
	           System.out.println("fsize "+size);
	           
	           if (formats[i] instanceof RGBFormat) {
	        	   	RGBFormat rf = (RGBFormat) formats[i];
	        	   	int bitsPerPixel = rf.getBitsPerPixel();
	        	   	System.out.println("bitsPerPixel "+bitsPerPixel);
	        	   	// RGB below 24 bits per pixel is skipped, and any other format that is not YUV
	        	   	// is skipped below.
	        	   	if (bitsPerPixel < 24 ) {
	        	   		continue;
	        	   	}
	        	   	isRGB = true;
	           } else if (!(formats[i] instanceof YUVFormat)) {
	        	   System.out.println("not RGB or YUV");
	        	   continue;
	           }
	           System.out.println("width/height "+size.width+"  "+size.height);
	           if (     (size.width  >= maxWidth)
	                 && (size.height >= maxHeight)) {
	              // Keeps an RGB best over a YUV format of exactly the same size unless the YUV
	              // rate is higher.
	              if (  !isRGB && bestIsRGB
	                  && (size.width == maxWidth)
	                  && (size.height == maxHeight)
	                  && (rate <= maxRate)) {
	                 System.out.println("RGB has higher priority ...");
	              } else {
	            	 
	            	 System.out.println("rate/maxRate "+rate+" "+maxRate);
	                 // Accepting a format raises the maxima, so later formats must be at least as
	                 // large and as fast. Example: RGB 640x480 at 15 fps is taken; YUV 640x480 at
	                 // 15 is then rejected by the RGB rule, while YUV 800x600 at 15 replaces it.
	                 if (rate >= maxRate) {
	                     bestFormat = formats[i];
	                     maxWidth = size.width;
	                     maxHeight = size.height;
	                     maxRate = rate;
	                     bestIsRGB = isRGB;
	                 }
	              }
	           } 
	     }

	     // With no qualifying format, the device keeps its current format.
	     if (bestFormat != null) {
	        fc.setFormat(bestFormat);
	     } else {
	        System.out.println("format == null");
	     }
	   }

}
