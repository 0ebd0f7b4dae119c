package sellemex.types;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Arrays;

import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

/**
 * Contains image that has not been converted to some image format such as JPEG, 
 * and is here referred to as a raw image. This class is used internally by the library.
 */
public final class RawImage implements Serializable {
	
	private byte[]   			m_Data8  = null; 
	private short[][] 			m_Data16 = null; 
	private int      			m_RawPixelSize;
	private int					m_Width;
	private int					m_Height;
	private int					m_NumFrames;
	private int					m_MaxValue;
	private int					m_MinValue;
	
	
	/** Public constructor using the given frame container as is. */
	public RawImage(int width, int height, int numFrames, short[][] data16, byte[] data8) {
		m_Width    = width;
		m_Height   = height;
		m_NumFrames = numFrames;
		m_Data16    = data16;
		m_Data8     = data8;
	}
		
	/** Public constructor. */
	public RawImage(int width, int height, int numFrames, short[] data16, byte[] data8) {
		m_Width    = width;
		m_Height   = height;
		m_NumFrames = numFrames;
		
		// Convert to frame container
		m_Data16 = new short[numFrames][];
		
		int inputIndex = 0;
		// Each frame is copied width*height shorts. The loop stops early once the input is used
		// up, which leaves the remaining frames null.
		for (int i=0; i<numFrames; i++) {
			m_Data16[i] = new short[width*height];
			System.arraycopy(data16, inputIndex, m_Data16[i], 0, width*height);
			
			inputIndex += width*height;
			if (inputIndex >= data16.length) break;	
		}
		
		m_Data8 = data8;
	}
	
	/** True when width, height and number of frames are equal. */	
	public boolean isSymmetric() {
		if (m_Width == m_Height  && m_Width == m_NumFrames) return true;
		return false;
	}
	
	/** Pixel size as registered during scanning. */ 
	public int getRawPixelSize() {
		return m_RawPixelSize;
	}
	
	/** Image width.
	 * @return Image width. 	 */	
	public int getWidth() {
		return m_Width;
	}
	
	/** Image height.
	 * @return Image height. 	 */
	public int getHeight() {
		return m_Height;
	}
	
	/** Image width.
	 * @param width Image width. 	 */
	public void setWidth(int width) {
		m_Width = width;
	}
	
	/** Image height.
	 * @param height Image height. 	 */
	public void setHeight(int height) {
		m_Height = height;
	}
	
	/** Number of frames. */	
	public int getNumFrames() {
		return m_NumFrames;
	}
	
	/** Number of frames. */	
	public void setNumFrames(int numFrames) {
		m_NumFrames = numFrames;
	}
	
	/** Data as 16-bit. */	
	public short[][] getData16() {
		return m_Data16;
	}
	
	/** Data as 16-bit. */	
	public void setData16(short[][] data16) {
		m_Data16 = data16;
	}
		
	/** Delete data from a frame. */
	public void deleteFrame(int frameIndex) {
		if (m_Data16.length > frameIndex) m_Data16[frameIndex] = null;
	}
	
	/** Get a frame as 16-bit */
	public void getFrame16(int frameIndex, short[] data16) {
		int frameSize = m_Width*m_Height;
		// Requests that are out of range or go to a short buffer are silently ignored.
		if (frameIndex>=m_Data16.length ||data16.length<frameSize) return;
		System.arraycopy(m_Data16[frameIndex], 0, data16, 0, frameSize);
	}
	
	/** Set a frame as 16-bit */
	public void setFrame16(int frameIndex, short[] data16) {
		
		int frameSize = m_Width*m_Height;
		if (frameIndex>=m_Data16.length ||data16.length<frameSize) return;
		
 		if (m_Data16[frameIndex] == null) m_Data16[frameIndex] = new short[frameSize];
		System.arraycopy(data16, 0, m_Data16[frameIndex], 0, frameSize);
	}
		
	/** Get a frame as 8-bit, currently not externally accessible. */
	private void getFrame8(int frameIndex, byte[] data8) {
		int frameSize = m_Width*m_Height;
		int startIdx = frameIndex*frameSize;
		// 8-bit data is one flat array with frames stored one after another. For example, frame 2
		// of a 10x10 image starts at 200.
		if (startIdx + frameSize > m_Data8.length || data8.length < frameSize) return;
		System.arraycopy(m_Data8, startIdx, data8, 0, frameSize);
	}

	
	/** Get frame as BufferedImage.
	*  @param frameIndex Frame index.
	*  @param bits Frame pixel size, 8 or 16. */
	public BufferedImage getFrameAsBufferedImage(int frameIndex, int bits) {
		
		int bufImageType = -1;
		// The requested bit depth is used when that data exists. Otherwise the method falls back
		// to whichever data exists, and returns null if there is none.
		if (bits == 8 && m_Data8 != null) bufImageType = BufferedImage.TYPE_BYTE_GRAY;
		else if (bits == 16 && m_Data16 != null) bufImageType = BufferedImage.TYPE_USHORT_GRAY;
		else if (m_Data8 != null) bufImageType =  BufferedImage.TYPE_BYTE_GRAY;
		else if (m_Data16 != null) bufImageType =  BufferedImage.TYPE_USHORT_GRAY;
		if (bufImageType < 0) return null;
		
		BufferedImage slice  = null;
		slice = new BufferedImage(m_Width, m_Height, bufImageType);

		if (bufImageType == BufferedImage.TYPE_BYTE_GRAY)
			getFrame8(frameIndex, ImageTools.getArray8(slice) );
		else
			getFrame16(frameIndex, ImageTools.getArray16(slice) );
		
		return slice;
	}
	
	/** Max value for raw data. */
	public int getMaxValue() {
		// A value of 0 means the cached min and max have not been computed yet, so all-zero data
		// is rescanned on every call.
		if (m_MaxValue == 0) {
			if (m_Data16 != null) {
				int minMax[] = ImageStatistics.getMinMax16A(m_Data16);
				m_MinValue = minMax[0];
				m_MaxValue = minMax[1];
			} else if (m_Data8 != null) {
				int minMax[] = ImageStatistics.getMinMax8(m_Data8);
				m_MinValue = minMax[0];
				m_MaxValue = minMax[1];
			}
		}
		return m_MaxValue;
	}
	
	/** Set min value. */
	public void setMinValue(int minValue) {
		m_MinValue = minValue;
	}
	
	/** Set max value. */
	public void setMaxValue(int maxValue) {
		m_MaxValue = maxValue;
	}
	
	/** Min value for raw data. */
	public int getMinValue() {
		// Computing the max also fills in the min.
		if (m_MaxValue == 0) getMaxValue(); // get min value also
		return m_MinValue;
	}
	
	/** If raw data > 12 bits this routine clips all values
	 * above 4095 to 4095. */
	public void clipTo12() {
		
		if (m_Data16 == null) return;
		// Resetting the cache forces a fresh scan, because the data may have changed since the
		// last one.
		m_MaxValue = 0;
		
		if (getMaxValue() <= 4095) return;
		
		int frames = m_Data16.length;
		for (int f=0; f<frames; f++) {
			for (int i=0; i<m_Data16[f].length; i++) {
				// Samples are treated as unsigned, so a value like 0xFFFF counts as 65535 and not
				// -1.
				if ((m_Data16[f][i] & 0xffff) > 4095) {
					m_Data16[f][i] = 4095;
				}
			}
		} // end frames
		m_MaxValue = 4095;
	}
	
	/** If raw data > 12 bits this routine maps the values
	 * from 0 - max value into the 12-bit range using a lookup table. */
	public void scaleTo12() {
		
		if (m_Data16 == null) return;
		m_MaxValue = 0;
		
		int maxValue = getMaxValue();
		if (maxValue <= 4095) return;
		
		int maxX = maxValue+1;
		// The lookup table is indexed by unsigned sample value, so it needs maxValue + 1 entries.
		short[] bitTable = new short[maxX];
		int rawMin = 0;
		
		Lut.calc16to12Lut(bitTable, rawMin, maxValue);
		
		for (int f=0; f<m_Data16.length; f++) {
			for (int i=0; i<m_Data16[f].length; i++) {
				m_Data16[f][i] = bitTable[(m_Data16[f][i] & 0xffff)];
			}
		} // end frames
		m_MaxValue = 4095;
	} // end scale
	
		
	/** Returns data that should be 'cubic' but is not as cubic. Can be used
	 * for view data, e.g. sagittal view. Adds padding values to all dimensions and
	 * returns a cubic image. Used internally for temporary views. Aligns data in centre. 
	 */
	public RawImage getAsCube() {
		
		RawImage retVal   = null;
	
		// The largest of width, height and frame count becomes the cube edge.
		int maxDim = Math.max(Math.max(m_Width, m_Height), Math.max(m_Width, m_NumFrames));
		if (Math.abs(m_Width-maxDim) < 1 &&
		    Math.abs(m_Height-maxDim) < 1 &&
		    Math.abs(m_NumFrames-maxDim) < 1) {
			return this;
		}
		
		int imgSize = m_Width*m_Height;
		int cubeSize = maxDim*maxDim;
		
		// Padding is split evenly on both sides. For example, an edge of 501 with a width of 451
		// gives an offset of 25.
		int firstIndex = (maxDim - m_Width)/2;
		int topIndex   = (maxDim - m_Height)/2;
		int sliceIndex = (maxDim - m_NumFrames)/2;
		
		int rowStart  = firstIndex;
		int colStart  = topIndex;
		int rowEnd    = colStart + m_Height;
		int sliceStart= sliceIndex;
		int sliceEnd  = sliceIndex + m_NumFrames;

		short[][] data = new short[maxDim][];
		
		// Create new image
		retVal = new RawImage(maxDim, maxDim, maxDim, data, null);
				
		// Only frames need padding: share existing frames and one empty slice
		if (maxDim-m_Width == 0 && maxDim-m_Height == 0) {
			System.out.println("RawImage:getAsCube:allocating " + maxDim*maxDim*sliceIndex*2*2 + " new bytes");
			
			// Create empty slice	
			short[] slice = new short[maxDim*maxDim];
			int i =0;
			for (; i<sliceIndex; i++) data[i] = slice;
			for (; i<sliceIndex+m_NumFrames; i++) {
				data[i] = m_Data16[i-sliceIndex];
			}
			
			for (; i<maxDim; i++) data[i] = slice;
			return retVal;
		}
		
		short[] inSlice = new short[imgSize];
		short[] cubeSlice = new short[cubeSize];
		short[] lastSlice = new short[cubeSize];
		short[] tmpLine = new short[m_Width];
		for (int currentSlice=0, i16index=0; currentSlice<maxDim; currentSlice++) {
			
			// Add empty slice if current slice out of range
			if (currentSlice<sliceStart || currentSlice>=sliceEnd) {
				// Each padding frame outside the source range gets its own zero array.
				data[currentSlice] = new short[cubeSize];
			}

			// Modify if within slice range
			if (currentSlice>=sliceStart && currentSlice<sliceEnd) {
				
				if (currentSlice>sliceStart) System.arraycopy(cubeSlice, 0, lastSlice, 0, cubeSize);
			
				// Process slice into cube
				// Set new values
				getFrame16(i16index, inSlice);
				// rowOut starts at the padded top-left position, then each source row is placed
				// into the wider cube row.
				for (int rowIn=0, imgIndex=0, rowOut=rowStart + colStart*maxDim; rowIn<m_Height; rowIn++) {
					System.arraycopy(inSlice, imgIndex, tmpLine, 0, m_Width); 
					System.arraycopy(tmpLine, 0, cubeSlice, rowOut, m_Width);
					imgIndex += m_Width;
					rowOut += maxDim;
				}
				
				// setFrame16 copies cubeSlice, so the same buffer can be reused for the next
				// slice.
				retVal.setFrame16(currentSlice, cubeSlice);
				// Each source frame is released once it has been copied, so this image loses its
				// data while the cube is being built.
				deleteFrame(i16index);
				i16index++;
			}
		}
		
		return retVal;
	}
	
	/** Trims data to given dimensions. */
	private void trim(int leftX, int rightX, int topY, int bottomY, int firstZ, int lastZ) {
		
		int imgSize = m_Width*m_Height;
		
		short[] inSlice   = new short[imgSize];
		
		int newWidth   = rightX-leftX + 1;
		int newHeight  = bottomY-topY + 1;
		int newFrames = lastZ-firstZ + 1;
		
		// Copy slices to new data
		
		int srcStartIndex = 0;
		int dstStartIndex = 0;
		int dstSliceIndex = 0;
		int indexOffset = 0;
		int dstSliceSize = newWidth*newHeight;
		short[] tmpLine = new short[dstSliceSize];
		
		for (int currentSlice=firstZ; currentSlice<=lastZ; currentSlice++) {
		
			// Copy slice, for each line
			getFrame16(currentSlice, inSlice);
			
			int newY = 0;
			for (int y=topY; y<=bottomY; y++) {
				indexOffset = currentSlice*imgSize+y*m_Width+leftX;
				System.arraycopy(m_Data16, indexOffset, tmpLine, newY*newWidth, newWidth);
				newY++;
			}
			
			dstStartIndex = dstSliceIndex*dstSliceSize;
			dstSliceIndex++;
			
			// Set the trimmed slice
			System.arraycopy(tmpLine, 0, m_Data16, dstStartIndex, dstSliceSize);
				
		} // end slice copy
		
		m_Width = newWidth;
		m_Height = newHeight;
		m_NumFrames = newFrames;
		
	}
	
	private boolean isEmpty(short[] data) {
		for (short v:data) {
			if (v != 0) return false;
		}
		return true;
	}
	
	/**
	 *  Reads a .rec file into a RawImage object.
	 */
	public static RawImage readRawImage(String filePath) throws Exception {
				
		return readRawImage(filePath, false);
	}
	
	public static RawImage readRawImage(String filePath, boolean clip) throws Exception {
		return readRawImage(filePath, clip, 501, 501, 501);
	}
	
	public static RawImage readRawImage(String filePath, boolean clip, int width, int height, int frameCount) throws Exception {
		return readRawImage(filePath, clip, width, height, frameCount, !clip);
	}
	
	public static RawImage readRawImage(String filePath, boolean clip, int width, int height, int frameCount, boolean scaleTo12) throws Exception {

		RawImage rawImage = null;
		File recFile = new File(filePath);
		long recFileSize = recFile.length();
		long rawPixelSize = 160;
		double heightScaleFactor = 1.0;
		
		// Known raw file sizes override the given dimensions
		if (recFileSize == 251503002) {
			// default dimensions
		} else if (recFileSize == 177365672) {
			width = 451;
			height = 451;
			frameCount = 436;
			rawPixelSize = 200;
		}
		if (recFileSize == 82791072) {
			width = 351;
			height = 351;
			frameCount = 336;
			rawPixelSize = 200;
		}
		if (recFileSize == 58982400) {
			width = 512;
			height = 240;
			frameCount = 240;
			rawPixelSize = 100;
			heightScaleFactor = 0.33333;
		}
		if (recFileSize == 271983882) {
			width = 521;
			height = 521;
			frameCount = 501;
			rawPixelSize = 100;
		}
		if (recFileSize == 434848482) {
			width = 521;
			height = 521;
			frameCount = 801;
			rawPixelSize = 100;
		}
		if (recFileSize == 291663162) {
			width = 501;
			height = 501;
			frameCount = 581;
			rawPixelSize = 100;
		}
		if (recFileSize == 156122622) {
			width = 501;
			height = 501;
			frameCount = 311;
			rawPixelSize = 200;
		}
		
		// pixel size 0.32
		if (recFileSize == 31626502) {
			width = 251;
			height = 251;
			frameCount = 251;
			rawPixelSize = 320;
		}

		// read frames
		FileInputStream in = new FileInputStream(recFile);
		
		int imgWidth = width;
		int imgHeight = height;
		int imgSize = imgWidth*imgHeight;
		int imgByteSize = imgSize*2;
		int numFrames = frameCount;
		
		int frame = 0;
		int frRead = 0;
		// frameStartIndex is not used by the reading loop.
		int frameStartIndex = (numFrames-1)*imgSize;
		
		short[][] scanSlices = new short[numFrames][imgSize];
		
		byte[] tmpArray = new byte[imgByteSize];
		
		// Frames are stored in reverse order
		int currentFrame = numFrames-1;
		
		try {
		do {
			// A short read ends loading, so fewer frames than numFrames may be read. frRead
			// records how many were read.
			if (in.read(tmpArray, 0, imgByteSize) != imgByteSize) {
				System.out.println("Done reading raw image");
				break;
			}
			
			int tmpInd = 0;
			int frameIndex = 0;
			for (frame=0; frame<height; frame++) {
				
				// Set initial short pointer for each line
				int col16ShortIdx = frameIndex + imgWidth -1;
				// Flip
				for (int col = 0; col < imgWidth; col++) {
					// Samples are big-endian byte pairs. For example, the bytes 0x01 0x02 give
					// 258.
					short flipped = (short)(((((int)tmpArray[tmpInd++]) & 0xff) << 8) + (((int)tmpArray[tmpInd++]) & 0xff));
					
					// Because short is signed, values of 32768 and above are negative and are not
					// clipped.
					if (clip && flipped > 4095) flipped=4095;
					
					// Each row is written right to left, which mirrors the image horizontally.
					scanSlices[currentFrame][col16ShortIdx--] = flipped;
				} // end row
				frameIndex += imgWidth;
			}
			
			currentFrame--;
			frRead++;
		} while (frRead < numFrames);
		} finally {
			in.close();
		}
		
		// Read frames sit at the high indices, so keep only those.
		if (frRead < numFrames) scanSlices = Arrays.copyOfRange(scanSlices, numFrames-frRead, numFrames);
		
		// The frame count is frRead, and only the frames that were read are kept.
		rawImage = new RawImage(imgWidth, imgHeight, frRead, scanSlices, null);
		rawImage.m_RawPixelSize = (int)rawPixelSize;
		
		// solve > 12 bit data
		if (scaleTo12) rawImage.scaleTo12();
		
		return rawImage;
	}
	
	public static void main(String[] args) {
		
		try {
			RawImage.readRawImage("c:/temp/acase072.rec");
			
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	
}
