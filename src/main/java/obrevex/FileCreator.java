/*
 * Writes one capture to a single file: a header of text lines, each a keyword, a space byte and a
 * value, ended by a line-feed byte, then a binary block of sample points, a triangle bit array,
 * and the texture and thumbnail encoded as PNG. The short writeFile overload only sizes an
 * all-clear triangle bit array for the grid and passes everything to the long overload, which does
 * all the writing in one fixed order. getImageAsByteArr runs before the TEX_SIZE and THUMB_SIZE
 * lines because those lines hold the encoded byte counts, and its buffers are written at the end
 * of the file.
 */
package obrevex;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Point3d;

public class FileCreator {

  /**
   * Static, so the most recent constructor call sets the log for every instance and for the static
   * getImageAsByteArr; null means stack traces go only to standard error and unsupported-format
   * messages are dropped.
   */
  private static PrintStream m_Log = null;
   
//PROFACE %  10
//VERSION xxx  space 20
//DATE xxx space 20
//TIME xxx space 20
//GEO_GRID_WIDTH xxx space 30
//GEO_GRID_HEIGHT xxx space 30
//GEO_POINT_SIZE xxx
//OFFSET_X xxx
//OFFSET_Y xxx
//OFFSET_Z xxx
//OFFSET_RX xxx
//OFFSET_RY xxx
//OFFSET_RZ xxx
//XRAY_TARGET_X xxx
//XRAY_TARGET_Y xxx
//XRAY_TARGET_Z xxx
//DISABLED_TRIANGLE_ARRAY_SIZE xxx
//TEX_SIZE xxx
//THUMB_SIZE xxx
//TEX_START (10) + data
//THUMB_START (10) + data


  
  private final static byte DELIMITER = 0x0A;
  /**
   * Every header line ends with DELIMITER, a line feed, and this space byte separates keyword from
   * value; GEO_START is followed by a space, while TEX_START and THUMB_START are followed by
   * DELIMITER.
   */
  private final static byte SPACE = 0x20;
  
  private final static String FACESCAN = "PROFACE";
  private final static String VERSION = "VERSION";
  private final static String VERSION_VALUE = "003";
  private final static String SERIAL_NUMBER = "SERIAL_NUMBER";
 
  private final static String DATE = "DATE";
  private final static String TIME = "TIME";

  private final static String GEO_GRID_WIDTH = "GEO_GRID_WIDTH";
  private final static String GEO_GRID_HEIGHT = "GEO_GRID_HEIGHT";
  private final static String GEO_POINT_SIZE = "GEO_POINT_SIZE";
  /**
   * Byte size of one geometry record in the GEO_START block: one flag byte plus three 8-byte
   * doubles, 1 + 3 × 8 = 25.
   */
  private final static String GEO_POINT_SIZE_VALUE = "25";

  private final static String OFFSET_X = "OFFSET_X";
  private final static String OFFSET_Y = "OFFSET_Y";
  private final static String OFFSET_Z = "OFFSET_Z";
  private final static String OFFSET_RX = "OFFSET_RX";
  private final static String OFFSET_RY = "OFFSET_RY";
  private final static String OFFSET_RZ = "OFFSET_RZ";

  private final static String TARGET_X = "TARGET_X";
  private final static String TARGET_Y = "TARGET_Y";
  private final static String TARGET_Z = "TARGET_Z";

  private final static String XRAY_TARGET_X = "XRAY_TARGET_X";
  private final static String XRAY_TARGET_Y = "XRAY_TARGET_Y";
  private final static String XRAY_TARGET_Z = "XRAY_TARGET_Z";
  
  private final static String DISABLED_TRIANGLE_ARRAY_SIZE = "DISABLED_TRIANGLE_ARRAY_SIZE";
  
  /**
   * These values are used twice: as header text, and, lower-cased to "png", as the ImageIO format
   * name, so changing one changes both what is written and how the image is encoded.
   */
  private final static String TEX_FORMAT = "TEX_FORMAT";
  private final static String TEX_FORMAT_VALUE = "PNG";
  private final static String TEX_SIZE = "TEX_SIZE";   
  private final static String THUMB_FORMAT = "THUMB_FORMAT";
  private final static String THUMB_FORMAT_VALUE = "PNG";
  private final static String THUMB_SIZE = "THUMB_SIZE";
    
  private final static String GEO_START = "GEO_START";
  private final static String TEX_START = "TEX_START";
  private final static String THUMB_START = "THUMB_START";
  
  /**
   * Replaces the static log for every instance, not just this one.
   */
  public FileCreator(PrintStream x_Log) {
    m_Log = x_Log;
  }
  
  /**
   * Convenience overload that computes how many bytes a one-bit-per-triangle array needs for the
   * grid and delegates with every bit clear.
   */
  public void writeFile( String fileName, BufferedImage image, BufferedImage thumbnail, int numGridX, int numGridY, Point3d[] samples,
      double offX, double offY, double offZ, double offRX, double offRY, double offRZ,
      double targetX, double targetY, double targetZ, double xrayTargetX, double xrayTargetY, double xrayTargetZ, String serialNumber) {
    
    // Each cell between adjacent grid points holds two triangles; a 4 × 3 grid has 3 × 2 cells,
    // giving 12 triangles, and a grid with a dimension of 1 gives 0 triangles and an empty array.
    int numTriangle = 2 * (numGridX-1) * (numGridY-1);
    int arraySize = 0;
    // Rounds up to whole bytes: 12 triangles give 12 / 8 + 1 = 2 bytes, and 16 give exactly 2.
    if( numTriangle % 8 == 0 )
      arraySize = numTriangle / 8;
    else
      arraySize = numTriangle / 8 + 1;
    
    byte[] disabledTriangles = new byte[arraySize];
    
    writeFile(fileName, image, thumbnail, numGridX, numGridY, samples,
        disabledTriangles, offX, offY, offZ, offRX, offRY, offRZ,
        targetX, targetY, targetZ,
        xrayTargetX, xrayTargetY, xrayTargetZ, serialNumber);
  }
  
  /**
   * Any exception is logged and rethrown as a RuntimeException, so a failed write is reported to
   * the caller, though it may leave a truncated file.
   */
  public void writeFile( String fileName, BufferedImage image, BufferedImage thumbnail, int numGridX, int numGridY, Point3d[] samples, byte[] disabledTriangles,
      double offX, double offY, double offZ, double offRX, double offRY, double offRZ,
      double targetX, double targetY, double targetZ,
      double xrayTargetX, double xrayTargetY, double xrayTargetZ, String serialNumber) {
    
    DataOutputStream out = null;
    try {
      // FileOutputStream creates or empties the file here; because of the buffering, no bytes are
      // guaranteed to be on disk until close.
      out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
      String message = FACESCAN;
      // Each header string is written with its char count as the byte count, which matches the
      // encoded length for the ASCII keywords used here.
      out.write(message.getBytes(), 0, message.length());
      out.write(DELIMITER);
      
      message = VERSION;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      message = VERSION_VALUE;
      out.write(message.getBytes(), 0, message.length());
      out.write(DELIMITER);
      
      String date = TimeTools.getDateString();
      message = DATE;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(date.getBytes(), 0, date.length());
      out.write(DELIMITER);
      
      String time = TimeTools.getTimeString();
      message = TIME;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(time.getBytes(), 0, time.length());
      out.write(DELIMITER);
    
      message = SERIAL_NUMBER;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      // A null serialNumber throws here, after the earlier header lines are already buffered; the
      // catch block then closes the stream and rethrows.
      out.write(serialNumber.getBytes(), 0, serialNumber.length());
      out.write(DELIMITER);
      
      message = GEO_GRID_WIDTH;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      // Numbers are written as Java decimal text via String.valueOf, so 0.5 becomes "0.5" and
      // 0.0001 becomes "1.0E-4"; a reader must parse them as text.
      out.write(String.valueOf(numGridX).getBytes(), 0, String.valueOf(numGridX).length());
      out.write(DELIMITER);
      
      message = GEO_GRID_HEIGHT;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(numGridY).getBytes(), 0, String.valueOf(numGridY).length());
      out.write(DELIMITER);
      
      message = GEO_POINT_SIZE;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(GEO_POINT_SIZE_VALUE.getBytes(), 0, GEO_POINT_SIZE_VALUE.length());
      out.write(DELIMITER);
      
      message = OFFSET_X;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(offX).getBytes(), 0, String.valueOf(offX).length());
      out.write(DELIMITER);

      message = OFFSET_Y;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(offY).getBytes(), 0, String.valueOf(offY).length());
      out.write(DELIMITER);
      
      message = OFFSET_Z;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(offZ).getBytes(), 0, String.valueOf(offZ).length());
      out.write(DELIMITER);
      
      message = OFFSET_RX;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(offRX).getBytes(), 0, String.valueOf(offRX).length());
      out.write(DELIMITER);

      message = OFFSET_RY;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(offRY).getBytes(), 0, String.valueOf(offRY).length());
      out.write(DELIMITER);
      
      message = OFFSET_RZ;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(offRZ).getBytes(), 0, String.valueOf(offRZ).length());
      out.write(DELIMITER);
      
      message = TARGET_X;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(targetX).getBytes(), 0, String.valueOf(targetX).length());
      out.write(DELIMITER);

      message = TARGET_Y;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(targetY).getBytes(), 0, String.valueOf(targetY).length());
      out.write(DELIMITER);
      
      message = TARGET_Z;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(targetZ).getBytes(), 0, String.valueOf(targetZ).length());
      out.write(DELIMITER);
      
      message = XRAY_TARGET_X;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(xrayTargetX).getBytes(), 0, String.valueOf(xrayTargetX).length());
      out.write(DELIMITER);

      message = XRAY_TARGET_Y;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(xrayTargetY).getBytes(), 0, String.valueOf(xrayTargetY).length());
      out.write(DELIMITER);
      
      message = XRAY_TARGET_Z;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(String.valueOf(xrayTargetZ).getBytes(), 0, String.valueOf(xrayTargetZ).length());
      out.write(DELIMITER);
      
      message = DISABLED_TRIANGLE_ARRAY_SIZE;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      // Records the array length in bytes, not the triangle count; a reader needs it to know how
      // many raw bytes follow the geometry block.
      out.write(String.valueOf(disabledTriangles.length).getBytes(), 0, String.valueOf(disabledTriangles.length).length());
      out.write(DELIMITER);
      
      message = TEX_FORMAT;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(TEX_FORMAT_VALUE.getBytes(), 0, TEX_FORMAT_VALUE.length());
      out.write(DELIMITER);

      message = TEX_SIZE;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      // The texture is encoded now, before its payload, because this line must hold the encoded
      // length; texByte itself is written after TEX_START.
      byte[] texByte = getImageAsByteArr(image, TEX_FORMAT_VALUE.toLowerCase());
      message = String.valueOf(texByte.length);
      out.write(message.getBytes(), 0, message.length());
      out.write(DELIMITER);

      message = THUMB_FORMAT;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      out.write(THUMB_FORMAT_VALUE.getBytes(), 0, THUMB_FORMAT_VALUE.length());
      out.write(DELIMITER);

      message = THUMB_SIZE;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      // As with the texture, the thumbnail is encoded early for its size and written after
      // THUMB_START.
      byte[] thumbByte = getImageAsByteArr(thumbnail, THUMB_FORMAT_VALUE.toLowerCase());
      message = String.valueOf(thumbByte.length);
      out.write(message.getBytes(), 0, message.length());
      out.write(DELIMITER);
                  
      message = GEO_START;
      out.write(message.getBytes(), 0, message.length());
      out.write(SPACE);
      // One fixed-size record is written per sample in array order, whether or not the point
      // exists, so record i starts 25 × i bytes after the space following GEO_START;
      // DataOutputStream writes each double as 8 big-endian bytes.
      for( int i = 0; i < samples.length; i++ ) {
        if( samples[i] != null ) {
          out.writeByte( (byte) 0xFF );
          out.writeDouble(samples[i].x);
          out.writeDouble(samples[i].y);
          out.writeDouble(samples[i].z);
        } else {
          // A null sample gets flag 0 and three zero doubles, so the record count still equals
          // samples.length.
          out.writeByte( 0 );
          out.writeDouble(0.0);
          out.writeDouble(0.0);
          out.writeDouble(0.0);
        }
      }
      
      // The triangle bits follow the last geometry record directly, with no marker or separator.
      out.write(disabledTriangles, 0, disabledTriangles.length);
      
      // Each payload marker ends with DELIMITER and is followed directly by the encoded bytes,
      // whose length is the matching size value from the header.
      message = TEX_START;
      out.write(message.getBytes(), 0, message.length());
      out.write(DELIMITER);
      out.write(texByte, 0, texByte.length);

      message = THUMB_START;
      out.write(message.getBytes(), 0, message.length());
      out.write(DELIMITER);
      out.write(thumbByte, 0, thumbByte.length);
      
      // Closing flushes the BufferedOutputStream; without this call the end of the file, including
      // both images, could stay unwritten.
      out.close();
    } catch (Exception e ) {
      if( m_Log != null )
        e.printStackTrace(m_Log);
      e.printStackTrace();
      // The stream is closed on failure as well, and any close error is ignored so that the
      // original exception is the one rethrown.
      if( out != null ) {
        try {
          out.close();
        } catch (IOException ioException) {
        }
      }
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Encodes an image in memory with the first ImageIO writer registered for the format name and
   * returns the bytes, or null when no writer matches; encoder failures propagate to the caller.
   */
  public static byte[] getImageAsByteArr(BufferedImage image, String format) throws Exception {
    ImageWriter writer = null;
    ImageOutputStream ios = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Iterator iter = ImageIO.getImageWritersByFormatName(format);
    if (iter.hasNext()) {
      writer = (ImageWriter) iter.next();
    } else {
      if( m_Log != null )
        m_Log.printf("FileCreator:getImageAsByteArr:Unable to save image to " + format + " file type.");
      return null;
    }
    
    // Only for "jpg" with a 16-bit gray image: the samples are copied into a new image whose gray
    // color model declares 12 bits per sample, and that model is what the writer receives.
    // writeFile passes "png", so it never reaches this branch.
    if( ( format.toLowerCase().equals( "jpg" ) ) && ( image.getType() == BufferedImage.TYPE_USHORT_GRAY ) ) {
      ColorModel cm = new ComponentColorModel(
                       ColorSpace.getInstance(ColorSpace.CS_GRAY), 
                       new int[]{12}, 
                       false, false, 
                       Transparency.OPAQUE, 
                       DataBuffer.TYPE_USHORT);

      WritableRaster raster = cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
      short data[] = ((DataBufferUShort)raster.getDataBuffer()).getData();
      short origdata[] = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
      // The copy is raw and values are not rescaled to 12 bits; both buffers hold width × height
      // shorts because the source is single-band.
      for (int i = 0; i < data.length; i++)
        data[i] = origdata[i];
      image = new BufferedImage(cm, raster, false, null);  
    } 
    // ios wraps the in-memory stream and is flushed and closed before toByteArray, so no encoded
    // bytes are still held in the image stream.
    ios = ImageIO.createImageOutputStream(baos);
    writer.setOutput(ios);
    ImageWriteParam param = writer.getDefaultWriteParam();
    // Uses the writer's default parameters, so compression settings are the writer's defaults, and
    // no stream or image metadata is written.
    writer.write(null, new IIOImage(image, null, null), param);
    if (ios != null) {
      ios.flush();
      ios.close();
    }
    if (writer != null) {
      writer.dispose();
    }
    return baos.toByteArray();
  }
  
  /**
   * Only constructs a FileCreator with no log, which sets the shared log to null; nothing is
   * written.
   */
  public static void main(String cmdString[]) { 
    FileCreator creator = new FileCreator(null);
  }
}
