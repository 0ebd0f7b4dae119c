/*
 * JNI wrapper over a native JPEG library that reads image size and pixels and writes 8-bit or
 * 12-bit JPEGs. The static block loads the native library when the class is initialized.
 * readJpegImage calls the native reader and then copies the static m_nWidth, m_nHeight and
 * m_nBitCount into the instance's m_nSize. readJpegBuffImage uses the same statics to size and
 * type the BufferedImage it builds from the returned bytes. Every constructor resets those statics
 * through jbInit, and all instances share them.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

public class ImageProJ {
	private native short[] IpGetImageSizeJ(String jpegPath);
	private native byte[] IpReadJpegImageJ(String jpegPath);
	
	private native short Jpeg8WriteJ(String jpegPath, byte[] pixels, short[] sizes);
	private native short Jpeg12WriteJ(String jpegPath, short[] pixels, short[] sizes);
	private native short Jpeg12WriteJExt(String jpegPath, short[] pixels, short[] sizes, int quality);
	
	static {
		// 64-bit Windows processes load imageProJ_64, others imageProJ; if the library cannot be
		// found, loadLibrary throws UnsatisfiedLinkError and class initialization fails.
		String libName = "imageProJ";
		if (RxTools.is64bitWindowsProcess()) {
			System.out.println("Windows 64 OS");
			libName = "imageProJ_64";
		}
		else {
			System.out.println("Windows 32 OS or MAC");
		}
		System.loadLibrary(libName);  // load the native imageProJ library
	}
	
	public ImageProJ() {
		try {
			jbInit();
		}
		catch (Exception e){
			RxLogWriter.writeLogMsg("ImageProJ: jbInit failed",e);
		}
	}

	/**
	 * The native array is returned as is; it is read as width, height and bit count, so it must
	 * hold at least three entries.
	 */
	public short[] readImageSize(String path) {
		
		short[] res = IpGetImageSizeJ(path);
		short width = res[0];
		short height = res[1];
		short bitCount = res[2];
		
		return res;
	}

	/**
	 * A bit count of 8 gives TYPE_BYTE_GRAY, filled byte for byte. Any other value gives
	 * TYPE_USHORT_GRAY, filled from byte pairs.
	 */
	public BufferedImage readJpegBuffImage(String path) {
		
		BufferedImage img = null;
		short[] res = new short[3];
		
		RxLogWriter.writeLogMsg("ImageProJ: Calling DLL function");
		byte[] data = readJpegImage(path);
		int len = data.length;
		short width = (short)m_nWidth;
		short height = (short) m_nHeight;
		short bitCount = (short)m_nBitCount;
		System.out.printf("Len: %d , Width: %d  Height: %d BitCount: %d\r\n", len, width, height, bitCount);
		
		if (bitCount == 8) {
			
			img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			byte[] res8 = ImageTools.getContiguousArray8(img);
			for (int i = 0;  i < (len - 1); i++) {
				res8[i] = (byte)((data[i] & 0xFF));
			}			
		}
		else {
			
			img = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
			int lineo = 0;
			short[] res16 = ImageTools.getContiguousArray16(img);
			// little-endian byte pairs to 16-bit samples
			for (int i = 0, o = 0; i < (len - 2); i += 2, o++) {
				short t1 = (short)(data[i + 1] & 0xFF);
				// Masking with 0xFF stops sign extension; bytes 0x34 then 0x12 give 0x1234 = 4660.
				short t2 = (short)((t1 << 8) | (data[i] & 0xFF));
				res16[o] = t2;
			}
		}

		return img;
	}
	
	
	/**
	 * These static fields are shared by every instance and reset to 0, 0 and 16 by each
	 * constructor.
	 */
	static int m_nWidth = 0; 
	static int m_nHeight = 0;  
	static int m_nBitCount = 16;
	
	/**
	 * Returns a copy, so changing the result does not alter m_nSize. It holds zeros until
	 * readJpegImage has run on this instance.
	 */
	public short[] getSize() {
		
		short[] _size = new short[3];
		_size[0] = m_nSize[0];
		_size[1] = m_nSize[1];
		_size[2] = m_nSize[2];
		
		return _size;
	}
	
	/**
	 * The statics are captured only after the native call returns.
	 */
	public byte[] readJpegImage(String jpegPath) {

		byte[] res = IpReadJpegImageJ(jpegPath);
		
		m_nSize[0] = (short)m_nWidth;
		m_nSize[1] = (short)m_nHeight;
		m_nSize[2] = (short)m_nBitCount;
		
		return res;
	}
	
    public short writeJpeg8Image(String jpegPath, byte[] img, short[] size) {
		
		return Jpeg8WriteJ(jpegPath, img, size);
	}

    public short writeJpeg12Image(String jpegPath, short[] img, short[] size) {
		
		return Jpeg12WriteJ(jpegPath, img, size);
	}

    public short writeJpeg12Image_Ext(String jpegPath, short[] img, short[] size, int quality) {
		
		return Jpeg12WriteJExt(jpegPath, img, size, quality);
	}

	public static void main(String[] args) {
		
		ImageProJ ip = new ImageProJ();
		String path = "12bitimage.jpg";
		BufferedImage img1 = null;
		
		img1 = ip.readJpegBuffImage(path);
		short width = (short)m_nWidth;
		short height = (short) m_nHeight;
		short bitCount = (short)m_nBitCount;
		System.out.printf(" Width: %d  Height: %d BitCount: %d\r\n", width, height, bitCount);
		String outPutFile = "JavaImage.jpg";
		short status = 0;
		short[] size = new short[3];
		size[0] = width;
		size[1] = height;
		size[2] = bitCount;
		
		if (size[2] == 8) {
			status = ip.writeJpeg8Image(outPutFile, ImageTools.getContiguousArray8(img1), size);
		}
		else {
			status = ip.writeJpeg12Image_Ext(outPutFile, ImageTools.getContiguousArray16(img1), size, 45);
		}
		
		String ext = "tif";
		try {	
			ImageTools.writeImage(img1, "JavaImage.tif", ext);
		}
		catch(Exception e) {
			System.out.println("Error writing image");
		}

	}

	/**
	 * Allocated by jbInit with three entries: width, height and bit count.
	 */
	public short[] m_nSize;  
	private void jbInit() throws Exception{
		m_nWidth = 0;
		m_nHeight = 0;
		m_nBitCount = 16;
		m_nSize = new short[3];
	}
}
