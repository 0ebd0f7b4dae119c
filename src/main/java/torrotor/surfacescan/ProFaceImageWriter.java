/*
 * Serializes a scanned face model into one byte stream: a text header of "KEY value" lines, then a
 * binary geometry block, a packed disabled-triangle array, and two PNG-encoded images. The
 * overloads that take a ProFaceImage or ImportModel turn its offset matrix into translation values
 * and Euler angles and pack its disabled-triangle data, then pass everything to the long
 * writeToStream, which writes each field in a fixed order. writeFile sends that output to a file
 * and reports success as a boolean. The getImageAsByteArray variants collect it in memory and
 * return null on failure, and getImageAsByteArr encodes each image through ImageIO. The order of
 * the keys and sections is part of the format, so reordering them changes what a reader of the
 * output must expect.
 */
package torrotor.surfacescan;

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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import torrotor.renderer.MatrixOp;

import ralradex.tools.RxLogWriter;

import sellemex.types.ImportModel;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;

public class ProFaceImageWriter {
  	/**
  	 * Each header entry is written as key, one SPACE, value, then DELIMITER, so a header line
  	 * reads like "GEO_GRID_WIDTH 640" followed by a newline.
  	 */
  	private static final byte	DELIMITER = '\n';
  	private static final byte	SPACE = ' ';
  	private static final String FACESCAN = "PROFACE";
  	private static final String VERSION = "VERSION";
  	/**
  	 * Written verbatim, so every output carries this fixed version value whatever model is passed
  	 * in.
  	 */
  	private static final String VERSION_VALUE = "003";
  	private static final String DATE = "DATE";
  	private static final String TIME = "TIME";
  	private static final String SERIAL_NUMBER = "SERIAL_NUMBER";
  	private static final String GEO_GRID_WIDTH = "GEO_GRID_WIDTH";
  	private static final String GEO_GRID_HEIGHT = "GEO_GRID_HEIGHT";
  	private static final String GEO_POINT_SIZE = "GEO_POINT_SIZE";
  	/**
  	 * Matches the size of each geometry record written in writeToStream: one flag byte plus three
  	 * 8-byte doubles, 1 + 24 = 25 bytes.
  	 */
  	private static final String GEO_POINT_SIZE_VALUE = "25";
  	private static final String OFFSET_X = "OFFSET_X";
  	private static final String OFFSET_Y = "OFFSET_Y";
  	private static final String OFFSET_Z = "OFFSET_Z";
  	private static final String OFFSET_RX = "OFFSET_RX";
  	private static final String OFFSET_RY = "OFFSET_RY";
  	private static final String OFFSET_RZ = "OFFSET_RZ";
  	private static final String TARGET_X 	= "TARGET_X";
  	private static final String TARGET_Y 	= "TARGET_Y";
  	private static final String TARGET_Z 	= "TARGET_Z";
  	private static final String XRAY_TARGET_X = "XRAY_TARGET_X";
  	private static final String XRAY_TARGET_Y = "XRAY_TARGET_Y";
  	private static final String XRAY_TARGET_Z = "XRAY_TARGET_Z";
  	/**
  	 * The value written for this key is the byte length of the packed disabled-triangle array, or
  	 * 0 when the array is null.
  	 */
  	private static final String DISABLED_TRIANGLE_ARRAY_SIZE = "DISABLED_TRIANGLE_ARRAY_SIZE";
  	private static final String TEX_FORMAT = "TEX_FORMAT";
  	/**
  	 * The same value, lowercased to "png", selects the ImageIO writer, so the format named in the
  	 * header matches how the bytes are encoded; THUMB_FORMAT_VALUE is used the same way.
  	 */
  	private static final String TEX_FORMAT_VALUE = "PNG";
  	private static final String TEX_SIZE = "TEX_SIZE";
  	private static final String THUMB_FORMAT = "THUMB_FORMAT";
  	private static final String THUMB_FORMAT_VALUE = "PNG";
  	private static final String THUMB_SIZE = "THUMB_SIZE";
  	/**
  	 * GEO_START is followed by a space and then binary data at once, while TEX_START and
  	 * THUMB_START are each followed by a newline.
  	 */
  	private static final String GEO_START  = "GEO_START";
  	private static final String TEX_START = "TEX_START";
  	private static final String THUMB_START  = "THUMB_START";
  	
  	/**
  	 * The offset matrix's m03, m13 and m23 entries supply the translation, and getEulerAngles
  	 * fills rotEulers with the rotation angles. When disabledArrayOnly is false the bit array is
  	 * built with the grid width and height; when true, it is built from the disabled-triangle
  	 * array alone.
  	 */
  	public boolean writeFile (String path, ProFaceImage pfi, boolean disabledArrayOnly) {
  		Vector3d rotEulers = new Vector3d();  		
  		MatrixOp.getEulerAngles(pfi.getOffset(), rotEulers);
  		byte[] disabledTris = null;
  		if (disabledArrayOnly == false) {
  			disabledTris = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(), pfi.getGridHeight(), pfi.getDisabledTriangleArray());
  		} 
  		else {
  			disabledTris = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getDisabledTriangleArray());
  		}
  		return writeFile(path, pfi.getTexture(), pfi.getThumbnail(), 
  				pfi.getGridWidth(), pfi.getGridHeight(), pfi.getMesh(), pfi.getMeshF(), disabledTris, 
  				pfi.getOffset().m03, pfi.getOffset().m13, pfi.getOffset().m23, rotEulers.x, rotEulers.y, rotEulers.z,
  				pfi.getDate(), pfi.getTime(), pfi.getSerialNumber(), pfi.getTargetX(), pfi.getTargetY(), pfi.getTargetZ(),
  				pfi.getXRayTargetX(), pfi.getXRayTargetY(), pfi.getXRayTargetZ());
  	}
  	
  	/**
  	 * Writes the model's mesh, images and metadata, but puts the caller's six offset values in the
  	 * header instead of values taken from the model's offset matrix.
  	 */
  	public boolean writeFile (String path, ProFaceImage pfi, double offsetX, double offsetY, double offsetZ, 
  			double offsetRX, double offsetRY, double offsetRZ) {
  		Vector3d rotEulers = new Vector3d();  		
  		MatrixOp.getEulerAngles(pfi.getOffset(), rotEulers);
  		byte[] disabledTris = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(), pfi.getGridHeight(), pfi.getDisabledTriangleArray());
  		return writeFile(path, pfi.getTexture(), pfi.getThumbnail(), 
  				pfi.getGridWidth(), pfi.getGridHeight(), pfi.getMesh(), pfi.getMeshF(), disabledTris, 
  				offsetX, offsetY, offsetZ, offsetRX, offsetRY, offsetRZ,
  				pfi.getDate(), pfi.getTime(), pfi.getSerialNumber(), pfi.getTargetX(), pfi.getTargetY(), pfi.getTargetZ(),
  				pfi.getXRayTargetX(), pfi.getXRayTargetY(), pfi.getXRayTargetZ());
  	}
  	
  	/**
  	 * Creates any missing parent directories first, since FileOutputStream does not create them;
  	 * the mkdirs result is not checked, so a failure there surfaces when the file is opened.
  	 * Returns true only when writeToStream returns without throwing; any exception is logged and
  	 * turned into false.
  	 */
  	public boolean writeFile (String path, BufferedImage texture, BufferedImage thumbnail, 
  			int gridWidth, int gridHeight, Point3d[] vertices, Point3f[] verticesF, byte[] disabledTris,
  			double offsetX, double offsetY, double offsetZ, double offsetRX, double offsetRY, double offsetRZ,
  			int date, int time, String serialNumber, double tX, double tY, double tZ, 
  			double txrX, double txrY, double txrZ) {
  		FileOutputStream fos;
  		try {
  			File f = new File(path);
  			File dir = f.getParentFile();
  			if (dir != null) {
  				dir.mkdirs();
  			}
  			// writeToStream closes this stream on both success and failure; if opening throws,
  			// nothing is open and nothing needs closing.
  			fos = new FileOutputStream(path);
  			writeToStream(fos, texture, thumbnail, gridWidth, gridHeight, vertices, verticesF, disabledTris, 
  		  			offsetX, offsetY, offsetZ, offsetRX, offsetRY, offsetRZ, date, time, serialNumber, 
  		  			tX, tY, tZ, txrX, txrY, txrZ);
  			// writeToStream prints its own errors and rethrows them, so this catch also sees
  			// failures while writing, as well as those before, such as opening the file.
  			return true;
  		}
  		catch (Exception e) {
  			RxLogWriter.writeLogMsg(ProFaceImageWriter.class.getSimpleName() + ":writeFile: Unable to save image to name " + path + ".", true);
  			return false;
  		}
  	}
  	
  	/**
  	 * Encodes the model in memory through writeToStream(OutputStream, ProFaceImage). After
  	 * logging, it returns null if any step throws, so callers must check for null.
  	 */
  	public static byte[] getImageAsByteArray(ProFaceImage pfi) {
  		byte[] imgBytes = null;
  		try {
  			ByteArrayOutputStream baos = new ByteArrayOutputStream();
  			writeToStream(baos, pfi);
  			// The bytes are read after writeToStream has already closed the stream; closing a
  			// ByteArrayOutputStream leaves its buffer readable.
  			imgBytes = baos.toByteArray();
  			baos.close();
  		}
  		catch (Exception e) {
  			RxLogWriter.writeLogMsg(ProFaceImageWriter.class.getSimpleName() + ":getImageAsByteArray: Unable to save image to stream.", true);
  		}
		return imgBytes;
	  }
  	
  	/**
  	 * Like the ProFaceImage version, but it packs the disabled triangles from the array alone,
  	 * with no grid size, and buffers the writes through a 1 MiB BufferedOutputStream.
  	 */
  	public static byte[] getImageAsByteArray(ImportModel pfi) {
  		byte[] imgBytes = null;
  		try {
  			ByteArrayOutputStream baos = new ByteArrayOutputStream();
  			BufferedOutputStream bos = new BufferedOutputStream(baos, 1048576);
  			writeToStream(bos, pfi);
  			// The buffered bytes reach baos because writeToStream closes the DataOutputStream,
  			// which flushes and closes the BufferedOutputStream; reading baos before that close
  			// could miss up to the last 1 MiB of output.
  			imgBytes = baos.toByteArray();
  			System.out.println(ProFaceImageWriter.class.getSimpleName() + ":byte array output stream count:" + baos.size());
  			baos.close();
  		}
  		catch (Exception e) {
  			RxLogWriter.writeLogMsg(ProFaceImageWriter.class.getSimpleName() + ":getImageAsByteArray: Unable to save image to stream.", true);
  		}
		return imgBytes;
	  }
  	
  	/**
  	 * Produces the same output as getImageAsByteArray(ProFaceImage), except that the thumbnail
  	 * section is encoded from thumbImg; the model's stored thumbnail is left as it is. Returns
  	 * null on failure.
  	 */
  	public static byte[] getImageAsByteArrayWithNewThumbImg(ProFaceImage pfi, BufferedImage thumbImg) {
  		byte[] imgBytes = null;
  		try {
  			ByteArrayOutputStream baos = new ByteArrayOutputStream();
  			BufferedOutputStream bos = new BufferedOutputStream(baos, 1048576);
  			writeToStreamWithUpdatedThumbImg(bos, pfi, thumbImg);
  			imgBytes = baos.toByteArray();
  			baos.close();
  		}
  		catch (Exception e) {
  			RxLogWriter.writeLogMsg(ProFaceImageWriter.class.getSimpleName() + ":getImageAsByteArray: Unable to save image to stream.", true);
  		}
		return imgBytes;
	  }
  	
  	/**
  	 * Only the thumbnail image is replaced; every other field comes from pfi exactly as in
  	 * writeToStream(OutputStream, ProFaceImage). A failed write propagates as a RuntimeException.
  	 */
  	public static void writeToStreamWithUpdatedThumbImg(OutputStream os, ProFaceImage pfi, BufferedImage thumbImg) {
  		Vector3d rotEulers = new Vector3d();  		
  		MatrixOp.getEulerAngles(pfi.getOffset(), rotEulers);
  		byte[] disabledTris = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(), pfi.getGridHeight(), pfi.getDisabledTriangleArray());
  		writeToStream(os, pfi.getTexture(), thumbImg, 
  				pfi.getGridWidth(), pfi.getGridHeight(), pfi.getMesh(), pfi.getMeshF(), disabledTris, 
  				pfi.getOffset().m03, pfi.getOffset().m13, pfi.getOffset().m23, rotEulers.x, rotEulers.y, rotEulers.z, 
  				pfi.getDate(), pfi.getTime(), pfi.getSerialNumber(), pfi.getTargetX(), pfi.getTargetY(), pfi.getTargetZ(),
  				pfi.getXRayTargetX(), pfi.getXRayTargetY(), pfi.getXRayTargetZ());
  	}
  	
  	/**
  	 * Takes the translation from the offset matrix's last column and the rotation as Euler angles,
  	 * and packs the disabled triangles using the grid width and height, before handing everything
  	 * to the full writeToStream.
  	 */
  	public static void writeToStream(OutputStream os, ProFaceImage pfi) {
  		Vector3d rotEulers = new Vector3d();  		
  		MatrixOp.getEulerAngles(pfi.getOffset(), rotEulers);
  		byte[] disabledTris = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(), pfi.getGridHeight(), pfi.getDisabledTriangleArray());
  		writeToStream(os, pfi.getTexture(), pfi.getThumbnail(), 
  				pfi.getGridWidth(), pfi.getGridHeight(), pfi.getMesh(), pfi.getMeshF(), disabledTris, 
  				pfi.getOffset().m03, pfi.getOffset().m13, pfi.getOffset().m23, rotEulers.x, rotEulers.y, rotEulers.z, 
  				pfi.getDate(), pfi.getTime(), pfi.getSerialNumber(), pfi.getTargetX(), pfi.getTargetY(), pfi.getTargetZ(),
  				pfi.getXRayTargetX(), pfi.getXRayTargetY(), pfi.getXRayTargetZ());
  	}
  	
  	/**
  	 * Unlike the ProFaceImage path, the disabled-triangle bits are packed from the array alone,
  	 * without the grid dimensions.
  	 */
  	public static void writeToStream(OutputStream os, ImportModel pfi) {
  		Vector3d rotEulers = new Vector3d();  		
  		MatrixOp.getEulerAngles(pfi.getOffset(), rotEulers);
  		byte[] disabledTris = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getDisabledTriangleArray());
  		writeToStream(os, pfi.getTexture(), pfi.getThumbnail(), 
  				pfi.getGridWidth(), pfi.getGridHeight(), pfi.getMesh(), pfi.getMeshF(), disabledTris, 
  				pfi.getOffset().m03, pfi.getOffset().m13, pfi.getOffset().m23, rotEulers.x, rotEulers.y, rotEulers.z, 
  				pfi.getDate(), pfi.getTime(), pfi.getSerialNumber(), pfi.getTargetX(), pfi.getTargetY(), pfi.getTargetZ(),
  				pfi.getXRayTargetX(), pfi.getXRayTargetY(), pfi.getXRayTargetZ());
  	}
  	
  	/**
  	 * Writes the whole file and closes os, even on failure. Any exception is printed and
  	 * rethrown as a RuntimeException, so callers can tell a partial write from a full one.
  	 */
  	public static void writeToStream(OutputStream os, BufferedImage texture, BufferedImage thumbnail, 
  			int gridWidth, int gridHeight, Point3d[] vertices, Point3f[] verticesF, byte[] disabledTris,
  			double offsetX, double offsetY, double offsetZ, double offsetRX, double offsetRY, double offsetRZ, 
  			int date, int time, String serialNumber, double tX, double tY, double tZ, 
  			double txrX, double txrY, double txrZ) {
  		byte[] texBytes;
  		byte[] thumbBytes;
  		String size;
  		DataOutputStream dos = null;
  		try {
  			// Header text is written from String.getBytes, which uses the platform default
  			// charset. Numbers go through String.valueOf, so a double such as 2.0 appears as
  			// "2.0".
  			dos = new DataOutputStream(os);
  			// Info
  			dos.write(FACESCAN.getBytes(), 0, FACESCAN.length());    		
  			dos.write(DELIMITER);
    		// Version
    		dos.write(VERSION.getBytes(), 0, VERSION.length());
    		dos.write(SPACE);
    		dos.write(VERSION_VALUE.getBytes(), 0, VERSION_VALUE.length());
    		dos.write(DELIMITER);
    		// Date
    		String dateVal = String.valueOf(date);
    		dos.write(DATE.getBytes(), 0, DATE.length());
    		dos.write(SPACE);
    		dos.write(dateVal.getBytes(), 0, dateVal.length());
    		dos.write(DELIMITER);
    		// Time
    		String timeVal = String.valueOf(time);
    		dos.write(TIME.getBytes(), 0, TIME.length());
    		dos.write(SPACE);
    		dos.write(timeVal.getBytes(), 0, timeVal.length());
    		dos.write(DELIMITER);
    		// Serial Number
    		dos.write(SERIAL_NUMBER.getBytes(), 0, SERIAL_NUMBER.length());
    		dos.write(SPACE);
    		// A null serialNumber throws here, which ends the write through the catch below.
    		dos.write(serialNumber.getBytes(), 0, serialNumber.length());
    		dos.write(DELIMITER);
    		// Geo Grid Width
    		dos.write(GEO_GRID_WIDTH.getBytes(), 0, GEO_GRID_WIDTH.length());
    		dos.write(SPACE);
    		dos.write(String.valueOf(gridWidth).getBytes(), 0, String.valueOf(gridWidth).length());
    		dos.write(DELIMITER);
    		// Geo Grid Height
    		dos.write(GEO_GRID_HEIGHT.getBytes(), 0, GEO_GRID_HEIGHT.length());
    		dos.write(SPACE);
    		dos.write(String.valueOf(gridHeight).getBytes(), 0, String.valueOf(gridHeight).length());
    		dos.write(DELIMITER);
    		// Geo Point Size
    		dos.write(GEO_POINT_SIZE.getBytes(), 0, GEO_POINT_SIZE.length());
    		dos.write(SPACE);
    		dos.write(GEO_POINT_SIZE_VALUE.getBytes(), 0, GEO_POINT_SIZE_VALUE.length());
    		dos.write(DELIMITER);
    		// X offset
    		dos.write(OFFSET_X.getBytes(), 0, OFFSET_X.length());
    		dos.write(SPACE);
    		dos.write(String.valueOf(offsetX).getBytes(), 0, String.valueOf(offsetX).length());
    		dos.write(DELIMITER);
    		// Y offset
    		dos.write(OFFSET_Y.getBytes(), 0, OFFSET_Y.length());
    		dos.write(SPACE);
    		dos.write(String.valueOf(offsetY).getBytes(), 0, String.valueOf(offsetY).length());
    		dos.write(DELIMITER);
    		// Z offset
    		dos.write(OFFSET_Z.getBytes(), 0, OFFSET_Z.length());
    		dos.write(SPACE);
    		dos.write(String.valueOf(offsetZ).getBytes(), 0, String.valueOf(offsetZ).length());
    		dos.write(DELIMITER);
    		// X rotational offset
    		dos.write(OFFSET_RX.getBytes(), 0, OFFSET_RX.length());
    		dos.write(SPACE);
    		dos.write(String.valueOf(offsetRX).getBytes(), 0, String.valueOf(offsetRX).length());
    		dos.write(DELIMITER);
    		// Y rotational offset
    		dos.write(OFFSET_RY.getBytes(), 0, OFFSET_RY.length());
    		dos.write(SPACE);
    		dos.write(String.valueOf(offsetRY).getBytes(), 0, String.valueOf(offsetRY).length());
    		dos.write(DELIMITER);
    		// Z rotational offset
    		dos.write(OFFSET_RZ.getBytes(), 0, OFFSET_RZ.length());
    		dos.write(SPACE);
    		dos.write(String.valueOf(offsetRZ).getBytes(), 0, String.valueOf(offsetRZ).length());
    		dos.write(DELIMITER);
    		// Target X
			dos.write(TARGET_X.getBytes(), 0, TARGET_X.length());
			dos.write(SPACE);
			dos.write(String.valueOf(tX).getBytes(), 0, String.valueOf(tX).length());
			dos.write(DELIMITER);
    		// Target Y
			dos.write(TARGET_Y.getBytes(), 0, TARGET_Y.length());
			dos.write(SPACE);
			dos.write(String.valueOf(tY).getBytes(), 0, String.valueOf(tY).length());
			dos.write(DELIMITER);
    		// Target Z
			dos.write(TARGET_Z.getBytes(), 0, TARGET_Z.length());
			dos.write(SPACE);
			dos.write(String.valueOf(tZ).getBytes(), 0, String.valueOf(tZ).length());
			dos.write(DELIMITER);
			// Xray Target X
			dos.write(XRAY_TARGET_X.getBytes(), 0, XRAY_TARGET_X.length());
			dos.write(SPACE);
			dos.write(String.valueOf(txrX).getBytes(), 0, String.valueOf(txrX).length());
			dos.write(DELIMITER);
    		// Xray Target Y
			dos.write(XRAY_TARGET_Y.getBytes(), 0, XRAY_TARGET_Y.length());
			dos.write(SPACE);
			dos.write(String.valueOf(txrY).getBytes(), 0, String.valueOf(txrY).length());
			dos.write(DELIMITER);
    		// Xray Target Z
			dos.write(XRAY_TARGET_Z.getBytes(), 0, XRAY_TARGET_Z.length());
			dos.write(SPACE);
			dos.write(String.valueOf(txrZ).getBytes(), 0, String.valueOf(txrZ).length());
			dos.write(DELIMITER);
    		// Disabled triangle array size
    		dos.write(DISABLED_TRIANGLE_ARRAY_SIZE.getBytes(), 0, DISABLED_TRIANGLE_ARRAY_SIZE.length());
    		dos.write(SPACE);
    		if (disabledTris != null) {
    			dos.write(String.valueOf(disabledTris.length).getBytes(), 0, String.valueOf(disabledTris.length).length());
    		}
    		else {
    			dos.write(String.valueOf(0).getBytes(), 0, String.valueOf(0).length());
    		}
    		dos.write(DELIMITER);
    		// Texture format
    		dos.write(TEX_FORMAT.getBytes(), 0, TEX_FORMAT.length());
    		dos.write(SPACE);
    		dos.write(TEX_FORMAT_VALUE.getBytes(), 0, TEX_FORMAT_VALUE.length());
    		dos.write(DELIMITER);
    		
    		// Texture size
    		dos.write(TEX_SIZE.getBytes(), 0, TEX_SIZE.length());
    		dos.write(SPACE);
    		// The texture must be encoded here because its byte length belongs in the header; the
    		// encoded bytes are kept in texBytes and written only after the geometry.
    		texBytes = getImageAsByteArr(texture, TEX_FORMAT_VALUE.toLowerCase());
    		size = String.valueOf(texBytes.length);
    		dos.write(size.getBytes(), 0, size.length());
    		dos.write(DELIMITER);
    		
    		// Thumbnail format
    		dos.write(THUMB_FORMAT.getBytes(), 0, THUMB_FORMAT.length());
    		dos.write(SPACE);
    		dos.write(THUMB_FORMAT_VALUE.getBytes(), 0, THUMB_FORMAT_VALUE.length());
    		dos.write(DELIMITER);
    		
			// Thumbnail size
    		dos.write(THUMB_SIZE.getBytes(), 0, THUMB_SIZE.length());
    		dos.write(SPACE);
    		// Encoded early for the same reason as the texture: its length goes into THUMB_SIZE
    		// before the bytes themselves are written.
    		thumbBytes = getImageAsByteArr(thumbnail, THUMB_FORMAT_VALUE.toLowerCase());
    		size = String.valueOf(thumbBytes.length);
    		dos.write(size.getBytes(), 0, size.length());
    		dos.write(DELIMITER);
    		
    		// Geo
    		dos.write(GEO_START.getBytes(), 0, GEO_START.length());
    		dos.write(SPACE);
    		// The double-precision vertices take precedence, and the float array is used only when
    		// vertices is null; if both are null the write fails with a NullPointerException.
    		if (vertices != null) {
    			for(int i = 0; i < vertices.length; i++) {
    				if(vertices[i] != null) {
    					// Each present vertex becomes a 25-byte record: flag 255, then x, y and z
    					// as big-endian doubles from DataOutputStream. For example, 1000 vertices
    					// make a 25000-byte block.
    					dos.writeByte((byte)255);
    					dos.writeDouble(vertices[i].x);
    					dos.writeDouble(vertices[i].y);
    					dos.writeDouble(vertices[i].z);
    				}
    				else {
			    		// We have a disabled vertex
			    		dos.writeByte((byte)0);
			    		dos.writeDouble(0);
			    		dos.writeDouble(0);
			    		dos.writeDouble(0);
			    	}
    			}
    		}
    		else {
    			System.out.println(ProFaceImageWriter.class.getSimpleName() + ":writeToStream:writing float mesh array:" + verticesF.length);
    			// Write out float array
    			for(int i = 0; i < verticesF.length; i++) {
    				if(verticesF[i] != null) {
    					dos.writeByte((byte)255);
    					// Float coordinates are widened to double, so both mesh types produce the
    					// same record layout.
    					dos.writeDouble((double)verticesF[i].x);
    					dos.writeDouble((double)verticesF[i].y);
    					dos.writeDouble((double)verticesF[i].z);
    				}
    				else {
			    		// We have a disabled vertex
			    		dos.writeByte((byte)0);
			    		dos.writeDouble(0);
			    		dos.writeDouble(0);
			    		dos.writeDouble(0);
			    	}
    			}
    		}
    		
    		// The packed disabled-triangle bytes follow the last vertex record directly, with no
    		// marker; their count is the DISABLED_TRIANGLE_ARRAY_SIZE header value.
    		if (disabledTris != null) {
    			dos.write(disabledTris, 0, disabledTris.length);
    		}
    		// Texture
    		dos.write(TEX_START.getBytes(), 0, TEX_START.length());
    		dos.write(DELIMITER);
    		// The encoded texture follows TEX_START and its newline with no end marker, so a
    		// reader finds its end only from the TEX_SIZE header value.
    		dos.write(texBytes, 0, texBytes.length);
    		// Thumbnail
    		dos.write(THUMB_START.getBytes(), 0, THUMB_START.length());
    		dos.write(DELIMITER);
    		dos.write(thumbBytes, 0, thumbBytes.length);
    		
    		// Closing the DataOutputStream also closes os and any stream it wraps, which flushes
    		// any bytes still buffered.
    		dos.close();
  		}
  		catch (Exception e) {
  			e.printStackTrace();
  			// The stream is closed on failure too, so the file handle is released; an error from
  			// this close is ignored, so the original exception is the one rethrown.
  			if (dos != null) {
  				try {
  					dos.close();
  				} catch (IOException e1) {}
  			}
  			throw new RuntimeException(e);
  		}
  	}
  	
  	/**
  	 * Encodes bi with the first ImageIO writer registered for imageType, using default write
  	 * parameters, and returns the encoded bytes. When no writer exists for the type it logs and
  	 * returns null; a null image or an encoding error throws to the caller.
  	 */
  	public static byte[] getImageAsByteArr(BufferedImage bi, String imageType) throws Exception {
    	ByteArrayOutputStream baos = null;
    	BufferedImage newImage = null;
    	ImageOutputStream imOs = null;
		baos = new ByteArrayOutputStream();
		Iterator iter = ImageIO.getImageWritersByFormatName(imageType);
		ImageWriter writer = null;
		if (iter.hasNext()) {
			writer = (ImageWriter) iter.next();
		}
		else {
			RxLogWriter.writeLogMsg(ProFaceImageWriter.class.getSimpleName() + ":getImageAsByteArr:Unable to save image to " + 
					imageType + " file type.", true);
			return null;
		}
		// For JPEG, re-wrap a USHORT_GRAY image in a 12-bit gray color model
		if (imageType.toLowerCase().equals("jpg") && bi.getType() == 11) {
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			int[] nBits = {12};
			ColorModel cm = new ComponentColorModel(cs, nBits, false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
			WritableRaster raster = cm.createCompatibleWritableRaster(bi.getWidth(), bi.getHeight());
			short[] inBuffer = ((DataBufferUShort)bi.getRaster().getDataBuffer()).getData();
			short[] out = ((DataBufferUShort)raster.getDataBuffer()).getData();
			// Copies out.length samples, which is width × height for the single-band raster just
			// created with the source's width and height.
			System.arraycopy(inBuffer, 0, out, 0, out.length);
			newImage = new BufferedImage(cm, raster, false, null);
		}
		else {
			newImage = bi;
		}
		// The ImageOutputStream is flushed and closed below before baos is read, so the encoded
		// bytes it holds have reached baos by then.
		imOs = ImageIO.createImageOutputStream(baos);
		writer.setOutput(imOs);

		ImageWriteParam iwp = writer.getDefaultWriteParam();

		writer.write(null, new IIOImage(newImage, null, null), iwp);

		if (imOs != null) {
			imOs.flush();
			imOs.close();
		}
		if (writer != null) {
			// Releases the writer's resources once the image has been written and its stream
			// closed.
			writer.dispose();
		}
    	return baos.toByteArray();
    }
  	
  	public static void main (String[] args) {
  		new ProFaceImageWriter();
  	}
}
