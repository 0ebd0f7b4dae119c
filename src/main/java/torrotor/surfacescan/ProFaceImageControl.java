/*
 * Adjusts a texture image shown through Java 3D. setFields takes the texture, appearance and
 * source image, keeps a second image as the fixed starting point and builds a lookup table.
 * updateImage(int) blends that image with a skin-smoothed version whose weight follows the
 * intensity, and updateImage(int,int) applies a contrast lookup. When they run, both write into
 * m_ProcessedImage, which is the same object as the texture image, and updateImageFrame then
 * refreshes a by-reference texture. The smoothed version comes from skinSmoothing, which chains a
 * multi-threaded edge-preserving noise filter, a hue-based skin map and a two-pass box blur on the
 * raw interleaved bytes, while sharpen and noiseFilterShort are standalone helpers on
 * caller-supplied arrays.
 */
package torrotor.surfacescan;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.util.Arrays;

import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Texture2D;
import javax.swing.JPanel;

import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

/**
 * Implements ImageComponent2D.Updater so that updateImageFrame can pass itself to updateData when
 * the texture pixels change.
 */
public class ProFaceImageControl extends JPanel implements ImageComponent2D.Updater {

	/**
	 * Source image handed to setFields; m_ProcessedImage refers to this same object, so lookup
	 * results overwrite it in place.
	 */
	private BufferedImage m_TextureImage;
	/**
	 * Destination of every LookupOp.filter call; filter returns the destination it was given, so
	 * this stays the image the by-reference texture component was built on.
	 */
	private BufferedImage m_ProcessedImage;
	/**
	 * Original bytes mixed with m_FilteredImage by sharpenTexture; allocated on the first call and
	 * rewritten on each later call.
	 */
	private BufferedImage m_SmoothedImage;
	/**
	 * Cached skinSmoothing result; built only while null, so later calls reuse it whatever the
	 * intensity.
	 */
	private BufferedImage m_FilteredImage;
	/**
	 * Starting point for every blend and lookup, so repeated adjustments do not build on earlier
	 * results.
	 */
	private BufferedImage m_OrigImage;

	private Texture2D m_Texture;
	private ImageComponent2D m_Image;
	private Appearance m_App;

	protected LookupTable m_LookupTable;
	protected LookupOp m_LookupOp;
	
	/**
	 * Read from the texture image and passed to ImageTools.copyImageData and
	 * Lut.createLookupTable.
	 */
	protected int m_BitDepth;

	/**
	 * Tells updateImage(int) whether a contrast curve is already in the table; setFields clears it
	 * and updateImage(int,int) sets it, so defaults are filled in only before the first contrast
	 * call.
	 */
	private boolean isLookupTableFilled = false;
    BufferedImage bImage = null;
    /**
     * Together with imageComp2D, built on the first updateImageFrame call and reused, so later
     * frames only refresh image data.
     */
    Texture2D texture2D = null;

    ImageComponent2D imageComp2D;	
    
	/**
	 * Must run before either updateImage. With a null image only the texture and appearance are
	 * stored, and the table, op and original image stay unset.
	 */
	public void setFields(Texture2D texture2D, Appearance appealene,
			BufferedImage texturing) {
		// copy textures
			m_TextureImage = texturing;
			m_Texture = texture2D;
			m_App =  appealene;

			if (m_TextureImage != null) {
				m_BitDepth = ImageTools.getBitDepth(m_TextureImage);
				
				m_OrigImage = ImageTools.copyImageData(m_TextureImage, null, m_BitDepth);
				// An alias, not a copy: later LookupOp.filter calls write straight into the
				// texture image.
				m_ProcessedImage = m_TextureImage;

				m_LookupTable = Lut.createLookupTable(m_BitDepth);

				isLookupTableFilled = false;
				// With null rendering hints, the op maps each source sample through m_LookupTable.
				m_LookupOp = new LookupOp(m_LookupTable, null);
				m_Image = new ImageComponent2D(m_Texture.getFormat(), m_TextureImage.getWidth(), m_TextureImage.getHeight());
				// TextureLoader with BY_REFERENCE and Y_UP builds the component from the texture
				// image; the capabilities below let its image and format be read once it is live.
				m_Image = new TextureLoader(m_TextureImage, TextureLoader.BY_REFERENCE | TextureLoader.Y_UP).getImage();
				BufferedImage b = m_Image.getImage();
				m_Image.set(b);
				
				m_Image.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
				m_Image.setCapability(ImageComponent2D.ALLOW_FORMAT_READ);
			}
	}


	/**
	 * Pushes m_ProcessedImage to the display. The first call builds a Texture2D and a
	 * by-reference, y-up ImageComponent2D around the image, both allowing image writes; later
	 * calls only ask the component to refresh the whole image area, because the pixels have
	 * already changed in the shared image.
	 */
	private void updateImageFrame() {

		bImage = m_ProcessedImage;

		if (texture2D == null) { 
			texture2D = new Texture2D(Texture2D.BASE_LEVEL,
					Texture2D.RGBA, bImage.getWidth(), bImage.getHeight());
			texture2D
					.setMagFilter(Texture2D.BASE_LEVEL_LINEAR);
			texture2D.setCapability(Texture2D.ALLOW_IMAGE_WRITE);
			imageComp2D = new ImageComponent2D(
					ImageComponent2D.FORMAT_RGBA, bImage.getWidth(), bImage.getHeight(), true,
					true);
			imageComp2D
					.setCapability(ImageComponent2D.ALLOW_IMAGE_WRITE);
			imageComp2D.set(bImage);

			texture2D.setImage(0, imageComp2D);
			texture2D.setEnable(true);
		} else {

			// The component set at level 0 in the first branch.
			imageComp2D = (ImageComponent2D) texture2D.getImage(0);

			// Java 3D calls back this object's updateData for the region; the callback has nothing
			// to do because the lookup already wrote the new pixels into the referenced image.
			imageComp2D.updateData(this, 0, 0, bImage.getWidth(),
					bImage.getHeight());

			// Attaches the texture to the appearance given to setFields.
			m_App.setTexture(texture2D);
			
		}

	}	
	
	
    /**
     * Updater callback, left empty because the referenced BufferedImage already holds the new data
     * when Java 3D invokes it.
     */
    @Override
    public void updateData(ImageComponent2D image, int x, int y, int width,
			int height) {
	}

    
    /**
     * Applies a contrast curve over min..max, with 255 as the output ceiling. It reads from the
     * smoothed image when one exists and otherwise from the original, so contrast and smoothing
     * combine without compounding earlier lookups. m_LookupOp is null only if setFields saw no
     * image.
     */
    public void updateImage(int min,int max) {
    	
		Lut.calcContrastLut(m_LookupTable, min, max, 255);
	    // Keeps updateImage(int) from resetting the user's curve to defaults.
	    isLookupTableFilled = true;
		if (m_LookupOp != null) {
			if (m_SmoothedImage != null){
				m_ProcessedImage = m_LookupOp.filter(m_SmoothedImage, m_ProcessedImage);						
			    updateImageFrame();

			}
			else{
				m_ProcessedImage = m_LookupOp.filter(m_OrigImage, m_ProcessedImage);
			    updateImageFrame();	
			}			
		}
    }
	

    /**
     * Rebuilds the smoothing blend for a new intensity, then reapplies the current curve. Before
     * any smoothing, intensity 0 does nothing and the frame is not refreshed. Once a smoothed
     * image exists, intensity 0 rebuilds it as a plain copy of the original (blend weight 0).
     */
    public void updateImage(int intensity) {
    	if (!isLookupTableFilled) {
    		// Default curve, so the lookup below has a defined table before any contrast call.
    		Lut.calcContrastLut(m_LookupTable, 0, 0, 255);
    	    isLookupTableFilled = true;
    	}	
		if (intensity != 0 || m_SmoothedImage != null) {
			sharpenTexture(intensity);
		}

		// Only the smoothed path refreshes the frame; without an original image sharpenTexture
		// builds nothing and m_SmoothedImage stays null.
		if (m_LookupOp != null && m_SmoothedImage !=null) {
			m_ProcessedImage = m_LookupOp.filter(m_SmoothedImage, m_ProcessedImage);		
		    updateImageFrame();

		}

	}
    
    
	/**
	 * Builds m_SmoothedImage as a per-byte mix of the original and the cached skin-smoothed image,
	 * with weight |sV|/30 on the smoothed side. The rasters must be byte-backed for the
	 * DataBufferByte casts.
	 */
	public void sharpenTexture(int sV) {
		if (m_OrigImage != null) {
			if (m_FilteredImage == null) {
				m_FilteredImage = new BufferedImage(m_OrigImage.getWidth(), m_OrigImage.getHeight(), m_OrigImage.getType());
				byte[] odata  =((DataBufferByte)m_OrigImage.getRaster().getDataBuffer()).getData();													
				byte[] ddata  =((DataBufferByte)m_FilteredImage.getRaster().getDataBuffer()).getData();
				int h = m_OrigImage.getHeight();
				int w = m_OrigImage.getWidth();
				// chan is the byte offset of red within a pixel: 2 for BGR, 3 for ABGR (bytes A,
				// B, G, R), 0 otherwise. pixs is the number of bytes per pixel.
				int chan = 0;
				int pixs = 3;
				if (m_OrigImage.getType() == BufferedImage.TYPE_3BYTE_BGR) {
					chan = 2;
				}
				if (m_OrigImage.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
					chan = 3;
					pixs = 4;
				}
				// Runs once per object; ddata receives the filtered pixels in the original's
				// layout.
				skinSmoothing(odata,ddata,w,h,chan,pixs);
			}
			// Allocated once; its bytes are rewritten from the original on every call.
			if (m_SmoothedImage == null) {
				m_SmoothedImage = new BufferedImage(m_OrigImage.getWidth(), m_OrigImage.getHeight(), m_OrigImage.getType());
			}
			byte[] pic1  =((DataBufferByte)m_OrigImage.getRaster().getDataBuffer()).getData();
			byte[] pic2  =((DataBufferByte)m_SmoothedImage.getRaster().getDataBuffer()).getData();
			// Copy pic1 into pic2 to get the same data
			System.arraycopy(pic1, 0, pic2, 0, pic1.length);
			byte[] fp  =((DataBufferByte)m_FilteredImage.getRaster().getDataBuffer()).getData();
			if (sV < 0) {
				sV = -sV;
			}
			// Example: sV 15 gives fv 0.5, so an original byte of 100 and a filtered byte of 200
			// give 150. Above 30, bv turns negative and the mix overshoots the filtered value,
			// which the clamps keep within 0..255: sV 60 gives 2*200 - 100 = 300, clamped to 255.
			double fv = sV / 30.0d;
			double bv = 1.0d - fv;
			for (int i = 0, n = fp.length; i < n; i++) {
				// Index multiple of 4 is the alpha byte in TYPE_4BYTE_ABGR; 3-byte pixels have none.
				if (m_OrigImage.getType() == BufferedImage.TYPE_4BYTE_ABGR && i % 4 == 0){
					// skipped
				}
				else {
					// pic2 still holds the original byte at this point because it was just copied.
					int v = (int)(fv * ((int)fp[i] & 0xff) + bv * ((int)pic2[i] & 0xff));
					if (v < 0) {
						v = 0;
					}
					if (v > 255) {
						v = 255;
					}
					pic2[i] = (byte) (v & 0xff);
				}
			}

		}

	}
	

	/**
	 * Smooths skin-coloured regions of an interleaved byte image into data and only reads
	 * origData. The steps are an edge-preserving denoise, a skin-hue mask, a windowed density map
	 * scaled to 0..0.5, pulling non-skin pixels halfway back to the original, a two-pass box blur,
	 * and a blend weighted by the map. chan and pixs mean the same as in sharpenTexture. Width and
	 * height must be at least ten, since the sliding windows prime from the first five or ten
	 * entries of each row and column.
	 */
	public static void skinSmoothing(byte[] origData, byte[] data, int width, int height, int chan, int pixs) {

	    // Output of the final blend. The bytes it never writes, the alpha bytes at offset 0 of
	    // 4-byte pixels, stay zero and replace data's alpha at the end.
	    byte newBuffer[] = new byte [data.length];
	    long nanoStart = System.nanoTime();

	    // Filter to remove noise
	    noiseFilterRGB(origData,data,width,height,14,7,1,pixs);

	    // Elapsed time in milliseconds.
	    System.out.println("ProFaceImageControl:skinSmoothing:NoiseFilter took:"+(System.nanoTime()-nanoStart)/1000000);

	    nanoStart = System.nanoTime();

	    float[] save = new float[3];
	    float[] newImg = new float[width*height];
	    
	    // Store the hue values - read the hue value for each pixel and store it in a separate array
	    for(int row =0; row<height; row++){
	            for(int col =0; col<width; col++){
	        
	                // get pixel array location using x,y and number of RGB values for each pixel
	                int x = (row * width + col)* pixs;
	        
	                // Read the RGB(A) values for the pixel.
	                // # of RGB values depends on pixs. 	               
	                int r = data[x + chan] & 0xff;
	                // Red is at chan. For 3-byte pixels green is byte 1 and blue is byte 0 for BGR
	                // or byte 2 otherwise. For 4-byte pixels green is byte 2 and blue is byte 1
	                // for ABGR.
	                int g, b;

	                if ( pixs == 3) {
	                	g = data[x + 1] & 0xff;
	                	b = (chan == 2) ? data[x] & 0xff : data[x + 2] & 0xff;
	                }
	                else {
	                	g = data[x + 2] & 0xff;
	                	if (chan == 3) {
	                		b = data[x + 1] & 0xff;
	                	}
	                	else {
	                		b = data[x + 3] & 0xff;
	                	}
	                }	                

	                // RGBtoHSB puts hue, in 0..1, in save[0]; saturation and brightness are not
	                // used.
	                Color.RGBtoHSB(r, g, b, save);
	        
	                newImg[row * width + col] = save[0];
	        }
	    }

	    // mark pixels with a skin tone hue
	    byte needProcess[] = new byte[newImg.length];
	    for(int row=0; row<height;row++){
	            for(int col=0;col<width;col++){
	        
	                int rwcln = row * width + col;
	        
	                float h = newImg[rwcln];
	                // 0.012..0.118 of the hue circle is about 4 to 42 degrees, the red-orange
	                // range.
	                if(h>0.012F && h<0.118F){
	                    needProcess[rwcln] = 1;
	                }else{
	                    needProcess[rwcln] = 0;
	                }       
	        }
	    }

	    // count skin tone pixels within 5 pixels left and right, reusing the hue array
	    int px = 5;
	    float skinMap[] = new float[needProcess.length];
	    // Reuses the hue array for per-row counts; this works because every hue was already turned
	    // into needProcess.
	    float rowCount[] = newImg;
	    
	    for(int m=0; m<height;m++){
	        
	            int baseIndex = m * width;
	            float currentTotal = 0;
	        
	            // Primes with columns 0..4. After the add and remove steps below, the window for
	            // column n covers n-4..n+5, clipped at the edges: at n 0 it holds 0..5 and at n 5
	            // it holds 1..10, so it holds at most 10 pixels.
	            for(int n=0; n<px;n++){
	                    if(needProcess[baseIndex+n]>0){
	                        currentTotal++;
	                    }
	            }
	        
	            for(int n=0; n<width;n++){
	                    if(n>=px && needProcess[baseIndex +  n- px]>0){
	                        currentTotal--;
	                    }
	                    if(n<width-px && needProcess[baseIndex +  n+ px]>0){
	                        currentTotal++;
	                    }
	                    rowCount[baseIndex + n] = currentTotal;
	            }

	    }

	    // sum the row counts vertically within 5 pixels up and down
	    float maxTotal = 0;
	    // The same sliding sum runs over rowCount down each column, covering rows n-4..n+5, so a
	    // full window totals up to 100 skin pixels; maxTotal keeps the largest total.
	    for(int m=0;m<width;m++){
	        float currentTotal = 0;
	        for(int n=0; n<px; n++){
	            currentTotal += rowCount[n*width+m];
	        }

	        for(int n=0; n<height; n++){
	            if(n>=px){
	                currentTotal -= rowCount[(n-px)*width+m];
	            }
	            if(n<height-px){
	                currentTotal += rowCount[(n+px)*width+m];
	            }
	            
	            skinMap[n*width+m]= currentTotal;
	            
	            if(currentTotal>maxTotal){
	                maxTotal = currentTotal;
	            }
	        }
	    }
	    
	    // normalise the window totals to 0..0.5
	    for(int i1=0;i1<needProcess.length;i1++){
	        // Example: a window total of 50 with maxTotal 100 gives 0.25. If no pixel has a skin
	        // hue, maxTotal stays 0 and each value becomes NaN, which fails both sum<0.3 and
	        // sk>0.1 below, so the denoised pixels pass through unchanged.
	        float number = skinMap[i1]/maxTotal/2;
	        if(number<0){
	            number=0;
	        }
	        if(number>0.5f){
	            number = 0.5f;
	        }
	        skinMap[i1] = number;
	        
	    }

	    System.out.println("ProFaceImageControl:skinSmoothing:HueMap took:"+(System.nanoTime()-nanoStart)/1000000);

	    nanoStart = System.nanoTime();

	    // Outside skin areas, blend the denoised pixel halfway back to the original
	    for(int row =0; row<height; row++){
	            for(int col =0; col<width; col++){
	                int x = (row * width + col)* pixs;
	                float sum = skinMap[row * width + col];
	                // Below 0.3, a window total under 60 percent of maxTotal, the pixel becomes
	                // the average of original and denoised, so 100 and 80 give 90.
	                if(sum<0.3){
	                	if (pixs == 3) {
	                    data[x+0] = (byte) ((((int) origData[x+0] & 0xff) + ((int) data[x+0] & 0xff))/2 );
	                    data[x+1] = (byte) ((((int) origData[x+1] & 0xff) + ((int) data[x+1] & 0xff))/2 );
	                    data[x+2] = (byte) ((((int) origData[x+2] & 0xff) + ((int) data[x+2] & 0xff))/2 );
	                	}
	                	else {
		                    data[x+1] = (byte) ((((int) origData[x+1] & 0xff) + ((int) data[x+1] & 0xff))/2 );
		                    data[x+2] = (byte) ((((int) origData[x+2] & 0xff) + ((int) data[x+2] & 0xff))/2 );
		                    data[x+3] = (byte) ((((int) origData[x+3] & 0xff) + ((int) data[x+3] & 0xff))/2 );
	                	}
	                }
	        }
	    }

	    // apply box blur - two passes, each horizontal and vertical
	    int blur = 10;
	    // int totals are ample: 20 bytes of at most 255 each.
	    int pixelTotalR = 0; 
	    int pixelTotalG = 0; 
	    int pixelTotalB = 0; 

	    // skip the alpha byte for 4 byte pixels
	    int chanOff = (pixs == 4) ? 1 : 0;

	    byte blurTemp[] = new byte [data.length];
	    byte bufferArr[] = new byte [data.length];
	    // bufferArr starts as the denoised pixels and is overwritten by each pass, so the second
	    // pass blurs the first pass's result.
	    System.arraycopy(data, 0, bufferArr, 0, data.length);
	    
	    for(int pass=0;pass<2;pass++){
	        
	        // horizontal
	        for(int row =0; row<height; row++){

	            int roFormat = row * width;		        
	            pixelTotalR = 0; 
	            pixelTotalG = 0; 
	            pixelTotalB = 0; 

	            // Primes the running totals with columns 0..9 of the row.
	            for(int con=0; con<blur; con++){
			    	int offset = (con + roFormat)* pixs + chanOff;
	                pixelTotalR +=  bufferArr[offset] & 0xff;
	                pixelTotalG +=  bufferArr[offset+1] & 0xff;
	                pixelTotalB +=  bufferArr[offset+2] & 0xff;
	            }

	            for(int col =0; col<width; col++){
	                // count is the divisor for the current window. Inside the image the window is
	                // col-9..col+10, 20 pixels. Near the left edge it is blur+1+col, for example
	                // 11 at column 0, where the window is 0..10.
	                int count = blur*2;
	                
	                if(col >= blur){
			    		int offset = (col + roFormat - blur)* pixs + chanOff;
	                    pixelTotalR -= bufferArr[offset] & 0xff;
	                    pixelTotalG -= bufferArr[offset+1] & 0xff;
	                    pixelTotalB -= bufferArr[offset+2] & 0xff;
	                }
	                else{
	                    count = blur + 1 + col;
	                }

	                if(col < width-blur){
			    		int offset = (col + roFormat + blur)* pixs + chanOff;
	                    pixelTotalR +=  bufferArr[offset] & 0xff;
	                    pixelTotalG +=  bufferArr[offset+1] & 0xff;
	                    pixelTotalB +=  bufferArr[offset+2] & 0xff;
	                }
	                else{
	                    // Past width-blur the divisor drops by one per column, because no pixels
	                    // enter on the right.
	                    count = blur*2 - (col - (width - blur));
	                }
	               
	                int offset = (col + roFormat)* pixs + chanOff;
	                // Averages lie in 0..255, so the byte cast keeps them exactly when they are
	                // read back with & 0xff.
	                blurTemp[offset+0] = (byte) (pixelTotalR / count);
	                blurTemp[offset+1] = (byte) (pixelTotalG / count);
	                blurTemp[offset+2] = (byte) (pixelTotalB / count);
	            }
	        }

	        // transpose so the vertical pass can run along rows
	        for(int row =0; row<height; row++){
	            for(int col =0; col<width; col++){
	                int src = (row * width + col)* pixs + chanOff;
	                int dst = (col * height + row)* pixs + chanOff;
	                bufferArr[dst+0] = blurTemp[src+0];
	                bufferArr[dst+1] = blurTemp[src+1];
	                bufferArr[dst+2] = blurTemp[src+2];
	            }
	        }
	        
	        // vertical
	        for(int col =0; col<width; col++){
	            // In the transposed layout each image column is a contiguous run of height pixels.
	            int roFormat = col * height;
	            pixelTotalR = 0; 
	            pixelTotalG = 0; 
	            pixelTotalB = 0; 

	            for(int con=0; con<blur; con++){
			    	int offset = (con + roFormat)* pixs + chanOff;
	                pixelTotalR +=  bufferArr[offset] & 0xff;
	                pixelTotalG +=  bufferArr[offset+1] & 0xff;
	                pixelTotalB +=  bufferArr[offset+2] & 0xff;
	            }

	            for(int row =0; row<height; row++){
	                int count = blur*2;
	                
	                if(row >= blur){
			    		int offset = (row + roFormat - blur)* pixs + chanOff;
	                    pixelTotalR -= bufferArr[offset] & 0xff;
	                    pixelTotalG -= bufferArr[offset+1] & 0xff;
	                    pixelTotalB -= bufferArr[offset+2] & 0xff;
	                }
	                else{
	                    count = blur + 1 + row;
	                }

	                if(row < height-blur){
			    		int offset = (row + roFormat + blur)* pixs + chanOff;
	                    pixelTotalR +=  bufferArr[offset] & 0xff;
	                    pixelTotalG +=  bufferArr[offset+1] & 0xff;
	                    pixelTotalB +=  bufferArr[offset+2] & 0xff;
	                }
	                else{
	                    count = blur*2 - (row - (height - blur));
	                }

			    	int offset = (row + roFormat)* pixs + chanOff;
	                blurTemp[offset+0] = (byte) (pixelTotalR / count);
	                blurTemp[offset+1] = (byte) (pixelTotalG / count);
	                blurTemp[offset+2] = (byte) (pixelTotalB / count);
	            }
	        }

	        // transpose back
	        for(int row =0; row<height; row++){
	            for(int col =0; col<width; col++){
	                int dst = (row * width + col)* pixs + chanOff;
	                int src = (col * height + row)* pixs + chanOff;
	                bufferArr[dst+0] = blurTemp[src+0];
	                bufferArr[dst+1] = blurTemp[src+1];
	                bufferArr[dst+2] = blurTemp[src+2];
	            }
	        }
	    }

	    // now combine the blurred image with the sharp image, weighted by the skin map
	    for(int row =0; row<height; row++){
	            for(int col =0; col<width; col++){
			    	int offset = (col + row * width)* pixs + chanOff;
	
	                    // skinMap is at most 0.5, so at most half of the blurred value enters.
	                    // Example: sk 0.5, blurred 120 and denoised 100 give 110. At 0.1 or below
	                    // the denoised pixel is kept as it is.
	                    float sk = skinMap[row * width + col];
	               
	                    if(sk>0.1){
						    int red2 =  ((int) data[offset+0] & 0xff);
						    int green2 =  ((int) data[offset+1] & 0xff);
						    int blue2 =  ((int) data[offset+2] & 0xff);
	
							int red =  ((int) bufferArr[offset+0] & 0xff);
							int green =  ((int) bufferArr[offset+1] & 0xff);
							int blue =  ((int) bufferArr[offset+2] & 0xff);
												
							red = (int)(red*sk + red2*(1-sk));
							if(red>255){
								red =255;
							}
							
							green = (int)(green*sk + green2*(1-sk));
							if(green>255){
								green = 255;
							}
							
							blue = (int)(blue*sk + blue2*(1-sk));
							if(blue>255){
								blue = 255;
							}

						    newBuffer[offset+0] = (byte) red;
	                        newBuffer[offset+1] = (byte) green;
	                        newBuffer[offset+2] = (byte) blue;
	
						}
						else{
							   newBuffer[offset+0] = data[offset+0];
		                       newBuffer[offset+1] = data[offset+1];
		                       newBuffer[offset+2] = data[offset+2];
						}
			}
	    }
	    
	    // Replaces the whole of data, including the alpha bytes that newBuffer never set.
	    System.arraycopy(newBuffer, 0, data, 0, data.length);
	    
	    System.out.println("ProFaceImageControl:skinSmoothing:BlurFilter took:"+(System.nanoTime()-nanoStart)/1000000);

	}
	

	/**
	 * Mixes each interior pixel of a 3-byte-per-pixel image with a 5 by 5 weighted average of its
	 * neighbourhood, channel by channel. The kernel rows 1-1-2-1-1, 1-2-4-2-1, 2-4-8-4-2,
	 * 1-2-4-2-1 and 1-1-2-1-1 sum to 52, the divisor. The two outer rows and columns on each side
	 * are copied unchanged. inDa and outDa must be separate arrays, or writes would feed later
	 * reads.
	 */
	public void sharpen(int amount,byte[] inDa, byte[] outDa, int w,int h) {

	            // Positive amounts give amount/10 and negative ones -amount/20, so 5 and -10 both
	            // give 0.5. rest, 1-amt, is the weight of the original sample.
	            double amt = amount < 0 ? -(double) amount / 20.0 : amount / 10.0;
	            double rest = 1.0 - amt;

	            // first two and last two rows are copied unchanged
	                System.arraycopy(inDa, 0, outDa, 0, 6 * w);
	                System.arraycopy(inDa, (h - 2) * (3 * w), outDa, (h - 2) * (3 * w), 6 * w);


	            for (int y = 2; y < h -2; y++) {

	                // p is the start of row y; p1 and p2 are one and two rows above, and p3 and p4
	                // one and two rows below, with each row 3*w bytes.
	                int p  = y * (3 * w);
	                int p2 = p - (3 * w) - (3 * w);
	                int p1 = p - (3 * w);
	                int p3 = p  + (3 * w);
	                int p4 = p  + (3 * w) + (3 * w);

	                 // Copies the first two pixels of the row; the next line copies the last two,
	                 // since p3-6 is six bytes before the next row starts.
	                 System.arraycopy(inDa, p, outDa, p, 6);

	                 System.arraycopy(inDa, p3 - 6, outDa, p3 - 6, 6);

	               // Steps one pixel at a time over columns 2..w-3, so offsets of ±6 bytes stay
	               // within the row.
	               for (int x = 6; x < (w * 3) - 6; x+=3) {

	                    int c  = p + x;
	                    int c2 = p2 + x;
	                    int c1 = p1 + x;
	                    int c3 = p3 + x;
	                    int c4 = p4 + x;

	                    int sampleRed1 = inDa[c] & 0xff;
	                    int sampleGreen1 = inDa[c + 1] & 0xff;
	                    int sampleBlue1 = inDa[c + 2] & 0xff;

	                    // Red: same-channel neighbours are 3 bytes apart, so offsets -6..+6 cover
	                    // the pixels from two left to two right.
	                    int sum = (
	                          1 * ((int) inDa[ c2 -6] & 0xff) +
	                          1 * ((int) inDa[ c2 -3] & 0xff) +
	                          2 * ((int) inDa[ c2] & 0xff) +
	                          1 * ((int) inDa[ c2 + 3] & 0xff) +
	                          1 * ((int) inDa[ c2 + 6] & 0xff) +

	                          1 * ((int) inDa[ c1 -6] & 0xff) +
	                          2 * ((int) inDa[ c1 -3] & 0xff) +
	                          4 * ((int) inDa[ c1] & 0xff) +
	                          2 * ((int) inDa[ c1 + 3] & 0xff) +
	                          1 * ((int) inDa[ c1 + 6] & 0xff) +

	                          2 * ((int) inDa[ c -6] & 0xff) +
	                          4 * ((int) inDa[ c -3] & 0xff) +
	                          8 * sampleRed1 +
	                          4 * ((int) inDa[ c + 3] & 0xff) +
	                          2 * ((int) inDa[ c + 6] & 0xff) +

	                          1 * ((int) inDa[ c3 -6] & 0xff) +
	                          2 * ((int) inDa[ c3 -3] & 0xff) +
	                          4 * ((int) inDa[ c3] & 0xff) +
	                          2 * ((int) inDa[ c3 + 3] & 0xff) +
	                          1 * ((int) inDa[ c3 + 6] & 0xff) +

	                          1 * ((int) inDa[ c4 -6] & 0xff) +
	                          1 * ((int) inDa[ c4 -3] & 0xff) +
	                          2 * ((int) inDa[ c4] & 0xff) +
	                          1 * ((int) inDa[ c4 + 3] & 0xff) +
	                          1 * ((int) inDa[ c4 + 6] & 0xff)
	                      ) / 52;

	                      // Green: the same kernel shifted by one byte.
	                      int sum1 = (
                              1 * ((int) inDa[ c2 -5] & 0xff) +
                              1 * ((int) inDa[ c2 -2] & 0xff) +
                              2 * ((int) inDa[ c2 + 1] & 0xff) +
                              1 * ((int) inDa[ c2 + 4] & 0xff) +
                              1 * ((int) inDa[ c2 + 7] & 0xff) +

                              1 * ((int) inDa[ c1 -5] & 0xff) +
                              2 * ((int) inDa[ c1 -2] & 0xff) +
                              4 * ((int) inDa[ c1 + 1] & 0xff) +
                              2 * ((int) inDa[ c1 + 4] & 0xff) +
                              1 * ((int) inDa[ c1 + 7] & 0xff) +

                              2 * ((int) inDa[ c -5] & 0xff) +
                              4 * ((int) inDa[ c -2] & 0xff) +
                              8 * sampleGreen1 +
                              4 * ((int) inDa[ c + 4] & 0xff) +
                              2 * ((int) inDa[ c + 7] & 0xff) +

                              1 * ((int) inDa[ c3 -5] & 0xff) +
                              2 * ((int) inDa[ c3 -2] & 0xff) +
                              4 * ((int) inDa[ c3 + 1] & 0xff) +
                              2 * ((int) inDa[ c3 + 4] & 0xff) +
                              1 * ((int) inDa[ c3 + 7] & 0xff) +

                              1 * ((int) inDa[ c4 -5] & 0xff) +
                              1 * ((int) inDa[ c4 -2] & 0xff) +
                              2 * ((int) inDa[ c4 + 1] & 0xff) +
                              1 * ((int) inDa[ c4 + 4] & 0xff) +
                              1 * ((int) inDa[ c4 + 7] & 0xff)
                          ) / 52;

	                      // Blue: the same kernel shifted by two bytes.
	                      int sum2 = (
                              1 * ((int) inDa[ c2 -4] & 0xff) +
                              1 * ((int) inDa[ c2 -1] & 0xff) +
                              2 * ((int) inDa[ c2 + 2] & 0xff) +
                              1 * ((int) inDa[ c2 + 5] & 0xff) +
                              1 * ((int) inDa[ c2 + 8] & 0xff) +

                              1 * ((int) inDa[ c1 -4] & 0xff) +
                              2 * ((int) inDa[ c1 -1] & 0xff) +
                              4 * ((int) inDa[ c1 + 2] & 0xff) +
                              2 * ((int) inDa[ c1 + 5] & 0xff) +
                              1 * ((int) inDa[ c1 + 8] & 0xff) +

                              2 * ((int) inDa[ c -4] & 0xff) +
                              4 * ((int) inDa[ c -1] & 0xff) +
                              8 * sampleBlue1 +
                              4 * ((int) inDa[ c + 5] & 0xff) +
                              2 * ((int) inDa[ c + 8] & 0xff) +

                              1 * ((int) inDa[ c3 -4] & 0xff) +
                              2 * ((int) inDa[ c3 -1] & 0xff) +
                              4 * ((int) inDa[ c3 + 2] & 0xff) +
                              2 * ((int) inDa[ c3 + 5] & 0xff) +
                              1 * ((int) inDa[ c3 + 8] & 0xff) +

                              1 * ((int) inDa[ c4 -4] & 0xff) +
                              1 * ((int) inDa[ c4 -1] & 0xff) +
                              2 * ((int) inDa[ c4 + 2] & 0xff) +
                              1 * ((int) inDa[ c4 + 5] & 0xff) +
                              1 * ((int) inDa[ c4 + 8] & 0xff)
                          ) / 52;

	                      // apply amount of filter
		                     if (sum < 0) {
		                          outDa[p + x] = (byte) (int) (sampleRed1 * rest);
		                      } else if (sum > 255) {
		                          outDa[p + x] = (byte) (int) (255.0 * amt + sampleRed1 * rest);
		                      } else {
		                          // Example: amount 5, sum 140 and sample 100 give 0.5*140 +
		                          // 0.5*100 = 120.
		                          outDa[p + x] = (byte) (int) (sum * amt + sampleRed1 * rest);
		                      }
	
		                      if (sum1 < 0) {
		                          outDa[p + x + 1] = (byte) (int) (sampleGreen1 * rest);
		                      } else if (sum1 > 255) {
		                          outDa[p + x + 1] = (byte) (int) (255.0 * amt + sampleGreen1 * rest);
		                      } else {
		                          outDa[p + x + 1] = (byte) (int) (sum1 * amt + sampleGreen1 * rest);
		                      }
	
		                      if (sum2 < 0) {
		                          outDa[p + x + 2] = (byte) (int) (sampleBlue1 * rest);
		                      } else if (sum2 > 255) {
		                          outDa[p + x + 2] = (byte) (int) (255.0 * amt + sampleBlue1 * rest);
		                      } else {
		                          outDa[p + x + 2] = (byte) (int) (sum2 * amt + sampleBlue1 * rest);
		                      }
	                      
	                      // check for negatives and set to original pixel
	                      if (sum * amt + sampleRed1 * rest <0){
	                    	  // When amt exceeds 1, rest is negative and the mix can drop below
	                    	  // zero: amt 2, sum 10 and sample 100 give -80, so the original
	                    	  // sample is kept instead.
	                    	  outDa[p + x] = (byte) sampleRed1;
	                      }
	                      
	                      if (sum1 * amt + sampleGreen1 * rest <0){
	                    	  outDa[p + x + 1] = (byte) sampleGreen1;
	                      }

	                      if (sum2 * amt + sampleBlue1 * rest <0){
	                    	  outDa[p + x + 2] = (byte) sampleBlue1;
	                      }

	               }

	            }

	}
		

	/**
	 * Splits the rows into one band per available processor, runs noiseFilterInnerRGB for each
	 * band on its own thread and joins them all. Example: height 100 on 8 processors gives bands
	 * of 12 rows, with the last band covering rows 84..99. If height is below the processor count,
	 * every band but the last is empty. Each thread writes only its own rows of ddata. bits is
	 * passed on as bytes per pixel.
	 */
	public static void noiseFilterRGB(byte sdata[], byte ddata[], int width, int height, int threshold, int kernelsize, int iters, int bits) {

		int numProcs = Runtime.getRuntime().availableProcessors();
		int yIntBatchNumber = height/numProcs;
		Thread separableConvolveThreads[] = new Thread[numProcs];
		for(int i = 0; i<numProcs;i++){
			int starty = i*yIntBatchNumber;
			int stopy;
			if(i< numProcs-1){
				stopy = starty+yIntBatchNumber;
			}else{
				stopy = height;
			}
			final int threadNum = i+1;
			final int secstarty = starty;
			int secstopy = stopy;

			separableConvolveThreads[i]= new Thread(new Runnable(){
				@Override
				public void run(){
					noiseFilterInnerRGB(sdata, ddata, width, height, threshold, secstarty, secstopy, kernelsize, iters, bits);    
				}
			});

			separableConvolveThreads[i].start();
		}

		for(int i = 0; i<numProcs;i++){
			try {
				separableConvolveThreads[i].join();
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Runs the noise filter only on the image rows starty..stopy - used for multi threading.
	 */
	private static void noiseFilterInnerRGB(byte sdata[], byte ddata[], int width, int height, int Mthreshold, int starty, int stopy, int kernelsize, int iterations, int pixs){
		// Sized for the whole image, though only the band plus filterRadius halo rows is filled
		// and only the band is written back.
		int inImagetemp[] = new  int[width*height];  
		int filterRadius = kernelsize/2;
		// Half the full window, 24 for kernel 7: more similar neighbours than this selects the
		// similar-only average.
		int rectangleSize = kernelsize*kernelsize/2;   
		int intensCount = width*height;

		// Halo rows above and below the band, clamped to the image.
		int startPixel = (starty - filterRadius) * width; 
		if(startPixel<0){
			startPixel = 0;
		}
		int stopPixel = (stopy + filterRadius) * width;

		if(stopPixel>intensCount){
			stopPixel = intensCount;
		}

		int starti = width*starty;
		int stopi = width*stopy;

		int arbline[] = new int[width*height];
		int threshold = Mthreshold*Mthreshold;
		int a;

		// for 4 byte pixels the alpha byte is skipped
		int srcOff = 0;
		if (pixs == 4) {
			srcOff = 1;
		}
		// One pass per colour byte, skipping alpha at byte 0 of 4-byte pixels.
		for(int colour = srcOff; colour<pixs;colour++){

			// In every branch a ends up at startPixel*pixs + colour, the first byte of this
			// channel.
			a = startPixel*pixs;  
			if (pixs == 4) {
				a++;
				if (colour == 2) {
					a++;
				}
				else if (colour == 3) {
					a += 2;
				}
			}
			else {
				if (colour == 1) {
					a++;
				}
				else if(colour == 2) {
					a += 2;
				}
			}
			
			for(int e=startPixel;e<stopPixel;e++){
				inImagetemp[e] = sdata[a] & 255; 
				a+=pixs;
			}

			for(int passnum = 0; passnum<iterations;passnum++){
				for(int b=starty;b<stopy;b++){
					int c = b * width;
					int ymin = b-filterRadius;
					int ymax = b+filterRadius;
					for (int wi = 0; wi < width; wi++) // for each column
					{
						int sum = 0;                                
						int currentval = inImagetemp[wi+c];
						int count = 0; 
						int sumAll = 0;
						int countAll  = 0;
						int xmin = wi-filterRadius;
						int xmax = wi+filterRadius;
						for (int y=ymin; y<=ymax; y++) // for each row in convol rectangle
						{
							if( y<0 || y>=height ) continue;

							int yw = y*width;
							for (int x=xmin; x<=xmax; x++) // for each column in
							{
								if( x<0 || x>=width) continue;

								int value = inImagetemp[x+yw];
								int temprange = currentval - value;
								if (temprange<0){ 
									temprange= -temprange;
								}
								// Neighbours within 30 levels of the centre count as similar; this
								// fixed 30 is separate from threshold.
								if (temprange < 30){
									sum += value;
									count++;                                       
								}
								sumAll+=value;
								countAll++;
							}
						}
						int av; 
						// With kernel 7, 30 similar neighbours out of 49 exceed 24, so av is their
						// mean; otherwise it is the mean of the whole clipped window.
						if(count>rectangleSize){
							av = sum/count;
						}else{
							av = sumAll/countAll;
						}
						// Detail value, centre minus local average, stored only for the band's own
						// rows.
						arbline[wi+c] = currentval - av;
					}
				}
				for(int d=starty;d<stopy;d++){
					int arbline0 = d*width;
					for(int wi=0; wi<width; wi++){
						int arbline1=arbline[wi+arbline0];
						int pannt =  inImagetemp[wi+arbline0];                           
						// Equals av, the local average found above.
						int pann = -(arbline1-pannt);
						if(arbline1<0){
							arbline1 = -arbline1;
						}
						int tempVal = arbline1*arbline1;
						// The weight grows with the square of the deviation and is capped at
						// threshold squared. Example: threshold 14 gives 196, so a deviation of 7
						// keeps 49/196 of the original pixel. Deviations of 14 or more keep all of
						// it.
						if(tempVal>threshold){
							tempVal = threshold;
						}
						// Example: pixel 100, av 96, deviation 4 give tempVal 16, and (100*16 +
						// 96*180)/196 = 96.
						int temp = (pannt*tempVal+pann*(threshold-tempVal))/threshold;
						// Updated in place, so a further iteration starts from the smoothed band
						// while the halo rows keep their source values.
						inImagetemp[wi+arbline0] = temp;
					}
				}
			}
			// write this colour channel of the own rows to the destination
			a = starti;
			a*=pixs;
			a+=colour;
			int e=starti;
			while(e<stopi){
				ddata[a] = (byte) inImagetemp[e];
				e++;
				a+=pixs;
			}
		}
	}


	/**
	 * Same band splitting as noiseFilterRGB, for single-channel 16-bit data, with
	 * noiseFilterInnerShort run on each band.
	 */
	public static void noiseFilterShort(short sdata[], short ddata[], int width, int height, int threshold, int kernelsize, int iters) {

		int numProcs = Runtime.getRuntime().availableProcessors();
		int yIntBatchNumber = height/numProcs;
		Thread separableConvolveThreads[] = new Thread[numProcs];
		for(int i = 0; i<numProcs;i++){
			int starty = i*yIntBatchNumber;
			int stopy;
			if(i< numProcs-1){
				stopy = starty+yIntBatchNumber;
			}else{
				stopy = height;
			}
			final int threadNum = i+1;
			final int secstarty = starty;
			int secstopy = stopy;
			separableConvolveThreads[i]= new Thread(new Runnable(){
				@Override
				public void run(){
					noiseFilterInnerShort(sdata, ddata, width, height, threshold, secstarty, secstopy, kernelsize, iters);
				}
			});
			separableConvolveThreads[i].start();
		}

		for(int i = 0; i<numProcs;i++){
			try {
				separableConvolveThreads[i].join();
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Median filter on the image rows starty..stopy only - used for multi threading.
	 */
	private static void noiseFilterInnerShort(short sdata[], short ddata[], int width, int height, int Mthreshold, int starty, int stopy, int kernelsize, int iterations){

		int inImagetemp[] = new  int[width*height];  

		int hi = kernelsize/2;
		int rectangleSize = kernelsize*kernelsize/2;

		// Holds one pixel's window values; kernelsize squared is the largest window.
		final int[] minin = new int[kernelsize * kernelsize];

		int intensCount = width*height;

		int startPixel = (starty - hi) * width; 
		if(startPixel<0){
			startPixel = 0;
		}
		int stopPixel = (stopy + hi) * width;

		if(stopPixel>intensCount){
			stopPixel = intensCount;
		}

		int starti = width*starty;
		int stopi = width*stopy;

		int arbline[] = new int[width*height];
		int threshold = Mthreshold*Mthreshold;

		// convert short into int
		for(int e=startPixel;e<stopPixel;e++){
			// & 65535 reads each short as unsigned, 0..65535.
			inImagetemp[e] = sdata[e] & 65535;
		}

		for(int passnum = 0; passnum<iterations;passnum++){
			for(int b=starty;b<stopy;b++){
				int c = b * width;
				int ymin = b-hi;
				int ymax = b+hi;
				for (int wi = 0; wi < width; wi++) // for each column
				{
					int currentval = inImagetemp[wi+c];
					int xmin = wi-hi;
					int xmax = wi+hi;
					int winlenR = 0;
					for (int y=ymin; y<=ymax; y++) // for each row in convol rectangle
					{
						if( y<0 || y>=height ) continue;
						
						int yw = y*width;       
						
						for (int x=xmin; x<=xmax; x++) // for each column in
						{
							if( x<0 || x>=width) continue;

							// Windows clipped at the borders hold fewer values, and winlenR counts
							// them.
							minin[winlenR++]= inImagetemp[x+yw];
						}
					}
					Arrays.sort(minin, 0, winlenR-1);
					// Takes the entry at index winlenR/2 after the sort, index 24 of 49 values for
					// a full 7 by 7 window. Results go only to ddata and inImagetemp is unchanged,
					// so extra iterations repeat the same output.
					ddata[wi+c] = (short) minin[winlenR/2];
				}
			}
		}

	}
          
}
