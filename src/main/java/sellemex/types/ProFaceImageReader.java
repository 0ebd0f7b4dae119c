/*
 * Parses a byte image made of text header lines, each ending at byte value 10, followed by binary
 * payload blocks, and turns the parsed fields into surface model objects. loadData walks the
 * header one line at a time and keeps the first value of each recognised tag in a field. The last
 * size line (TEX_SIZE up to version 2, THUMB_SIZE above it) starts payload decoding: geometry
 * points, then a disabled-triangle bitset, a texture image and, above version 2, a thumbnail. The
 * constructors feed loadData either a file's bytes or a caller's array, and they only print
 * exceptions. The model getters pass on whatever a load stored, or the field defaults if nothing
 * was loaded.
 */
package sellemex.types;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;

public class ProFaceImageReader {

//**************** prop	of proface grid ****************************************************************************************************
   private enum HEADER_TAGS {
				PROFACE, VERSION, GRID_WIDTH, GRID_HEIGHT, GEO_POINT_SIZE, OFFSET_X, OFFSET_Y, OFFSET_Z, OFFSET_RX, OFFSET_RY, OFFSET_RZ,
				TARGET_X, TARGET_Y, TARGET_Z, XRAY_TARGET_X, XRAY_TARGET_Y, XRAY_TARGET_Z, DISABLED_TRIANGLE_ARRAY_SIZE, TEX_FORMAT, TEX_SIZE,
				THUMB_FORMAT, THUMB_SIZE
   };
   private final static int HEADER_FIELD_COUNT = 7;
   private final static byte SPACE = 32;
   /**
    * Payload blocks are preceded by a marker line, and the decoder skips the marker's length plus
    * one byte for its line end without checking the marker text.
    */
   private final static String GEO_START = "GEO_START";
   /**
    * Header lines end at this byte value (line feed); loadData scans byte by byte until it sees
    * it.
    */
   private final static int DELIMITER = 10;
   private final static String TEX_START = "TEX_START";
   private final static String THUMB_START = "THUMB_START";

   private String m_Filename;
   private int m_Version = 0;
   private String m_SerialNumber = "";
   private int m_Date = 0;
   private int m_Time = 0;
   /**
    * Grid defaults to 64 by 64 when the header has no GEO_GRID_WIDTH or GEO_GRID_HEIGHT line.
    */
   private int m_GridWidth = 64;
   private int m_GridHeight = 64;
   /**
    * Byte length of one geometry record taken from GEO_POINT_SIZE; it sets where the geometry
    * block ends, while the point loop itself advances 25 bytes per record.
    */
   private int m_GeoPointByteSize = 0;
   private int m_TexByteSize = 0;
   private String m_TexFormat = "";
   private byte[] m_TexByteBuffer;
   private java.awt.image.BufferedImage m_TextureImage;
   private int m_ThumbByteSize = 0;
   private String m_ThumbFormat = "";
   private byte[] m_ThumbByteBuffer;
   private java.awt.image.BufferedImage m_ThumbImage;
   /**
    * Filled only when the grid height is above 3; otherwise m_MeshF is used, so exactly one of the
    * two arrays is allocated by a load.
    */
   private javax.vecmath.Point3d[] m_Mesh;
   private javax.vecmath.Point3f[] m_MeshF;
   private static boolean m_UseTexture = true;
   private int[] m_Indices;
   private int m_DisabledTriangleArraySize;
   /**
    * One flag per triangle, two per grid cell, in row-major cell order; true marks a disabled
    * triangle.
    */
   private boolean[] m_DisabledTriangleArray;

   private double m_OffsetX = 0.0;
   private double m_OffsetY = 0.0;
   private double m_OffsetZ = 0.0;
   private double m_OffsetRx = 0.0;
   private double m_OffsetRy = 0.0;
   private double m_OffsetRz = 0.0;
   private double m_TargetX = 0.0;
   private double m_TargetY = 0.0;
   private double m_TargetZ = 0.0;
   private double m_XRayTargetX = 0.0;
   private double m_XRayTargetY = 0.0;
   private double m_XRayTargetZ = 0.0;
   /**
    * When set, loadData returns as soon as the header is read, so mesh, bitset and images stay
    * null.
    */
   private boolean m_ReadOnlyHeader = false;
   /**
    * Reads the file fully, not just the header.
    */
   public ProFaceImageReader(String filename) {
      this(filename, false);
   }

   public ProFaceImageReader(String filename, boolean readOnlyHeader) {
      m_Filename = filename;
      m_ReadOnlyHeader = readOnlyHeader;
      File file = null;
      try {
	file = new File(filename);
	// A missing file is not an error: nothing is parsed and every field keeps its default.
	if (file.exists()) {
	   byte[] data = getBytesFromFile(file);
	   loadData(data);
	}
      } catch (Exception e) {
	 e.printStackTrace();
      }
   } // end Constructor ProFaceImageReader

   /**
    * Parse failures, including a malformed number in the header, are printed to standard output
    * and leave the fields that were set before the failure.
    */
   public ProFaceImageReader(byte[] data) {
      try {
	 loadData(data);
      } catch (Exception e) {
	 e.printStackTrace(System.out);
      }
   }

   /**
    * Returns end - start bytes; when fewer remain in the source after start, the tail stays zero.
    * Example: a source of length 10 with start 8 and end 12 gives 4 bytes, of which the last 2 are
    * zero.
    */
   public static byte[] copyOfRange(byte[] from, int start, int end) {
      int length = end - start;
      // Always allocate a new array in this implementation
      if (length < 0) {
	 throw new IllegalArgumentException(start + " > " + end);
      }
      byte[] range = new byte[length];
      System.arraycopy(from, start, range, 0, Math.min(from.length - start, length));
      return range;
   }

   /**
    * Returns true after a header-only read or a full decode without caught errors, and false when
    * header sizes don't fit the data or a geometry or image step failed. Non-numeric values for
    * most numeric tags, or data with no further line end, throw out of this method.
    */
   public boolean loadData(byte[] data) {
      // nun parsen mit stokenizer
      StringBuffer sb = new StringBuffer();
      // Declared outside the loop, so a line without tokens keeps the previous line's tag.
      String tokz = "";
      boolean iStatus = true;
      // Byte index into data; on each pass it points at the current line's first byte, and after
      // the final header line it points just past that line's end.
      int pos = 0;
      while (true) {
      // read one header line up to the delimiter
      while ((data[pos] & 255) != DELIMITER) {
	 sb.append((char) data[pos++]);
      }

      // Splits on whitespace; the first token is the tag, and each branch below keeps only the
      // token after it (index 0) and ignores any further ones.
      StringTokenizer st = new StringTokenizer(sb.toString());
      if (st.hasMoreTokens()) {
	 tokz = st.nextToken();
      }

      // set once the last header line before the payload has been read
      boolean loadPayload = false;

      // The PROFACE tag is accepted without storing anything; unknown tags fall through to the
      // final empty branch and are skipped.
      if (tokz.equalsIgnoreCase("PROFACE")) {
      } else if (tokz.equalsIgnoreCase("VERSION")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_Version = Integer.parseInt(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("DATE")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  // DATE and TIME are the only numeric tags whose bad values are ignored, keeping 0,
		  // instead of throwing.
		  try {
		     m_Date = Integer.parseInt(token);
		  } catch (NumberFormatException e) {
		  }
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("TIME")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  try {
		     m_Time = Integer.parseInt(token);
		  } catch (NumberFormatException e) {
		  }
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("SERIAL_NUMBER")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_SerialNumber = token;
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while

      } else if (tokz.equalsIgnoreCase("GEO_GRID_WIDTH")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_GridWidth = Integer.parseInt(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("GEO_GRID_HEIGHT")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_GridHeight = Integer.parseInt(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("GEO_POINT_SIZE")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_GeoPointByteSize = Integer.parseInt(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("OFFSET_X")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_OffsetX = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("OFFSET_Y")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_OffsetY = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("OFFSET_Z")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_OffsetZ = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("OFFSET_RX")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_OffsetRx = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("OFFSET_RY")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_OffsetRy = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("OFFSET_RZ")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_OffsetRz = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("TARGET_X")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_TargetX = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("TARGET_Y")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_TargetY = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("TARGET_Z")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_TargetZ = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("XRAY_TARGET_X")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_XRayTargetX = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("XRAY_TARGET_Y")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_XRayTargetY = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("XRAY_TARGET_Z")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_XRayTargetZ = Double.parseDouble(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("DISABLED_TRIANGLE_ARRAY_SIZE")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  // Byte length of the bitset block; it is also added to the texture offset, so it must
		  // match the stored block even for files where the bitset is not decoded.
		  m_DisabledTriangleArraySize = Integer.parseInt(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("TEX_FORMAT")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_TexFormat = token;
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("TEX_SIZE")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_TexByteSize = Integer.parseInt(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
	 // Clears the line here because this branch may end header parsing before the common clear at
	 // the loop end.
	 sb.delete(0, sb.length());
	 // Version 3 and later carry THUMB_FORMAT and THUMB_SIZE lines after TEX_SIZE, so header
	 // reading continues.
	 if (m_Version > 2) {
	    // thumbnail header lines follow
	 } else {
	    // Steps past the line end so pos points at the first payload byte.
	    pos++;
	    loadPayload = true;
	 }
      } else if (tokz.equalsIgnoreCase("THUMB_FORMAT")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_ThumbFormat = token;
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
      } else if (tokz.equalsIgnoreCase("THUMB_SIZE")) {
	 int i = 0;
	 while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    switch (i) {
	       case 0:
		  m_ThumbByteSize = Integer.parseInt(token);
		  break;
	       default:
	    } // end switch
	    i++;
	 } // end while
	 sb.delete(0, sb.length());
	 // THUMB_SIZE is always the last header line when present; the thumbnail length is parsed but
	 // the thumbnail block below runs to the end of data.
	 pos++;
	 loadPayload = true;

      } else {
      } // end if

      if (loadPayload) {
	 if (m_ReadOnlyHeader) {
	    return true;
	 }
	 // Rejects negative sizes and sizes larger than the whole data array before any allocation, so
	 // bad headers return false instead of allocating huge arrays.
	 if (!payloadSizesFit(data.length)) {
	    return false;
	 }
	 int gridLength = m_GridWidth * m_GridHeight;
	 // small grids are stored as float points
	 boolean use3D = m_GridHeight <= 3;
	 if (use3D) {
	    m_MeshF = new Point3f[gridLength];
	 } else {
	    m_Mesh = new Point3d[gridLength];
	 }
	 // Skips the geometry marker line: "GEO_START" is 9 characters plus its line end, so geometry
	 // starts 10 bytes after pos.
	 int beginGeo = pos + (GEO_START.length() + 1);
	 // Example: a 64 by 64 grid with point size 25 gives 4096 records and a 102400-byte block.
	 int endGeo = beginGeo + gridLength * m_GeoPointByteSize;
	 try {
	    //Geo
	    for (int i = beginGeo, n = 0; i < endGeo; i += 25, n++) {
	       // Each record is a flag byte followed by x, y and z as big-endian doubles; a zero flag
	       // leaves that grid slot null.
	       if ((data[i] & 255) > 0) {
		  double x = Double.longBitsToDouble(bytesToLong(data, i + 1));
		  double y = Double.longBitsToDouble(bytesToLong(data, i + 1 + 8));
		  double z = Double.longBitsToDouble(bytesToLong(data, i + 1 + 8 + 8));
		  if (use3D) {
		     m_MeshF[n] = new Point3f((float) x, (float) y, (float) z);
		  } else {
		     m_Mesh[n] = new Point3d(x, y, z);
		  }
	       }
	    }
	 } catch (Exception e) {
	    // A geometry failure is recorded in the return status but does not stop the bitset and
	    // texture steps.
	    e.printStackTrace();
	    iStatus = false;
	 }

	 // Files above version 1 store the bitset right after the geometry block.
	 if (m_Version > 1) {
	    // disabled triangle bitset follows the geometry block
	    pos = beginGeo + gridLength * m_GeoPointByteSize;

	    byte[] tmp = copyOfRange(data, pos, pos + m_DisabledTriangleArraySize);
	    // Bitsets are decoded only for grids taller than 3 rows; for smaller grids
	    // m_DisabledTriangleArray stays null.
	    if (m_GridHeight > 3) {
	       m_DisabledTriangleArray = getDisabledTriangleArray(m_GridWidth, m_GridHeight, tmp);
	    } // end if
	 } else {
	    // no bitset stored, all triangles enabled
	    int size = 2 * ((m_GridWidth - 1) * (m_GridHeight - 1));
	    if (m_GridHeight > 3) {
	       m_DisabledTriangleArray = new boolean[size];
	    } // end if
	 } // end if else


	 // Texture
	 pos = beginGeo + (gridLength * m_GeoPointByteSize + m_DisabledTriangleArraySize + TEX_START.length() + 1);
	 // Texture offset skips geometry, bitset and the "TEX_START" marker line (9 characters plus
	 // the line end).
	 m_TexByteBuffer = copyOfRange(data, pos, pos + m_TexByteSize);

	 try {
	    // A decode failure leaves the texture image null and clears the status but still lets the
	    // thumbnail load.
	    m_TextureImage = IpFile.readAsBufferedImage(m_TexByteBuffer, m_TexFormat);
	 } catch (Exception e) {
	    e.printStackTrace(System.out);
	    iStatus = false;
	 }

	 if (m_Version > 2) {

	    // Skips the texture bytes and the "THUMB_START" marker line (11 characters plus the line
	    // end), then takes everything to the end of data.
	    m_ThumbByteBuffer = copyOfRange(data, pos + (m_TexByteSize + THUMB_START.length() + 1), data.length);
	    try {
	       m_ThumbImage = ImageTools.loadFromByteArr(m_ThumbByteBuffer, m_ThumbFormat);
	    } catch (Exception e) {
	       e.printStackTrace(System.out);
	       iStatus = false;
	    }
	 } // end if
	 return iStatus;
      } // end if

      // Ready for the next header line: buffer emptied and pos moved past the line end.
      sb.delete(0, sb.length());
      pos++;
      } // end while
   } // end loadData

   /**
    * Guards loadData's allocations and offsets against negative sizes and sizes larger than the
    * data.
    */
   private boolean payloadSizesFit(int dataLength) {
      if (m_GridWidth < 0 || m_GridHeight < 0 || m_GeoPointByteSize < 0 || m_DisabledTriangleArraySize < 0 || m_TexByteSize < 0) {
	 return false;
      }
      // Multiplies in long so a large width times height cannot wrap around to a small or negative
      // int and pass the check.
      long gridLength = (long) m_GridWidth * m_GridHeight;
      return gridLength <= dataLength
	      && gridLength * m_GeoPointByteSize <= dataLength
	      && m_DisabledTriangleArraySize <= dataLength
	      && m_TexByteSize <= dataLength;
   }

   /** Reads eight bytes big-endian into a long value.
     * @param byteArr source bytes
     * @param offset index of the first byte
     * @return long value
     */
   public static long bytesToLong(byte[] byteArr, int offset) {

      // Bytes are combined most significant first. Example: 3F F0 00 00 00 00 00 00 gives
      // 0x3FF0000000000000, which Double.longBitsToDouble reads as 1.0. Reads byteArr[offset] to
      // byteArr[offset + 7], which must all exist.
      long value = 0;

      for (int i = offset; i < offset + 8; i++) {
	 // XOR works like OR here because the shifted value's low 8 bits are always zero.
	 value = (value << 8) ^ (byteArr[i] & 0xFF);
      }

      return value;

   } // end bytesToLong

   /**
    * Unpacks one flag per triangle for a GridX by GridY grid of points, which has (GridX - 1) *
    * (GridY - 1) cells of two triangles each. Bits are read least significant first within each
    * byte. The bitset must hold at least ceil(2ab / 8) bytes, or indexing throws.
    */
   public static boolean[] getDisabledTriangleArray(int GridX, int GridY, byte[] bitsetBArr) {
      int a = GridX - 1;
      int b = GridY - 1;
      int countbools = 2 * a * b;
      boolean[] disTriArray = new boolean[countbools];
      int i1 = 0;
      int i2 = 0;
      int index;
      int offset = 0;
      for (int y = 0; y < b; y++) {
	 for (int x = 0; x < a; x++) {
	    for (int i = 0; i < 2; i++) {
	       // The nested loops visit indices 0, 1, 2, ... in order, so this is the same layout as
	       // the linear overload. Example: index 10 reads byte 1 with mask 4.
	       index = 2 * (y * a + x) + i;
	       i1 = index / 8;
	       i2 = index % 8;
	       if ((bitsetBArr[i1] & 0xFF & m_MASK[i2]) > 0) {
		  disTriArray[2 * (y * a + x) + i] = true;
	       } else {
		  disTriArray[2 * (y * a + x) + i] = false;
	       }
	    } // end for
	 } // end for
      } // end for
      return disTriArray;
   }// end getDisabledTriangleArray

   /**
    * Single-bit masks, so bit k of a byte stands for flag index 8 * byte + k.
    */
   private static final int[] m_MASK = {1, 2, 4, 8, 16, 32, 64, 128};

//****************************************************************************************************************************************
   public static byte[] getDisabledTriangleBitArray(int GridX, int GridY, boolean[] disTriArray) {
      int a = GridX - 1;
      int b = GridY - 1;
      int lengt = 2 * a * b;
      int lenghtB;
      if (lengt % 8 == 0) {
	 lenghtB = lengt / 8;
      } else {
	 lenghtB = lengt / 8 + 1;
      } // end if else

      byte[] bitsetBArr = new byte[lenghtB];
      int i1 = 0;
      int i2 = 0;
      int index = 0;
      // A null flag array yields a zero-filled bitset of the full grid length; a non-null one must
      // have at least 2ab entries.
      if (disTriArray != null) {
	 for (int y = 0; y < b; y++) {
	    for (int x = 0; x < a; x++) {
	       for (int i = 0; i < 2; i++) {
		  index = 2 * (y * a + x) + i;
		  if (disTriArray[index]) {
		     i1 = index / 8;
		     i2 = index % 8;
		     // bei position bit setzen
		     bitsetBArr[i1] = (byte) ((bitsetBArr[i1] & 0xFF) | m_MASK[i2]);
		  } // end if
	       } // end for
	    } // end for
	 } // end for
      } // end if
      return bitsetBArr;
   }//end getDisabledTriangleBitArray
//****************************************************************************************************************************************

   public static byte[] getDisabledTriangleBitArray(boolean[] disTriArray) {
      if (disTriArray == null) {
	 return null;
      } // end if
      int bln = disTriArray.length;
      int lenghtB;
      if (bln % 8 == 0) {
	 lenghtB = bln / 8;
      } else {
	 lenghtB = bln / 8 + 1;
      } // end if else

      byte[] bitsetBArr = new byte[lenghtB];
      int i1 = 0;
      int i2 = 0;
      if (disTriArray != null) {
	 for (int i = 0; i < disTriArray.length; i++) {
	    if (disTriArray[i]) {
	       i1 = i / 8;
	       i2 = i % 8;
	       // bei position bit setzen
	       bitsetBArr[i1] = (byte) ((bitsetBArr[i1] & 0xFF) | m_MASK[i2]);
	    } // end if
	 } // end for
      } // end if
      return bitsetBArr;
   }//end getDisabledTriangleBitArray



   /**
    * Linear unpacking of the first length flags; bitsetBArr needs at least ceil(length / 8) bytes.
    */
   public static boolean[] getDisabledTriangleArray(int length, byte[] bitsetBArr) {

      int countbools = length;
      boolean[] disTriArray = new boolean[countbools];
      int i1 = 0;
      int i2 = 0;
      for (int i = 0; i < countbools; i++) {
	 i1 = i / 8;
	 i2 = i % 8;
	 if ((bitsetBArr[i1] & 0xFF & m_MASK[i2]) > 0) {
	    disTriArray[i] = true;
	 } else {
	    disTriArray[i] = false;
	 }
      } // end for
      return disTriArray;
   }// end getDisabledTriangleArray

   /**
    * Chooses the model type by the same height threshold loadData uses to pick the mesh array, so
    * the type matches the array that was filled.
    */
   public SurfaceModel getSurfaceModel() {
      SurfaceModel sm;
      if (m_GridHeight <= 3) {
	 System.out.println("ProFaceImageReader:getSurfaceModel:returning ImportModel");
	 sm = (SurfaceModel) new ImportModel(m_Version, m_Date, m_Time, m_SerialNumber, m_GridWidth, m_GridHeight, m_Mesh, m_MeshF, m_Indices,
		 m_DisabledTriangleArray, m_TextureImage, m_ThumbImage, m_TargetX, m_TargetY, m_TargetZ, m_XRayTargetX, m_XRayTargetY, m_XRayTargetZ,
		 getOffset());
      } else {
	 System.out.println("ProFaceImageReader:getSurfaceModel:returning ProFaceImage");
	 sm = (SurfaceModel) new ProFaceImage(m_Version, m_Date, m_Time, m_SerialNumber, m_GridWidth, m_GridHeight, m_Mesh, m_MeshF, m_Indices,
		 m_DisabledTriangleArray, m_TextureImage, m_ThumbImage, m_TargetX, m_TargetY, m_TargetZ, m_XRayTargetX, m_XRayTargetY,
		 m_XRayTargetZ, getOffset(), false);
      } // end if else
      return sm;
   } // end getSurfaceModel

   /**
    * Builds a ProFaceImage whatever the grid height, passing both mesh arrays as stored.
    */
   public ProFaceImage getProFaceImage() {
      ProFaceImage pfi;
      pfi = new ProFaceImage(m_Version, m_Date, m_Time, m_SerialNumber, m_GridWidth, m_GridHeight, m_Mesh, m_MeshF, m_Indices, m_DisabledTriangleArray,
	      m_TextureImage, m_ThumbImage, m_TargetX, m_TargetY, m_TargetZ, m_XRayTargetX, m_XRayTargetY, m_XRayTargetZ, getOffset(), false);
      return pfi;
   } // end getProFaceImage

   /**
    * Builds an ImportModel whatever the grid height.
    */
   public ImportModel getImportModel() {

      ImportModel im;
      im = new ImportModel(m_Version, m_Date, m_Time, m_SerialNumber, m_GridWidth, m_GridHeight, m_Mesh, m_MeshF, m_Indices, m_DisabledTriangleArray,
	      m_TextureImage, m_ThumbImage, m_TargetX, m_TargetY, m_TargetZ, m_XRayTargetX, m_XRayTargetY, m_XRayTargetZ, getOffset());
      return im;
   } // end getImportModel

//**************** Getter/Setter m_Mesh ****************************************************************************************************
   public Point3f[] getMeshF() {
      return m_MeshF;
   } // end getMeshF

//**************** Getter/Setter Offset ****************************************************************************************************
   public Matrix4d getOffset() {
      // Combines the six OFFSET_* header values into one transform.
      return getOffset(m_OffsetX, m_OffsetY, m_OffsetZ, m_OffsetRx, m_OffsetRy, m_OffsetRz);
   } // end getOffset

   /**
    * Builds a rotation from Euler angles, then places x, y and z in the translation column.
    * Example: all zeros give the identity, and x = 5 alone gives the identity with m03 = 5.
    */
   public static Matrix4d getOffset(double x, double y, double z, double rx, double ry, double rz) {
      // Rotation
      Transform3D tmp = new Transform3D();
      tmp.setEuler(new Vector3d(rx, ry, rz));

      Matrix4d mof = new Matrix4d();
      mof.setIdentity();
      // Copies the whole 4x4 transform into mof, whose translation column is then overwritten
      // below.
      tmp.get(mof);
      // translation
      mof.m03 = x;
      mof.m13 = y;
      mof.m23 = z;

      return mof;
   } // end getOffset

   /**
    * Returns null for files longer than Integer.MAX_VALUE, which makes loadData fail with an
    * exception that the constructor catches.
    */
   private byte[] getBytesFromFile(File file)
		   throws IOException {
      InputStream is = new FileInputStream(file);

      long length = file.length();

// You cannot create an array using a long type.
// It needs to be an int type.
// Before converting to an int type, check
// to ensure that file is not larger than Integer.MAX_VALUE.
      if (length > Integer.MAX_VALUE) {
// File is too large
	 return null;
      }

// Create the byte array to hold the data
      byte[] bytes = new byte[(int) length];

// Read in the bytes
      int offset = 0;
      int numRead = 0;
      // read may return fewer bytes than asked, so the loop keeps reading until the array is full
      // or the stream ends (-1).
      while (offset < bytes.length
	      && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
	 offset += numRead;
      } // end while

// Ensure all the bytes have been read in
      if (offset < bytes.length) {
      } // end if

// Close the input stream and return bytes
      is.close();
      return bytes;
   } // end getBytesFromFile
} // end class ProFaceImageReader
