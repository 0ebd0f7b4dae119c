/*
 * Holds DICOM pixel data as one array of 16-bit words per frame. The reading constructor takes
 * rows, columns and frame count from the caller, checks them against the value length, then reads
 * the stream in batches of up to ten frames into one shared buffer and copies each frame into its
 * own array. setValues replaces the frames and recomputes frames and valueLength from them. write
 * emits the header and then each frame in order, moving the progress monitor in DcmImage along the
 * way.
 */
package com.lansazo.dicom;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import valroro.service.DcmImage;

public class PixelDataAttribute extends OtherWordAttribute {

    /**
     * One entry per frame, each of rows*columns words once read; setValues may put any lengths
     * here.
     */
    short[][] pixelArray;
    int frames;
    int rows;
    int columns;
    
    /**
     * Counts every frame copied out of the read buffer; it is never reset, so a second read would
     * keep adding to it.
     */
    int framecounter = 0;

	/**
	 * <p>Construct an empty Attribute of the specified tag. 
	 *
	 * @param	t
	 */
	public PixelDataAttribute(AttributeTag t) {
		super(t);
	}

	/**
	 * <p>Read the value of a specified length from the stream.</p>
	 *
	 * @param	t
	 * @param	vl
	 * @param	i
	 * @param	r
	 * @param	c
	 * @param	f
	 * @exception	IOException, DicomException
	 */
	public PixelDataAttribute(AttributeTag t,long vl,DicomInputStream i, int r, int c, int f) throws IOException, DicomException {
		super(t);
        this.frames = f;
        this.rows = r;
        this.columns = c;
		doCommonConstructorStuff(vl,i);
	}

	/**
	 * <p>Set the values of this Attribute.</p>
	 *
	 * @param	v
	 * @exception	DicomException
	 */
	public void setValues(short[][] v) throws DicomException {
		pixelArray = v;
		valueMultiplicity = 1;
        // rows and columns are left unchanged here; only the frame count follows the new array.
        frames = (pixelArray == null) ? 0 : pixelArray.length;
        // Byte length is derived from the frames just set, e.g. 2 frames of 262,144 words give
        // 1,048,576.
        valueLength = getPaddedVL();
	}

	private void doCommonConstructorStuff(long vl,DicomInputStream i) throws IOException, DicomException {
		valueLength=vl;

		if (valueLength > 0) {
            
            if (frames <= 0 || rows <= 0 || columns <= 0) {
                throw new DicomException("Invalid pixel data dimensions: rows " + rows + ", columns " + columns + ", frames " + frames);
            }
            // Keeps the word count within int range so the (int) casts below cannot wrap.
            if (valueLength / 2 > Integer.MAX_VALUE) {
                throw new DicomException("Pixel data value length too large: " + valueLength);
            }
            // Widening to long keeps rows*columns from overflowing before the compare. Example: vl
            // 2,000,000 and 2 frames allow 500,000 words per frame, so 512x512 (262,144) passes.
            // Passing this check also bounds rows*columns below Integer.MAX_VALUE for the int
            // products that follow.
            if ((long)rows * columns > (valueLength / 2) / frames) {
                throw new DicomException("Pixel data dimensions exceed value length: rows " + rows + ", columns " + columns + ", frames " + frames + ", vl " + valueLength);
            }

            int framesize = (int)(valueLength / 2) / frames;

            int rawarraylength = (int)(valueLength / 2);
        	pixelArray = new short[frames][];

			long avail = 0;
			long fileOffset = 0;
			long fileSize = 0;
			long readStartOffset = 0;
			// The body ends in an unconditional break, so it runs exactly once.
			while (true) {
				avail = i.available();

				fileOffset = 0;
				fileSize = 0;
				FileInputStream fistream = i.getFileInputStream();
				FileChannel fcstream = null;
				if (fistream != null) {
					fcstream = fistream.getChannel();
					fileSize = fcstream.size();
				}
                // Without a file channel the remaining stream length stands in for the file size,
                // which makes fileOffset below zero.
                if(fileSize <= 0)
                    fileSize = avail;
			    
                boolean usegc = DcmImage.m_DoGarbaceCollection;
			    
				// Bytes already consumed before this point, taking available() as the bytes left
				// in the file.
				fileOffset = fileSize - avail;
				
				readStartOffset = i.getByteOffsetOfStartOfData();
				
	            System.out.println( "DICOM:PixelDataAttribute:Allocating and Reading" 
	                            + ":avail:" + avail + " bytes" 
	                            + ":foff:" + fileOffset 
	                            + ":fsize:" + fileSize 
	                            + ":readso:" + readStartOffset 
	                            + ":framesize:" + framesize 
	                            + ":frames:" + frames 
	                            + ":vl:" + valueLength 
	                            + ":rcframesize:" + (rows * columns)
	                    );
	            
	            long time = System.nanoTime();
	            
                // Frames hold exactly rows*columns words even when vl/2/frames is larger; in the
                // example above 500,000 becomes 262,144.
                if((rows * columns) != framesize) framesize = (rows * columns);

                // frames are read in batches of sf frames
                final int sf = 10;
                int batchStart = 0;
                int co = 0;
				// One buffer reused by every batch, sized for the largest batch, e.g. 10 frames or
				// fewer if the image has fewer.
				short[] pixrawdata = new short[framesize * Math.min(sf, frames)];
                for (batchStart = 0; batchStart < frames; batchStart += sf) {
                    int sf2 = sf;
                    if((frames - batchStart) < sf) {
                        sf2 = frames - batchStart;
                    }
                    if(batchStart > 0) DcmImage.m_DoGarbaceCollection = false;
                                    
                    i.readUnsigned16(pixrawdata,0,framesize * sf2,fileOffset,fileSize);
                    co = 0;
                    
                    // Copies at most sf frames of this batch, e.g. with 25 frames the batches
                    // start at 0, 10 and 20 and the last holds 5.
                    for (int frameIndex = batchStart; frameIndex < frames; frameIndex++) {
                        if((frameIndex - batchStart) >= sf) {
                            break;
                        } else {
                            short[] pframe = new short[framesize];
                            System.arraycopy(pixrawdata,co,pframe,0,framesize);
                            framecounter++;
                            co += framesize;
                            pixelArray[frameIndex] = pframe;
                        }
                    }
                    // Advances by a full batch of bytes; the last, shorter batch is never followed
                    // by another read, so the overshoot is unused.
                    fileOffset += framesize * 2 * sf;
                }
                
		        valueMultiplicity = 1;
                valueLength = rawarraylength;
                
                try {
    				if (fcstream != null)
    					fcstream.close();
                } catch (Exception e) {
                }

                DcmImage.m_DoGarbaceCollection = usegc;

                System.out.println("DICOM:PixelDataAttribute:read time:" +  ((float)((System.nanoTime() - time) / 1E06)) + " ms");

				break;
			}
		}
	}


	/**
	 * <p>Get the value length.</p>
	 *
	 * @return	the total size of the value in bytes, excluding any padding required to bring the value length to an even number of bytes
	 */
	public long getPaddedVL() {
		// Sums the word counts of all non-null frames and doubles them into bytes; no padding is
		// added.
		int len = 0;
        
		if (pixelArray == null) 
            return 0;

		if (pixelArray.length < 1) 
            return 0;
        
        for(int f = 0; f < pixelArray.length; f++) {
            if(pixelArray[f] != null)
                len += pixelArray[f].length;
        }
        return (len * 2);
	}

	/**
	 * <p>Write the attribute.</p>
	 *
	 * @param	o
	 * @exception	DicomException
	 * @exception	IOException
	 */
	public void write(DicomOutputStream o) throws DicomException, IOException {
        System.out.println("PixelDataAttribute:write:" + 
                ((pixelArray == null) ? "null" : pixelArray.length) +
                ":getPaddedVL:" + getPaddedVL());
		writeBase(o);
        
		if (pixelArray != null) {
			if (pixelArray.length > 0) {
                
                double prog = 30.0D;
                // Spreads 69 points over the frames starting at 30, e.g. 3 frames report 30, 53
                // and 76.
                double progadd = (69.0D / (double)pixelArray.length);
                for(int f = 0; f < pixelArray.length; f++) {
                    o.writeUnsigned16(pixelArray[f],pixelArray[f].length);
                    
                    if(DcmImage.m_ProgressMonitor != null) {
                        DcmImage.m_ProgressMonitor.setProgress((int)prog);
                        prog += progadd;
                    }
                }
			}
		}
	}

	/**
	 * Returns the internal array itself, so changes by callers show up here and in write.
	 */
	public short[][] getPixelValues() { return pixelArray; }
    
}
