/*
 * Collects static helpers for images held in BufferedImage rasters: getting and converting byte,
 * short and int sample arrays, decoding and encoding through ImageIO, scaling, cropping, box
 * blurring, colour space conversion and small Swing preview windows. Heavy per-pixel loops split
 * the work into contiguous bands, one per processor core. They run either on new threads that are
 * joined before returning or as tasks on the shared, lazily created m_ThreadPool, whose size is
 * set by whichever call creates it first. Many helpers read or write the caller's own backing
 * arrays, so those arrays must be sized as each method expects. A further group builds volume and
 * stack collections of CImage objects, settings-driven preprocessing lists and PNG thumbnails from
 * raw slices.
 */
package sellemex.tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ByteLookupTable;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.LookupOp;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;
import java.awt.image.Raster;
import java.awt.image.RasterFormatException;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.vecmath.Point3d;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

import sun.awt.image.ToolkitImage;

public class ImageTools 
	{
	/**
	 * Running sum of the nanoseconds spent in successful loadFromByteArr decodes; only the try
	 * path adds to it.
	 */
	static 	private long total = 0;
	/**
	 * Set once any decode has found a reader, which silences the per-reader log line in the
	 * fallback reader search of loadFromByteArr.
	 */
	static 	private boolean first = false;
	/**
	 * Created on first use by readJpegWithImageProJ and then reused for later calls; it stays null
	 * until that first call.
	 */
	public 	static ImageProJ m_DLLWrapper = null;
	int cacheFirst = 0;
	int cacheSecond = 0;
	/**
	 * Shared fixed-size pool used by the bilinear scalers and two blur variants. Whichever of them
	 * runs first creates it with its own thread count. Later calls reuse it whatever count they
	 * pass, so their extra tasks queue behind one another.
	 */
	public 	static ExecutorService m_ThreadPool;
	/**
	 * Row of zeros that drawSubImageOnImage copies over the written image to clear it. It is
	 * replaced by a longer array only when a wider image arrives, and its contents are never
	 * written.
	 */
	private static int m_BlankBuffer[];
	/**
	 * Blend weight that convertTemp gives to the colour with restored lightness over the plainly
	 * tinted one: 0.75 moves three quarters of the way back to the input's lightness.
	 */
	public	static double LUMINANCE_PRESERVATION 	= 0.75f;
	/**
	 * Added to denominators in RGBtoHCV and RGBtoHSL so that grey input, where chroma or the
	 * saturation divisor is zero, yields 0 instead of dividing by zero.
	 */
	public 	static double EPSILON 					= 1e-10;
    
	/**
	 * Private, so the class is used only through its static members.
	 */
	private ImageTools() 
		{
		}
	/**
	 * Adds up the bit size of every band, so an 8-bit RGB raster gives 24 and a 16-bit grey one
	 * gives 16. A null image gives 0 instead of failing.
	 */
	public static int getBitDepth(RenderedImage aImage) 
		{
		if(aImage == null)
			return 0;
	    SampleModel sampleModel = aImage.getSampleModel();
	    int[] sampleSize = sampleModel.getSampleSize();
	    int bits = 0; 
	    for(int i=0; i<sampleSize.length ; i++)
	    	bits += sampleSize[i];
	    return bits;
		}
   
	/**
	 * Unlike getBitDepth, this has no null check, so a null image throws NullPointerException.
	 */
	public static int getNumberOfBands(RenderedImage aImage) 
		{
	    SampleModel sampleModel = aImage.getSampleModel();
	    return sampleModel.getNumBands();
		}
   
	/**
	 * Returns the number of buffer elements between the starts of two rows. This is larger than
	 * the width when rows are padded or the raster is a view into a wider buffer; a 3-byte
	 * interleaved raster of width 100 reports 300. Sample models other than ComponentSampleModel
	 * are assumed to be packed at the image width.
	 */
	public static int getScanlineStride(BufferedImage aImage)
		{
		int stride = aImage.getWidth();
		SampleModel sample_model = aImage.getRaster().getSampleModel();
		if(sample_model instanceof ComponentSampleModel)
			{
			ComponentSampleModel component_model = (ComponentSampleModel) sample_model;
			stride = component_model.getScanlineStride();
			}
		return stride;
		}
   
	/**
	 * Images with a predefined type are recreated from that type code as a blank image of the same
	 * size.
	 */
	public static BufferedImage createCompatibleImage(BufferedImage aImage)
		{
		int w = aImage.getWidth();
		int h = aImage.getHeight();
		int type = aImage.getType();
		
		// TYPE_CUSTOM is 0, so custom layouts fall through to the colour-model route, which can
		// describe them where a type code cannot.
		if(type > 0)
			{
				BufferedImage newImage =  new BufferedImage(w, h, type);
				if(newImage == null)
					System.out.println("ImageTools:createCompatibleImage:couldn't get new BufferedImage:w:" + w + ":h:" + h);
				return newImage;
			}
		else
			return createCompatibleImage( aImage, w, h );
		}

	/**
	 * Builds a blank image of any size with the source's colour model and a raster layout from
	 * createCompatibleWritableRaster, so custom layouts such as 12-bit grey are kept.
	 * getProfileFromImage and scaleImage depend on this to get sizes that differ from the source.
	 */
	public static BufferedImage createCompatibleImage(BufferedImage aImage, int width, int height)
		{
		ColorModel cm = aImage.getColorModel();
		BufferedImage newImage = new BufferedImage(cm, aImage.getRaster().createCompatibleWritableRaster(width, height), cm.isAlphaPremultiplied(), null);
		if(newImage == null)
			System.out.println("ImageTools:createCompatibleImage:couldn't get new BufferedImage:w:" + width + ":h:" + height);
		return newImage;
		}

	/**
	 * Unwraps the icon's AWT image and converts it as the Image overload does.
	 */
	public static BufferedImage iconToBufferedImage(ImageIcon icon) 
		{
	    return iconToBufferedImage(icon.getImage());
		}

    /**
     * A BufferedImage is returned as it is, with no copy. Any other Image is painted onto a new
     * image that matches the default screen configuration, or onto a plain INT_RGB or INT_ARGB
     * image when there is no screen.
     */
    public static BufferedImage iconToBufferedImage(Image image)
		{
        if (image instanceof BufferedImage)
            return (BufferedImage) image;
        
        // The source's alpha decides the target transparency: BITMASK with alpha, OPAQUE without.
        boolean hasAlpha = hasAlpha(image);
        BufferedImage bimage = null;
    	GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    	try
	    	{
	    	int transparency = Transparency.OPAQUE;
	        if (hasAlpha)
	            transparency = Transparency.BITMASK;
	        GraphicsDevice gs = ge.getDefaultScreenDevice();
	        GraphicsConfiguration gc = gs.getDefaultConfiguration();
	        bimage = gc.createCompatibleImage(image.getWidth(null),image.getHeight(null), transparency);
	    	} 
    	catch(HeadlessException hex)
    		{
    		}
    	 // Reached with null when the environment is headless; a memory-only image is made
    	 // instead, and INT_ARGB is chosen for alpha sources so their transparency survives the
    	 // draw.
    	 if (bimage == null)
		   	 {
		     int type = BufferedImage.TYPE_INT_RGB;
		     if (hasAlpha) 
		    	 type = BufferedImage.TYPE_INT_ARGB;
		     bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
		   	 }
    	 // Painting performs the copy, and the Graphics is disposed at once to release its
    	 // resources.
    	 Graphics g = bimage.createGraphics();
    	 g.drawImage(image, 0, 0, null);
    	 g.dispose();
    	 return bimage;
		}

    /**
     * A BufferedImage answers straight from its colour model. For other images, grabbing a single
     * pixel makes the producer deliver its colour model, which is then asked about alpha. An
     * interrupt while waiting is ignored.
     */
    private static boolean hasAlpha(Image image) 
    	{
        if(image instanceof BufferedImage) 
        	{
            BufferedImage bimage = (BufferedImage)image;
            return bimage.getColorModel().hasAlpha();
        	}
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
        try 
        	{
            pg.grabPixels();
        	} 
        catch(InterruptedException e) 
        	{
        	}
        return pg.getColorModel().hasAlpha();
    	}
   
    /**
     * Byte buffers return their live backing array, so writing to it changes the image. Int
     * buffers are expanded into a new array of three bytes per pixel, R,G,B, which is detached
     * from the image. Any other type gives null.
     */
    public static byte[] getArray8(DataBuffer db)
    	{
    	byte[] out = null ;
    	if(db.getDataType() == DataBuffer.TYPE_BYTE)
    		out =  (((DataBufferByte)db).getData());
    	else if(db.getDataType() == DataBuffer.TYPE_INT)
    		out = (databufferIntToByte(db));
    	return out;	
    	}

    public static byte[] getArray8(BufferedImage bi)
    	{
    	return getArray8( bi.getRaster().getDataBuffer());
    	}

    /**
     * Returns the live backing array of an unsigned or signed 16-bit buffer, so callers edit the
     * image in place; any other buffer type gives null.
     */
    public static short[] getArray16(DataBuffer db)
    	{
    	short[] out = null;
    	if(db.getDataType() == DataBuffer.TYPE_USHORT)
    		out =  ((DataBufferUShort)db).getData();
    	else if(db.getDataType() == DataBuffer.TYPE_SHORT)
    		out =  ((DataBufferShort)db).getData();
    	return out;	
    	}
    
    public static short[] getArray16(BufferedImage bi)
    	{
    	return getArray16(bi.getRaster().getDataBuffer());
    	}
    
    /**
     * Returns the live packed-int array, one pixel per int, or null when the raster is not int
     * based.
     */
    public static int[] getArray24(BufferedImage bi)
    	{
    	int[] out = null ;
    	DataBuffer db = bi.getRaster().getDataBuffer();
    	if(db.getDataType() == DataBuffer.TYPE_INT)
    		out =  (((DataBufferInt)db).getData());
    	return out;	
    	}

    /**
     * Guarantees exactly width*height samples with no gaps.
     */
    public static short[] getContiguousArray16(BufferedImage i)
    	{
    	int stride = getScanlineStride(i);
    	int width = i.getWidth();
    	int height = i.getHeight();
    	
    	// Rows padded beyond the width, for example a subimage view, are copied row by row into a
    	// new packed TYPE_USHORT_GRAY image. Otherwise the returned array is the live buffer of
    	// the original.
    	if(stride > width)
    		{
    		BufferedImage bif = copyImageData16(i, new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY));
    		i = bif;
    		}
    	return getArray16(i.getRaster().getDataBuffer());
    	}

    /**
     * Byte counterpart of getContiguousArray16: padded rows are repacked into a new TYPE_BYTE_GRAY
     * image, and packed ones return the live buffer.
     */
    public static byte[] getContiguousArray8(BufferedImage i)
		{
		int stride = getScanlineStride(i);
		int width = i.getWidth();
		int height = i.getHeight();
		
		if(stride > width)
			{
			BufferedImage bif = copyImageData8(i, new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY));
			i = bif;
			}
		return getArray8(i.getRaster().getDataBuffer());
		}
		
	/**
	 * Unpacks each int pixel into three bytes, red first, and drops alpha, so a 10-pixel buffer
	 * yields 30 bytes. A buffer that is not int based gives null.
	 */
	public static byte[] databufferIntToByte(DataBuffer dataBuffer) 
		{
        if (dataBuffer.getDataType() != DataBuffer.TYPE_INT) 
            return null;
        int[] data = ((DataBufferInt) dataBuffer).getData();
        byte[] res = new byte[3 * data.length];
        ImageTools.convertRGBIntToBytes(data, res);
        return res;
		}
	
    /**
     * Splits the pixels into one band per processor, and the last band takes the remainder: 10
     * pixels on 4 cores give size 2 and bands 0-2, 2-4, 4-6 and 6-10. data8 must hold three bytes
     * per int. Bands never overlap, so threads never write the same bytes, and every thread is
     * joined before the method returns.
     */
    public static void convertRGBIntToBytes(  final int[] data32, final byte[] data8 )
	    {
    	final int count = data32.length;
		int cores = Runtime.getRuntime().availableProcessors();
		final int size = count / cores;
		final Thread threads[] = new Thread[cores];

		for(int t=0;t<cores;t++)
			{
			final int starti = ( t * size ); // inclusive
			final int stopi = ( ( t == cores -1 ) ? count : size * ( t + 1 ) ); // exclusive
			threads[t] = new Thread( new Runnable() 
				{
				@Override
				public void run()
					{
					for(int i=starti;i<stopi;i++)
						{
						int val = data32[i];
						// Bits 16 to 23 go first, so an INT_RGB pixel comes out as R,G,B; the top
						// alpha byte is dropped.
						data8[i*3+0] = (byte) (( val >> 16 ) & 0xff );
						data8[i*3+1] = (byte) (( val >> 8  ) & 0xff );
						data8[i*3+2] = (byte) (( val       ) & 0xff );
						}
					}
				}, ImageTools.class.getSimpleName()+".convertRGBIntToBytes" );
			threads[t].start();
			}
		for(int t=0;t<cores;t++)
			{
			try
				{
				threads[t].join();
				}
			catch(InterruptedException ex)
				{
				}
			}
		}

    /**
     * Expands each grey byte into a packed int: the same unsigned value fills red, green and blue,
     * and alpha fills the top byte. Grey 0x40 with alpha 255 gives 0xFF404040. Bands are split per
     * core as in convertRGBIntToBytes.
     */
    public static void convertBytesToInts(  final int[] data32, final byte[] data8, final int alpha )
		{
    	final int count = data32.length;
		int cores = Runtime.getRuntime().availableProcessors();
		final int size = count / cores;
		final Thread threads[] = new Thread[cores];
		
		for(int t=0;t<cores;t++)
			{
			final int starti = ( t * size ); // inclusive
			final int stopi = ( ( t == cores -1 ) ? count : size * ( t + 1 ) ); // exclusive
			threads[t] = new Thread( new Runnable() 
				{
				@Override
				public void run()
					{
					for(int i=starti;i<stopi;i++)
						{
						int c = data8[i] & 0xff;
						// Only the low 8 bits of alpha survive the shift by 24, so an alpha of 256
						// packs as 0.
						data32[i] = alpha << 24 | c << 16 | c << 8 | c;
						}
					}
				}, ImageTools.class.getSimpleName()+".convertBytesToInts" );
			threads[t].start();
			}
		for(int t=0;t<cores;t++)
			{
			try
				{
				threads[t].join();
				}
			catch(InterruptedException ex)
				{
				}
			}

		}
    
    public static void convertRGBBytesToInts(  final int[] data32, final byte[] data8, final int alpha )
	    {
	    convertRGBBytesToInts( data32, data8, alpha, false );
	    }
    
    /**
     * Packs three bytes per pixel into ints, reading them as R,G,B or, with switchrb, as B,G,R.
     * Bytes 10,20,30 with alpha 255 give 0xFF0A141E normally and 0xFF1E140A when swapped. data8
     * needs at least three bytes for every entry of data32.
     */
    public static void convertRGBBytesToInts(  final int[] data32, final byte[] data8, final int alpha, final boolean switchrb )
		{
    	final int count = data32.length;
    	// Arrays under 100000 pixels are converted on the calling thread; larger ones are split
    	// into per-core bands.
    	if(count < 100000)
    		{
    		if(switchrb)
    			{
			    for(int i=0;i<count;i++)
			    	data32[i] = alpha << 24 | ( data8[i*3+2] & 0xff ) << 16 | ( data8[i*3+1] & 0xff ) << 8 | ( data8[i*3+0] & 0xff );
    			}
    		else
    			{
			    for(int i=0;i<count;i++)
			    	data32[i] = alpha << 24 | ( data8[i*3+0] & 0xff ) << 16 | ( data8[i*3+1] & 0xff ) << 8 | ( data8[i*3+2] & 0xff );
    			}
    		return;
    		}
		int cores = Runtime.getRuntime().availableProcessors();
		final int size = count / cores;
		final Thread threads[] = new Thread[cores];
		
		for(int t=0;t<cores;t++)
			{
			final int starti = ( t * size ); // inclusive
			final int stopi = ( ( t == cores -1 ) ? count : size * ( t + 1 ) ); // exclusive
			threads[t] = new Thread( new Runnable() 
				{
				@Override
				public void run()
					{
					for(int i=starti;i<stopi;i++)
						{
						if(switchrb)
							data32[i] = alpha << 24 | ( data8[i*3+2] & 0xff ) << 16 | ( data8[i*3+1] & 0xff ) << 8 | ( data8[i*3+0] & 0xff );
						else
							data32[i] = alpha << 24 | ( data8[i*3+0] & 0xff ) << 16 | ( data8[i*3+1] & 0xff ) << 8 | ( data8[i*3+2] & 0xff );
						}
					}
				}, ImageTools.class.getSimpleName()+".convertRGBBytesToInts" );
			threads[t].start();
			}
		
		for(int t=0;t<cores;t++)
			{
			try
				{
				threads[t].join();
				}
			catch(InterruptedException ex)
				{
				}
			}
		}

    /**
     * Reads four bytes per pixel in the order alpha, blue, green, red, the byte order of
     * TYPE_4BYTE_ABGR rasters, and packs them into standard ARGB. Bytes 255,1,2,3 give 0xFF030201.
     * Small arrays run inline and large ones in per-core bands, as in convertRGBBytesToInts.
     */
    public static void convertARGBBytesToInts(  final int[] data32, final byte[] data8 )
		{
    	final int count = data32.length;
    	if(count < 100000)
    		{
		    for(int i=0;i<count;i++)
		    	data32[i] = (( data8[i*4+0] & 0xff ) << 24) | (( data8[i*4+3] & 0xff ) << 16) | (( data8[i*4+2] & 0xff ) << 8) | ( data8[i*4+1] & 0xff );
		    return;
    		}	
		int cores = Runtime.getRuntime().availableProcessors();
		final int size = count / cores;
		final Thread threads[] = new Thread[cores];
		
		for(int t=0;t<cores;t++)
			{
			final int starti = ( t * size ); // inclusive
			final int stopi = ( ( t == cores -1 ) ? count : size * ( t + 1 ) ); // exclusive
			threads[t] = new Thread( new Runnable() 
				{
				@Override
				public void run()
					{
					for(int i=starti;i<stopi;i++)
				    	data32[i] = (( data8[i*4+0] & 0xff ) << 24) | (( data8[i*4+3] & 0xff ) << 16) | (( data8[i*4+2] & 0xff ) << 8) | ( data8[i*4+1] & 0xff );
					}
				}, ImageTools.class.getSimpleName()+".convertARGBBytesToInts" );
			threads[t].start();
			}
		for(int t=0;t<cores;t++)
			{
			try
				{
				threads[t].join();
				}
			catch(InterruptedException ex)
				{
				}
			}
		}

    /**
     * Int rasters are unpacked to three bytes per pixel. Any other raster is treated as
     * interleaved 3-byte pixels and returned as its byte buffer.
     */
    public static byte[] getContiguousArray24(BufferedImage i)
    	{
       	if(i.getRaster().getDataBuffer() instanceof DataBufferInt)
			{
        	return databufferIntToByte(i.getRaster().getDataBuffer());
    		}
    	    
       	int stride = getScanlineStride(i);
       	int width = i.getWidth();
       	int height = i.getHeight();
		
       	// Stride is counted in bytes, so a packed 3-byte row has a stride of exactly width*3. Only
       	// wider rows take the repacking route through a grey image three times as wide, which
       	// serves purely as a byte container.
       	if(stride > width*3)
       		{
       		BufferedImage bif = copyImageData8(i, new BufferedImage(width*3, height, BufferedImage.TYPE_BYTE_GRAY));
       		i = bif;
       		}
       	return getArray8(i.getRaster().getDataBuffer());
    	}
    
    /**
     * Maps every byte through a 256-entry table. The & 0xff turns negative Java bytes into indexes
     * 128 to 255. Each index is read and written only by its own thread, so src and dst may be the
     * same array.
     */
    public static void byteLutThreaded(final byte[]src, final byte[]dst, final byte[]lut)
		{
		int cores = Runtime.getRuntime().availableProcessors();
		final int count = src.length;
		final int size = count / cores;
		Thread threads[] =  new Thread[cores];
		
		for(int t=0;t<cores;t++)
			{
			final int starti = ( t * size ); // inclusive
			final int stopi = ( ( t == cores -1 ) ? count : size * ( t + 1 ) ); // exclusive
			threads[t] = new Thread( new Runnable()
				{
				@Override
				public void run()
					{
						for(int i=starti;i<stopi;i++)
							dst[i] = lut[src[i] & 0xff];
					}
			
				}, ImageTools.class.getSimpleName()+".byteLutThreaded" );
			threads[t].start();
			}
		for(int t=0;t<cores;t++)
			{
			try
				{
				threads[t].join();
				}
			catch(InterruptedException ex)
				{
				}
			}
		
		}
	
    /**
     * The & 0xffff turns a negative short into 32768 to 65535, so lut needs 65536 entries whenever
     * any sample may have its top bit set.
     */
    public static void shortLutThreaded(final short[]src, final short[]dst, final short[]lut)
		{
		int cores = Runtime.getRuntime().availableProcessors();
		final int count = src.length;
		final int size = count / cores;
		Thread threads[] =  new Thread[cores];
		
		for(int t=0;t<cores;t++)
			{
			final int starti = ( t * size ); // inclusive
			final int stopi = ( ( t == cores -1 ) ? count : size * ( t + 1 ) ); // exclusive
			threads[t] = new Thread( new Runnable()
				{
				@Override
				public void run()
					{
					for(int i=starti;i<stopi;i++)
						dst[i] = lut[src[i] & 0xffff];
					}
				}, ImageTools.class.getSimpleName()+".shortLutThreaded" );
			threads[t].start();
			}
		for(int t=0;t<cores;t++)
			{
			try
				{
				threads[t].join();
				}
			catch(InterruptedException ex)
				{
				}
			}
		}

    /**
     * dst must be at least as long as src. Each thread copies its own slice with System.arraycopy,
     * and the slices do not overlap.
     */
    public static void arrayCopyThreaded(final int[]src, final int[]dst)
		{
		int cores = Runtime.getRuntime().availableProcessors();
		final int count = src.length;
		final int size = count / cores;
		Thread threads[] =  new Thread[cores];
		
		for(int t=0;t<cores;t++)
			{
			final int starti = ( t * size ); // inclusive
			final int stopi = ( ( t == cores -1 ) ? count : size * ( t + 1 ) ); // exclusive
			threads[t] = new Thread( new Runnable()
				{
				@Override
				public void run()
					{
					System.arraycopy( src, starti, dst, starti, stopi - starti );
					}
				}, ImageTools.class.getSimpleName()+".arrayCopyThreaded" );
			threads[t].start();
			}
		for(int t=0;t<cores;t++)
			{
			try
				{
				threads[t].join();
				}
			catch(InterruptedException ex)
				{
				}
			}
		}
	
	/**
	 * Fast path: when the source buffer is byte, short, ushort or int, the whole backing array is
	 * copied flat, with the length taken from the target. The target buffer is cast to the same
	 * class, so both images need the same layout, and a shorter source throws
	 * ArrayIndexOutOfBoundsException. bdepth is consulted only for other buffer types.
	 */
	public static BufferedImage copyImageData(BufferedImage img, BufferedImage target, int bdepth)
		{
		// A null target is replaced by a blank compatible image.
		if(target == null)
			{
			target = createCompatibleImage(img);
			if(target == null)
				{
	      System.out.println("ImageTools:copyImageData:createCompatibleImage failed");
				return null;
				}
			}
		 		
		if(img.getRaster().getDataBuffer() instanceof DataBufferByte)
			{
			byte[]dig1 = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();
			byte[]dig2 = ((DataBufferByte)target.getRaster().getDataBuffer()).getData();
			System.arraycopy( dig1, 0, dig2, 0, dig2.length);
			return target;
			}
		
		if(img.getRaster().getDataBuffer() instanceof DataBufferShort)
			{
			short[]dig1 = ((DataBufferShort)img.getRaster().getDataBuffer()).getData();
			short[]dig2 = ((DataBufferShort)target.getRaster().getDataBuffer()).getData();
			System.arraycopy( dig1, 0, dig2, 0, dig2.length);
			return target;
			}
		
		if(img.getRaster().getDataBuffer() instanceof DataBufferUShort)
			{
			short[]dig1 = ((DataBufferUShort)img.getRaster().getDataBuffer()).getData();
			short[]dig2 = ((DataBufferUShort)target.getRaster().getDataBuffer()).getData();
			System.arraycopy( dig1, 0, dig2, 0, dig2.length);
			return target;
			}
		
		if(img.getRaster().getDataBuffer() instanceof DataBufferInt)
			{
			int[]dig1 = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
			int[]dig2 = ((DataBufferInt)target.getRaster().getDataBuffer()).getData();
			arrayCopyThreaded(dig1, dig2);
			return target;
			}

		// Reached only for buffer types other than the four above; 8 or 16 picks a strided copy,
		// and any other depth falls back to raster-level setData.
		if(bdepth == 8)
			return copyImageData8(img, target);
		
		if(bdepth == 16)
			return copyImageData16(img, target);
		target.setData( img.getData() );
		return target;
		}
	
	/**
	 * Copies the visible width x height pixels of the source into a packed byte target. With width
	 * 4 and stride 6, source indexes 0-3 and 6-9 fill target indexes 0-7. The target must be byte
	 * backed.
	 */
	public static BufferedImage copyImageData8(BufferedImage img, BufferedImage target)
		{
		WritableRaster raster = img.getRaster();
		byte[]dig1 = getArray8(raster.getDataBuffer());
		int w = img.getWidth();
		int h = img.getHeight();
		int stride = w;
		SampleModel sample_model = raster.getSampleModel();
		if(sample_model instanceof ComponentSampleModel)
			{
			ComponentSampleModel component_model = (ComponentSampleModel)sample_model;
			stride = component_model.getScanlineStride();
			}
		byte[]dig2 = ((DataBufferByte)target.getRaster().getDataBuffer()).getData();

		// With packed rows a single bulk copy is enough, limited to the shorter of the two arrays.
		if(stride == w)
			{
			System.arraycopy(dig1, 0, dig2, 0, Math.min(dig2.length, dig1.length));
			return target;
			}		
		int bbase=0, base=0;
		byte vv;
		int j=0;
		int v=0;
		
		while(v<h)
			{
			j=base;
			int u=0;
			while(u<w)
				{
				vv = dig1[j++];
				dig2[bbase++] = vv;
				u++;
				}
			// Moving by stride rather than width skips padding and any columns outside a subimage
			// view.
			base += stride;
			v++;
			}
		return target;
		}
	
	/**
	 * Same row walk as copyImageData8, but for 16-bit buffers and always row by row. The target
	 * must be a short or ushort raster with at least width*height samples.
	 */
	public static BufferedImage copyImageData16(BufferedImage img, BufferedImage target)
		{
		WritableRaster		raster = img.getRaster();
		short[]dig1 = getArray16(raster.getDataBuffer());
		int w = img.getWidth();
		int h = img.getHeight();
		int stride = w;
		
		SampleModel sample_model = raster.getSampleModel();
		if(sample_model instanceof ComponentSampleModel)
			{
			ComponentSampleModel component_model = (ComponentSampleModel)sample_model;
			stride = component_model.getScanlineStride();
			}
		
		short[]dig2 = getArray16(target.getRaster().getDataBuffer());
		int bbase=0, base=0;
		short vv;

		for(int j=0, v=0;v<h;base += stride, v++)
			{
			j=base;
			for(int u=0;u<w; u++)
				{
				vv = dig1[j++];
				dig2[bbase++] = vv;
				}
			}
		return target;
		}
	
	/**
	 * Swaps the first and third byte of every 3-byte pixel, turning R,G,B into B,G,R and back.
	 * Only byte-backed images are changed in place. The stride defaults to width*3 when the sample
	 * model reports none.
	 */
	public static void swapRgb(BufferedImage image)
		{
		byte[] data = getArray8(image);
		if(data == null)
			return;
		int w = image.getWidth();
		int h = image.getHeight();
		int stride = w*3;
		SampleModel sample_model = image.getRaster().getSampleModel();
		if(sample_model instanceof ComponentSampleModel)
			{
			ComponentSampleModel component_model = (ComponentSampleModel)sample_model;
			stride = component_model.getScanlineStride();
			}
		swapRgb( data, w, h, stride );
		}
	
	/**
	 * stride is in bytes and must cover three bytes per pixel. Each row starts again at v*stride,
	 * so padding bytes between rows are not touched.
	 */
	public static void swapRgb( byte[] data, int w, int h, int stride )
		{
		int base=0;
		for(int v=0;v<h;v++,base=v*stride)
			{
			int index = base;
			for(int u=0;u<w;u++)
				{
				byte b = data[index];
				data[index] = data[index+2];
				data[index+2] = b;
				index = index+3;
				}
			}
		}
	
	/**
	 * Decodes encoded bytes with ImageIO and passes the result through changeIndexToComponentCM.
	 * With a suffix, readers registered for it are tried first; otherwise the content is sniffed.
	 * Any throwable leads to a second attempt through the AWT toolkit from a temporary file, and
	 * that route always returns 8-bit grey.
	 */
	public static BufferedImage loadFromByteArr(byte[] bytes, String extension) throws Exception 	
		{
		if (bytes == null) 
			return null;
		ImageReader reader = null;
		long start_time=0L,end_time=0L;
		try 
			{
			start_time = System.nanoTime();
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ImageInputStream iis = new MemoryCacheImageInputStream(bais);
			Iterator readers;
			if(extension != null)
				readers = ImageIO.getImageReadersBySuffix( extension );
			else
				readers=ImageIO.getImageReaders(iis);
			// The loop keeps the last reader the iterator offers, not the first.
			while (readers.hasNext())
				reader = (ImageReader) readers.next();
			// No reader matched the suffix, so the stream content itself is sniffed as a fallback.
			if (reader == null) 
				{
				System.out.println("ImageTools: loadFromByteArray: ImageIO.getImageReaders:" + (extension != null?"BySuffix":" ") + " failed:" + extension);  
				readers=ImageIO.getImageReaders(iis);
				while (readers.hasNext())
					{
					reader = (ImageReader) readers.next();
					if (!first)
						System.out.println("ImageTools:loadFromByteArray:reader :" + reader.getClass().getName());
					}	
				if (reader == null) 
					{
					System.out.println("ImageTools:loadFromByteArray:ImageIO.getImageReaders:failed2");
					return null;
					}
				}
			ImageTools.first = true;
			reader.setInput(iis);
			BufferedImage bi = reader.read(0);
			// Palette images become RGB or grey. A colour model that is neither indexed nor
			// component makes this return null, and the null is passed on.
			bi = changeIndexToComponentCM(bi);
			reader.dispose();
			iis.close();
			bais.close();
			end_time = System.nanoTime();
			long time_nanos = end_time-start_time;
			total += time_nanos;	      
			return bi;
			} 
		catch (Throwable source) 
			{
			// Logged to both the console and RxLogWriter before the toolkit fallback is tried.
			source.printStackTrace(System.out);
			RxLogWriter.writeStackTrace(source);
			try
				{
				// fall back to decoding through the AWT toolkit from a temporary file
				File f = new File(FileTools.getTempDir()+"RX_T");
				// The same fixed file name is used every time, so any leftover from an earlier
				// fallback is deleted first.
				f.delete();
				FileOutputStream fo = new FileOutputStream(f);
				fo.write(bytes);
				fo.close();
				// ImageIcon waits until loading finishes, so the pixels are already in memory
				// before the file is deleted below.
				Image image = new ImageIcon(f.getAbsolutePath()).getImage();
				BufferedImage bImage = null;
				// Only toolkit images expose a BufferedImage; any other kind ends in null.
				if (image instanceof ToolkitImage)
					bImage = ((ToolkitImage) image).getBufferedImage();
				f.delete();
				if(bImage == null)
					return null;
				// Drawing into TYPE_BYTE_GRAY converts colour to grey on the way.
				BufferedImage bi2 = new BufferedImage(bImage.getWidth(),bImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
				Graphics2D g = bi2.createGraphics();
				g.drawImage(bImage, 0, 0, null );
				g.dispose();
				return bi2;
				}
			catch(Throwable ex)
				{
				ex.printStackTrace(System.out);
				return null;
				}
			}
		}	

	/**
	 * Decodes a file through m_DLLWrapper and normalises palette images as loadFromByteArr does. A
	 * failure is logged together with all thread stack traces and gives null.
	 */
	public static BufferedImage readJpegWithImageProJ (String filename)
		{
		BufferedImage bi = null;
		RxLogWriter.writeLogMsg ("trying to decode image with ImageProJ library.. filename : "+ filename);
		try
			{
			if (m_DLLWrapper ==null)
				{
				m_DLLWrapper = new ImageProJ();
				RxLogWriter.writeLogMsg ("Library load succesful..");
				}
			bi = m_DLLWrapper.readJpegBuffImage(filename);
			bi = changeIndexToComponentCM(bi);
			RxLogWriter.writeLogMsg ("Decode succesful..");
			} 
		catch (Exception e)
			{
			RxLogWriter.writeLogMsg  ("readWithImageProJ: imageProJ.dll- readJpegImage FAILED.", e);
			RxLogWriter.writeAllStackTraces();
			}
		return bi;
		}
   
	/**
	 * Expands an IndexColorModel image into direct pixels: 8-bit grey if every palette entry has
	 * equal red, green and blue, INT_RGB otherwise. Component images are returned unchanged; any
	 * other colour model gives null.
	 */
	public static BufferedImage changeIndexToComponentCM(BufferedImage bImage) 
		{
		if( bImage.getColorModel() instanceof IndexColorModel)
			{
			IndexColorModel indexed = (IndexColorModel)bImage.getColorModel();
			byte[][] result = new byte[3][indexed.getMapSize()];
			indexed.getReds(result[0]);
			indexed.getGreens(result[1]);
			indexed.getBlues(result[2]);
			boolean isColor = false;
			// A single entry with differing channels marks the whole palette as colour.
			for(int i=0; i<indexed.getMapSize();i++)
				{
				if(result[0][i] != result[1][i] || result[0][i] != result[2][i])
					isColor = true;
				}
			BufferedImage out;
			if(isColor)
				out = new BufferedImage(bImage.getWidth(), bImage.getHeight(), BufferedImage.TYPE_INT_RGB);
			else
				out =new BufferedImage(bImage.getWidth(), bImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			
			// Indexes are read as one unsigned byte per pixel in row order, so ptr just counts
			// pixels across both loops.
			byte[]idata =getContiguousArray8(bImage);
			int val;
			int ptr=0;
			if(isColor)
				{
				for (int i=0;i<bImage.getHeight();i++)
					{
					for(int j=0;j<bImage.getWidth();j++)
						{
						val = idata[ptr++] & 0xff;
						// The colour is packed with palette red in bits 16 to 23 and blue in the
						// low byte.
						out.setRGB(j,i, ((result[0][val] << 16) & 0xff0000) |((result[1][val] << 8) & 0xff00)| (result[2][val] & 0xff));
						}				
					}
				}
			else
				{
				WritableRaster wx = out.getRaster();
				for (int i=0;i<bImage.getHeight();i++)
					{
					for(int j=0;j<bImage.getWidth();j++)
						{
						val = idata[ptr++] & 0xff;
						// In a grey palette all three channels are equal, so the red value alone
						// is written.
						wx.setSample(j, i, 0, (result[0][val] & 0xff));			
						}				
					}
				}
			return out;
			} 
		else if(bImage.getColorModel() instanceof ComponentColorModel) 
			{
			return bImage;
			} 
		else 
			{
			return null;
			}
		}

	public static void writeImage( BufferedImage img, String destination, String format ) throws Exception
		{
		ImageIO.write( img, format, new File( destination ) );
		}
	
	/**
	 * Encodes with the default settings of the ImageIO writer for format. ImageIO.write returns
	 * false without throwing when no writer exists, so the array is then empty.
	 */
	public static byte[] getImageAsByteArr( BufferedImage img, String format ) throws Exception 
		{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write( img, format, baos);
		return baos.toByteArray();		
		}

	/**
	 * Encodes with an explicit compression quality from 0 to 1, and gives null when no writer
	 * exists for format. Stream and writer are released only after a successful write.
	 */
	public static byte[] getImageAsByteArr( BufferedImage img, String format, float quality) throws Exception
		{
		ImageOutputStream ios=null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageWriter wt = null;
		Iterator iter = ImageIO.getImageWritersByFormatName(format);
		if(iter.hasNext())
			wt = (ImageWriter)iter.next();
		else
			{
			System.out.println("ImageTools:getImageAsByteArr:Unable to save image to " + format + " file type.");
			return null;
			}
		// Only the lowercase-equal name jpg triggers this. A TYPE_USHORT_GRAY image is rewrapped
		// in a 12-bit grey colour model over a copied buffer, so the writer receives 12-bit
		// samples.
		if(format.toLowerCase().equals("jpg") && img.getType()==BufferedImage.TYPE_USHORT_GRAY)
			{
			ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[]{ 12 },false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
			WritableRaster ras = cm.createCompatibleWritableRaster(img.getWidth(), img.getHeight());
			short[]idata = getArray16(ras.getDataBuffer());
			short[] idata2 = getArray16(img.getRaster().getDataBuffer());
			// Copies width*height samples, which assumes the source buffer is packed.
			System.arraycopy( idata2, 0, idata, 0, idata.length );
			img = new BufferedImage(cm, ras, false, null);
			}
		ios = ImageIO.createImageOutputStream(baos);
		wt.setOutput(ios);
		ImageWriteParam writeParam = wt.getDefaultWriteParam();
		// MODE_EXPLICIT must be set before setCompressionQuality; writers without compression
		// support throw UnsupportedOperationException here.
		writeParam.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
		writeParam.setCompressionQuality( quality );
		wt.write( null, new IIOImage( img, null, null ), writeParam );
		if ( ios != null )
			{
			ios.flush();
			ios.close();
			}
		if ( wt != null )
			wt.dispose();
		return baos.toByteArray();		
		}

	/**
	 * Maps a 16-bit grey image to 8 bits through a lookup table. The default factor equals
	 * 255/4095, so 4095 maps to 255 and 2048 to 127. Rows are walked by stride, so padded or
	 * subimage rasters are read correctly. The result is a new packed TYPE_BYTE_GRAY image.
	 */
	public static BufferedImage scale16to8( BufferedImage src )
		{
		WritableRaster raster = src.getRaster();
		DataBuffer db = raster.getDataBuffer();
		short[] data = null;
		if(db.getDataType() == DataBuffer.TYPE_USHORT)
			data =  ((DataBufferUShort)db).getData();
		else if(db.getDataType() == DataBuffer.TYPE_SHORT)
			data = ((DataBufferShort)db).getData();	
		int[] minmax = ImageStatistics.getMinMax16( data );
		double factor = 0.06227106227106227;
		int lim = 4096;
		// When the second entry of the min-max result exceeds 4095, the 65536-entry table with
		// factor 255/65535 is built instead; 65535 then maps to 255.
		if( minmax[1] > 4095 )
			{
			factor = 0.0038910505836575876;
			lim = 65536;
			}
		int[]map = new int[lim];
		for(int i=0;i<lim;i++)
			map[i] = (int)(i * factor);
		
		int w = src.getWidth();
		int h = src.getHeight();
		
		int stride = w;
		SampleModel sample_model = raster.getSampleModel();
		if(sample_model instanceof ComponentSampleModel)
			{
			ComponentSampleModel component_model = (ComponentSampleModel)sample_model;
			stride = component_model.getScanlineStride();
			}
		
		int val,bdata=0, idata=0,v,vv,pxls = w*h;
		BufferedImage scaled =  new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		byte[] sdata = ((DataBufferByte)scaled.getRaster().getDataBuffer()).getData();
		// bdata counts output pixels, so the loop ends after exactly height rows.
		while (bdata<pxls)
			{
			v=idata;
			for(int u=0;u<w;u++)
				{
				// & 0xffff reads signed short buffers as unsigned 0 to 65535 so they index the
				// table.
				vv = data[v++] & 0xffff;
				val = map[vv];
				sdata[bdata++] =(byte)val;
				}
			idata += stride; // next line
			}
		return scaled;
		}

	/**
	 * Same table and row walk as scale16to8, but writes opaque grey ARGB ints: a mapped 127
	 * becomes 0xFF7F7F7F.
	 */
	public static BufferedImage scale16to8Int( BufferedImage src )
		{
		WritableRaster raster = src.getRaster();
		DataBuffer db = raster.getDataBuffer();
		short[] data = null;
		if(db.getDataType() == DataBuffer.TYPE_USHORT)
			data =  ((DataBufferUShort)db).getData();
		else if(db.getDataType() == DataBuffer.TYPE_SHORT)
			data = ((DataBufferShort)db).getData();	
		int[] minmax = ImageStatistics.getMinMax16( data );
		double factor = 0.06227106227106227;
		int lim = 4096;
		if( minmax[1] > 4095 )
			{
			factor = 0.0038910505836575876;
			lim = 65536;
			}
		int[]map = new int[lim];
		for(int i=0;i<lim;i++)
			map[i] = (int)(i * factor);
		
		int w = src.getWidth();
		int h = src.getHeight();
		
		int stride = w;
		SampleModel sample_model = raster.getSampleModel();
		if(sample_model instanceof ComponentSampleModel)
			{
			ComponentSampleModel component_model = (ComponentSampleModel)sample_model;
			stride = component_model.getScanlineStride();
			}
		
		int val,bdata=0, idata=0,v,vv,pxls = w*h;
		BufferedImage scaled =  new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] sdata = ((DataBufferInt)scaled.getRaster().getDataBuffer()).getData();
		while (bdata<pxls)
			{
			v=idata;
			for(int u=0;u<w;u++)
				{
				vv = data[v++] & 0xffff;
				val = map[vv];
				// Alpha is forced to 0xff and the mapped value fills all three colour bytes.
				sdata[bdata++] = 0xff << 24 | (val << 16) | (val << 8) | val;
				}
			idata += stride; // next line
			}
		return scaled;
		}

	
    /**
     * Maps raw 16-bit samples to bytes through a table sized from max and returns a new array of
     * the same length.
     */
    public static byte[] scale16to8( short[]src, int max ,  boolean shouldStretch )
		{
    	double factor = 0.06227106227106227;
		int lim = 4096;
		if( max > 4095 )
			{
			factor = 0.0038910505836575876;
			lim = 65536;
			}
		// Stretching scales by 255/max, so max itself reaches 255: with max 1000 a sample of 500
		// gives 127. The table then has only max+1 entries, so every sample must be at most max.
		if(shouldStretch)
			{
			factor = 255d/(double)max;
			lim = max + 1;
			}
		int[]map = new int[lim];
		for(int i=0;i<lim;i++)
			map[i] = (int)(i * factor);

		byte[] sdata = new byte[src.length];
		for(int i=0;i<src.length;i++)
			{
			int vv = src[i] & 0xffff;
			// The byte cast keeps the low 8 bits, so 128 to 255 are stored as negative bytes;
			// readers mask them back with & 0xff.
			sdata[i] =(byte)map[vv];
			}
		return sdata;
		}

	/**
	 * HOUR is the 12-hour field and nothing is zero padded, so nine seconds prints as 9 rather
	 * than 09.
	 */
	private static String getTimeString()
		{
		Calendar cal = Calendar.getInstance();
		String hour = Integer.toString(cal.get(Calendar.HOUR));
		String min = Integer.toString(cal.get(Calendar.MINUTE));
		String sec = Integer.toString(cal.get(Calendar.SECOND));
		String msec = Integer.toString(cal.get(Calendar.MILLISECOND));
		return new String(hour+":"+min+":"+sec+":"+msec);
		}
	
	/**
	 * The byte array is wrapped, not copied, so later writes to pixelData show up in the image. It
	 * must hold at least width*height entries.
	 */
	public static  BufferedImage createGrayscaleImage(int width, int height, byte[] pixelData) 
		{
		return createGrayscaleImage( width, height, 8, new DataBufferByte( pixelData, width*height ) );
		}

	public static  BufferedImage createGrayscaleImage16( int width, int height, short[] pixelData ) 
		{
		return createGrayscaleImage( width, height, 16, new DataBufferUShort( pixelData, width*height ) );
		}
	
	/**
	 * Keeps the low 16 bits of each int in a new short array. Entries beyond width*height are
	 * ignored, and a shorter input leaves the rest black.
	 */
	public static BufferedImage createGrayscaleImage( int width, int height, int[] pixelData )
		{
		short[] sdata = new short[ width * height ];
		for(int i=0;i<Math.min(sdata.length, pixelData.length);i++)
			sdata[i] = (short)( pixelData[i] & 0xffff );
		return createGrayscaleImage16( width, height, sdata );
		}
	
	/**
	 * Like the int overload, but the 16-bit image is then reduced to 8 bits by scale16to8. data
	 * may hold at most w*h entries.
	 */
	public static BufferedImage createGrayscaleImage2( int w, int h, int[] data )
		{
		short[] sdata = new short[ w * h ];
		for(int i=0;i<data.length;i++)
			sdata[i] = (short)( data[i] & 0xffff );
		BufferedImage img2 = createGrayscaleImage16( w, h, sdata );
		if(img2 != null)
        	img2 = scale16to8( img2 );
		return img2;
		}

	/**
	 * data is wrapped without copying, but scale16to8 returns a new byte image, so the result no
	 * longer shares data.
	 */
	public static BufferedImage createGrayscaleImage3( int w, int h, short[] data )
		{
		BufferedImage img2=createGrayscaleImage16( w, h, data );
		if(img2 != null)
        	img2 = scale16to8( img2 );
		return img2;
		}

	
	/**
	 * Builds a blank single-band grey image: byte storage when nbit is 8 and unsigned shorts
	 * otherwise, with rows packed at the image width.
	 */
	public static BufferedImage createGrayscaleImage( int width, int height, int nbit ) 
		{
		int data_type      = DataBuffer.TYPE_BYTE;
		DataBuffer dbuf    = null;
		WritableRaster raster = null;
		Hashtable properties = null;
		ColorModel color_model = null;
		if( nbit == 8 )
			data_type = DataBuffer.TYPE_BYTE;
		else
			data_type = DataBuffer.TYPE_USHORT;
		dbuf = (data_type == DataBuffer.TYPE_BYTE)? new DataBufferByte( width * height ) : new DataBufferUShort( width * height );

		// nbit becomes the colour model's significant-bit count, so 12 gives a 12-bit grey model
		// over 16-bit storage.
		raster = Raster.createInterleavedRaster(dbuf, width, height, width, 1, new int[] {0}, new Point(0, 0) );
		properties   = null;
		color_model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),new int[] {nbit},false,false,Transparency.OPAQUE,(data_type == DataBuffer.TYPE_BYTE)?DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT);
		return new BufferedImage( color_model, raster, true, properties );
		}
	
	
	/**
	 * Wraps a caller buffer as a grey image with the same layout rules as the blank overload.
	 */
	public static BufferedImage createGrayscaleImage( int width, int height, int nbit, DataBuffer dbuf ) 
		{
		int data_type      = DataBuffer.TYPE_BYTE;
		WritableRaster raster = null;
		Hashtable properties = null;
		ColorModel color_model = null;
		if( nbit == 8 )
			data_type = DataBuffer.TYPE_BYTE;
		else
			data_type = DataBuffer.TYPE_USHORT;
		
		try
			{
			raster = Raster.createInterleavedRaster(dbuf, width, height, width, 1, new int[] {0}, new Point(0, 0) );
			}
		catch(RasterFormatException rfx)
			{
			// createInterleavedRaster rejected the buffer as not fitting the layout. Byte buffers
			// are copied into a new array; any other buffer type gives null.
			if(dbuf instanceof DataBufferByte)
				{
				// the buffer does not fit the raster layout, copy it into a buffer that does
				int extra = 0;
				int[] offsets = dbuf.getOffsets();
				for(int i=0;i<offsets.length;i++)
					{
					// Last pixel index plus the buffer offset: for a 4x3 image with offset 0 that
					// is 2*4 + 3 = 11.
					int o = (height-1)*width + (width-1) * 1 + offsets[i];
					if(o > extra )
						extra = o;
					}
				byte[] workdata = new byte[extra];
				byte[]dig1 = ((DataBufferByte)dbuf).getData();
				System.arraycopy( dig1, 0, workdata, 0, extra > dig1.length ? dig1.length : extra );
				raster = Raster.createInterleavedRaster( new DataBufferByte( workdata, width*height ), width, height, width, 1, new int[] {0}, new Point(0, 0) );
				}
			else
				return null;
			}
		properties   = null;
		color_model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),new int[] {nbit},false,false,Transparency.OPAQUE,(data_type == DataBuffer.TYPE_BYTE)?DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT);
		return new BufferedImage( color_model, raster, true, properties );
		}

  /**
   * Cuts the centred square out of the source image, scales it to the given
   * size using bilinear interpolation (halving large sources first) and
   * rounds the corners of the result.
   *
   * @param srcImg Source image
   * @param width Target width
   * @param height Target height
   * @return A scaled image
   */
	public static BufferedImage getRoundedScaledImage( BufferedImage srcImg, int width, int height )
		{
		// Halving until the source is at most twice the target width keeps each bilinear pass to a
		// factor of two, so neighbouring pixels are averaged rather than skipped. A 1000-pixel
		// source for a 100 target halves to 500, 250 and then 125.
		while( srcImg.getWidth() > 2*width )
			{
			BufferedImage tempImage = new BufferedImage( srcImg.getWidth()/2, srcImg.getHeight()/2, BufferedImage.TYPE_4BYTE_ABGR );
			Graphics2D g1 = tempImage.createGraphics();
			g1.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
			g1.drawImage( srcImg, 0, 0, tempImage.getWidth(), tempImage.getHeight(), null );
			g1.dispose();
			srcImg = tempImage;
			}

		BufferedImage result = new BufferedImage( width, height, BufferedImage.TYPE_4BYTE_ABGR );
		Graphics2D g2 = result.createGraphics();
		g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		
		//draw squared image
		int width1 = srcImg.getWidth();
		int height1 = srcImg.getHeight();

		int srcSize1 = 0;
		int srcSize2 = 0;
		int srcX = width1;
		int srcY = height1;
		// Takes the largest centred square: for 300x200, srcX is 50 and columns 50 to 250 are
		// drawn.
		if( width1 <= height1 )
			{
			srcX = 0;
			srcSize1 = width1;
			srcY = ( height1 - width1 ) / 2;
			srcSize2 = width1;
			}
		else
			{
			srcY= 0;
			srcSize2 = height1;
			srcX = ( width1 - height1 ) / 2;
			srcSize1 = height1;
			}
		g2.drawImage( srcImg, 0, 0, width, height, srcX, srcY, srcX+srcSize1, srcY + srcSize2, null );
		
		//now draw rounded border
		g2.setColor( new Color( 255, 255, 255, 0 ) );
		g2.setStroke(new BasicStroke( 6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// With DST_IN only the stroke's alpha counts. The transparent colour clears every
		// destination pixel under the 6-pixel stroke, carving a transparent rounded border.
		g2.setComposite( AlphaComposite.getInstance (AlphaComposite.DST_IN));
		g2.drawRoundRect( -1, -1, width+1, height+1, 16, 16 );

		g2.dispose();
		return result;
		}

  /**
   * Cuts the centred square out of the source image, scales it to the given
   * size using bilinear interpolation (halving large sources first) and
   * clips the result to a circle.
   *
   * @param srcImg Source image
   * @param width Target width
   * @param height Target height
   * @return A scaled image
   */
	public static BufferedImage getCircularScaledImage( Image srcImg, int width, int height)
		{
		BufferedImage tempImage;
		// Halving works as in getRoundedScaledImage. getWidth(null) is -1 for an image whose size
		// is not yet known, and then the loop does not run.
		while( srcImg.getWidth( null ) > 2*width )
			{
			tempImage = new BufferedImage( srcImg.getWidth( null )/2, srcImg.getHeight( null )/2, BufferedImage.TYPE_4BYTE_ABGR );
			Graphics2D g1 = tempImage.createGraphics();
			g1.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
			g1.drawImage( srcImg, 0, 0, tempImage.getWidth(), tempImage.getHeight(), null );
			g1.dispose();
			srcImg = tempImage;
			}

		BufferedImage result = new BufferedImage( width, height, BufferedImage.TYPE_4BYTE_ABGR );
		Graphics2D g2 = result.createGraphics();
		g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		
		//draw squared image
		int width1 = srcImg.getWidth( null );
		int height1 = srcImg.getHeight( null );

		int srcSize1 = 0;
		int srcSize2 = 0;
		int srcX = width1;
		int srcY = height1;
		if( width1 <= height1 )
			{
			srcX = 0;
			srcSize1 = width1;
			srcY = ( height1 - width1 ) / 2;
			srcSize2 = width1;
			}
		else
			{
			srcY= 0;
			srcSize2 = height1;
			srcX = ( width1 - height1 ) / 2;
			srcSize1 = height1;
			}
		//draw image with circular clip
		Shape oldClip = g2.getClip();
		// The ellipse reaches two pixels past every edge so the drawn disc touches the canvas
		// border.
		Ellipse2D circle = new Ellipse2D.Double( -2,-2,width+4,height+4);
		g2.setClip(circle);
		g2.drawImage( srcImg, 0, 0, width, height, srcX, srcY, srcX+srcSize1, srcY + srcSize2, null ); 
		// The clip is restored so the border stroke below can reach outside the circle.
		g2.setClip(oldClip);

		//now draw border
		Color customColor = new Color( 255, 255, 255, 0 );
		g2.setColor( customColor );
		g2.setStroke(new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// DST_IN with a transparent colour erases the pixels along the oval, softening the clipped
		// rim.
		g2.setComposite(AlphaComposite.getInstance (AlphaComposite.DST_IN));
		g2.drawOval(-3,-2,width+5,height+4);

		g2.dispose();
		return result;
		}

	public static BufferedImage scaleImage( BufferedImage source, double d, int mode )
		{
		// Scales both axes by d into a compatible image whose size is rounded: d 0.5 on 101 pixels
		// gives (int)(50.5 + 0.5) = 51. mode must be an AffineTransformOp interpolation type.
		AffineTransform at = new AffineTransform();
		if( d == 1 )
			{
			// At d 1 the transform is the identity and nearest neighbour is forced, so the pixels
			// are copied without resampling.
			at.setToIdentity();
			mode = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
			}
		else
			at.setToScale( d, d );
		return new AffineTransformOp( at, mode ).filter( source, ImageTools.createCompatibleImage( source, (int)( d * (double)source.getWidth() + 0.5 ), (int)( d * (double)source.getHeight() + 0.5 ) ) );
		}
	
	public static Image getScaledImage( Image srcImg, int width, int height )
		{
		// Stretches to exactly width x height with no aspect correction; the result is always
		// INT_ARGB.
		BufferedImage resizedImg = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g2 = resizedImg.createGraphics();

		g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage( srcImg, 0, 0, width, height, null );
		g2.dispose();

		return resizedImg;
		}
	
  /**
   * Resizes the source image to fit into the given size while keeping its aspect ratio.
   *
   * @param srcImg Source image
   * @return A scaled image
   */
	public static Image resizeImageWithAspectRatePreserved( Image srcImg, int dstImgW, int dstImgH)
		{
		// Non-buffered images are first painted into a BufferedImage so their size is known.
		BufferedImage tempImg = iconToBufferedImage(srcImg);
		return resizeImageWithAspectRatePreserved( tempImg, dstImgW, dstImgH);
		}

	public static BufferedImage resizeImageWithAspectRatePreserved( BufferedImage srcImg, int dstImgW, int dstImgH)
		{
		BufferedImage resizedImg = null;
		int imgWidth = srcImg.getWidth();
		int imgHeight = srcImg.getHeight();

		// The smaller ratio is used so both sides fit: 400x200 into 100x100 gives s 0.25 and
		// 100x50. Sizes are truncated, so a side can come out one pixel short.
		double sw = (double)dstImgW/imgWidth;
		double sh = (double)dstImgH/imgHeight;
				
		double s = Math.min( sw, sh );
	
		int newW = (int) (imgWidth*s);
		int newH = (int) (imgHeight*s);
		System.out.println( "resizeImageWithAspectRatePreserved imgSize: " + imgWidth +","+ imgHeight  + " to " + 
				dstImgW +","+ dstImgH + " sw: " +sw + " sh: " +sh + " s: " +s + " new size: " + newW +","+ newH );
		resizedImg = resizeImage( srcImg, newW, newH);
		return resizedImg;
		}

	public static BufferedImage resizeImage( BufferedImage srcImg, int width, int height )
		{
		// Always returns premultiplied INT_ARGB, whatever the source layout. Only the quality
		// rendering hint is set, not an interpolation hint.
		BufferedImage resizedImg = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB_PRE );
		Graphics2D g2 = resizedImg.createGraphics();

		g2.addRenderingHints( new RenderingHints(	RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY ) );
		g2.drawImage( srcImg, 0, 0, width, height, null );
		g2.dispose();
		return resizedImg;
		}

	/**
	 * Same resize for any AWT Image.
	 */
	public static BufferedImage resizeImage( Image srcImg, int width, int height )
		{
		BufferedImage resizedImg = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB_PRE );
		Graphics2D g2 = resizedImg.createGraphics();

		g2.addRenderingHints( new RenderingHints(	RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY ) );
		g2.drawImage( srcImg, 0, 0, width, height, null );
		g2.dispose();
		return resizedImg;
		}
	
	public static BufferedImage cropImage( BufferedImage src, int x1, int y1, int x2, int y2, boolean copyPixels )
		{
		return cropImage( src, new Point(x1,y1), new Point(x2,y2), copyPixels );
		}

	public static BufferedImage cropImage( BufferedImage src, Point p1, Point p2, boolean copyPixels )
		{
		// Corners may be given in either order; sorting makes the far edge exclusive, so
		// (10,10)-(20,30) gives a 10x20 region.
		int startX = java.lang.Math.min(p1.x, p2.x);
		int startY = java.lang.Math.min(p1.y, p2.y);
		int endX = java.lang.Math.max(p1.x, p2.x);
		int endY = java.lang.Math.max(p1.y, p2.y);
		BufferedImage dst = null;
		try
			{
			// Without copyPixels the returned subimage shares pixel memory with src. A region
			// outside src throws, which is printed and gives null.
			dst = src.getSubimage( startX, startY, endX - startX, endY - startY );
			if(copyPixels)
				{
				// A compatible image has its own buffer, so edits to the copy leave src unchanged.
				BufferedImage dst2 = createCompatibleImage( dst );
				dst2.setData( dst.getData() );
				return dst2;
				}
				
			}
		catch(Exception ex )
			{
			ex.printStackTrace(System.out);
			return null;
			}
		return dst;
		}

	/**
	 * Samples every pixel on the Bresenham line from (x0,y0) to (x1,y1), both ends included, into
	 * a one-row image with the source layout. Any endpoint outside the image gives null.
	 */
	public static BufferedImage getProfileFromImage( BufferedImage img, int x0, int y0, int x1, int y1 )
		{
		if( x0 < 0 || x0 >= img.getWidth() || x1 < 0 || x1 >= img.getWidth() ||
			  y0 < 0 || y0 >= img.getHeight()|| y1 < 0 || y1 >= img.getHeight() )
			return null;
		
		// getData returns a copy of the raster, so sampling reads a snapshot.
		Raster r = img.getData();
		Vector<int[]> linePoints = new Vector<int[]>();
		int dx1 = x1-x0;
		int incx01 = ( dx1 < 0 )? -1 : (( dx1 > 0)? 1 : 0);
		// Doubled deltas keep the error term an integer.
		int dx2 = Math.abs( dx1 ) << 1;
		int incy01 = ( y1-y0 < 0 )? -1 : (( y1-y0 > 0)? 1 : 0);
		int dy2 = Math.abs( y1-y0 ) << 1;
		int x = x0, y = y0;
		// Steps along x when the line is wider than tall. For (0,0)-(4,2) the samples are (0,0),
		// (1,1), (2,1), (3,2) and (4,2).
		if(dx2 > dy2)
			{
			int eps = dy2 - (dx2 >> 1);
			while(true)
				{
				int[] data = new int[r.getNumBands()];
				r.getPixel( x, y, data );
				linePoints.add( data );
				if( x == x1 ) 
					break;
				if(eps >= 0)
					{
					y +=incy01;
					eps -=dx2;
					}
				x += incx01;
				eps +=dy2;
				}
			}
		else
			{
			int eps = dx2 - (dy2 >> 1);
			while(true)
				{
				int[] data = new int[r.getNumBands()];
				r.getPixel( x, y, data );
				linePoints.add( data );
				if( y == y1 ) 
					break;
				if(eps >= 0)
					{
					x += incx01;
					eps -= dy2;
					}
				y +=incy01;
				eps += dx2;
				}
			}
		
		if( linePoints.size() == 0 ) return null;
		BufferedImage dst = createCompatibleImage( img, linePoints.size(), 1 );
		WritableRaster wr = dst.getRaster();
		for(int i=0;i<linePoints.size();i++)
			wr.setPixel( i, 0, linePoints.elementAt( i ) );
		linePoints.clear();
		return dst;
		}
	
	static public void bilinearScale(BufferedImage dst, BufferedImage src, Rectangle subrect)
		{
		// Uses one band per available processor.
		bilinearScale(dst, src, Runtime.getRuntime().availableProcessors(), subrect);
		}

	static public void bilinearScale(BufferedImage dst, BufferedImage src, int threadCount)
		{
		bilinearScale(dst, src, threadCount, null);
		}
	
	
	static public void bilinearScale(BufferedImage dst, BufferedImage src, int threadCount, Rectangle subrect)
		{
		// Int sources go to bilinearScaleInt and byte sources to bilinearScaleByte; anything else
		// is only logged. Both paths need an int-backed destination.
		if(src.getRaster().getDataBuffer() instanceof DataBufferInt)
			bilinearScaleInt(dst, src, threadCount, subrect);
		else if(src.getRaster().getDataBuffer() instanceof DataBufferByte)
			bilinearScaleByte(dst, src, threadCount, subrect);
		else
			{
			System.out.println("ImageTools:bilinearScale:unsupported source image type");
			}
		}

	
	public static void bilinearScaleByte(BufferedImage dst, BufferedImage src, int threadCount, Rectangle subrect) 
		{
		// Scales a grey byte image into an opaque grey int destination. Destination rows are split
		// into one task per thread on m_ThreadPool, and the call returns only when every task has
		// finished.
		final int[] dstPixels = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
		final byte[] srcPixels = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
		final int dstW = dst.getWidth();
		final int dstH = dst.getHeight();
		final int width = src.getWidth();
		final int height = src.getHeight();
		// Source pixels per destination pixel: 200 wide into 100 gives 2.0, so destination column
		// 3 samples source column 6.
		final double fX = (double) width / (double) dstW;
		final double fY = (double) height / (double) dstH;
		if(m_ThreadPool == null)
			m_ThreadPool = Executors.newFixedThreadPool(threadCount);
		Future[] futures = new Future[threadCount];
		for (int th = 0; th < threadCount; th++) 
			{
			// Rows are shared evenly and the last task also takes the remainder: 10 rows over 4
			// threads give 2, 2, 2 and 4.
			int rowsPerThread = dstH / threadCount;
			final int starty = th*rowsPerThread;
			final int stopy = (th == (threadCount-1))? dstH:(th+1)*rowsPerThread;
			final int max = stopy;
			Runnable runnable = new Runnable() 
				{
				public void run() 
					{			
					// The three caches hold the same grey value for each source column of the
					// current top row.
					int[]lineCacheI2 = new int[width];
					int[]lineCacheI3 = new int[width];
					int[]lineCacheI4 = new int[width];

					for (int j = starty; j < max; j++) 
						{
						int dpRowOffset = j*dstW;
						double dj = fY * (double) j;
						final int yTop = (int) dj;
						final int pRowTopOffset = yTop*width;
						double v = dj - (double)yTop;
						final double vOpp = 1.0f - v;
						int k0cached = -1;
						for (int i = 0; i < dstW; i++) 
							{
							final double u = fX * (double) i;
							final int k = (int) u;
							final int pTopOffset = pRowTopOffset + k;
							// k never decreases along a row, so k0cached, the highest column
							// cached so far, saves each source pixel from being read twice. It
							// restarts at -1 on every row, so values never carry over between
							// rows.
							if (k > k0cached) 
								{
								k0cached = k;
								lineCacheI2[k] = srcPixels[pTopOffset] & 0xff;							
								lineCacheI3[k] = srcPixels[pTopOffset] & 0xff;							
								lineCacheI4[k] = srcPixels[pTopOffset] & 0xff;							
								}
							final int r00 = lineCacheI2[k];
							final int g00 = lineCacheI3[k];
							final int b00 = lineCacheI4[k];
							int r10 = r00;
							int g10 = g00;
							int b10 = b00;
							// The last source column has no right neighbour, so the left value is
							// reused.
							if(k < (width-1)) 
								{
								if((k + 1) > k0cached) 
									{								
									k0cached = k + 1;
									lineCacheI2[k+1] = srcPixels[pTopOffset + 1] & 0xff;
									lineCacheI3[k+1] = srcPixels[pTopOffset + 1] & 0xff;
									lineCacheI4[k+1] = srcPixels[pTopOffset + 1] & 0xff;
									}
								r10 = lineCacheI2[k + 1];
								g10 = lineCacheI3[k + 1];
								b10 = lineCacheI4[k + 1];
								}
							// u2 is the fractional column distance: u 6.25 gives k 6, with weight
							// 0.75 on column 6 and 0.25 on column 7.
							final double u2 = u - (double)k;
							final double u1 = 1.0f - u2;
							final int r0 = (int) ((u1 * (double) r00) + (u2 * (double) r10));
							final int g0 = (int) ((u1 * (double) g00) + (u2 * (double) g10));
							final int b0 = (int) ((u1 * (double) b00) + (u2 * (double) b10));
							int r1 = r0, g1 = g0, b1 = b0;
							// The bottom source row has no row below, so the top-row blend stands
							// for both.
							if (yTop < (height - 1)) 
								{
								final int pBotOffset = pTopOffset + width;
								final int r01 = srcPixels[pBotOffset] & 0xff;
								final int g01 = srcPixels[pBotOffset] & 0xff;
								final int b01 = srcPixels[pBotOffset] & 0xff;
								int r11 = r01, g11 = g01, b11 = b01;
								if (k < (width - 1)) 
									{
									r11 = srcPixels[pBotOffset + 1] & 0xff;
									g11 = srcPixels[pBotOffset + 1] & 0xff;
									b11 = srcPixels[pBotOffset + 1] & 0xff;
									}
								r1 = (int) ((u1 * (double) r01) + (u2 * (double) r11));
								g1 = (int) ((u1 * (double) g01) + (u2 * (double) g11));
								b1 = (int) ((u1 * (double) b01) + (u2 * (double) b11));
								}
							// Weights on each axis sum to one, so blends stay within 0 to 255
							// before being packed as opaque grey.
							dstPixels[dpRowOffset + i] = 0xff000000 | ((int) ((vOpp * (double) r0) + (v * (double) r1)) << 16)
									| ((int) ((vOpp * (double) g0) + (v * (double) g1)) << 8) | (int) ((vOpp * (double) b0) + (v * (double) b1));
							}
						}
					}
				};
			futures[th] = m_ThreadPool.submit(runnable);
			}
		// Waiting on every future makes the call synchronous; task exceptions are swallowed.
		for (int i = 0; i < threadCount; i++) 
			{
			try 
				{futures[i].get();} 
			catch (Exception e) 
				{}
			}
		}		// bilinearScaleByte
	
	public static void bilinearScaleInt(BufferedImage dst, BufferedImage src, final int threadCount, final Rectangle subrect) 
		{		
		// Packed RGB version of bilinearScaleByte, with a second set of caches for the lower
		// source row. The output is always opaque and source alpha is not read.
		final int[]dstPixels = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
		final int[]srcPixels = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
		final int dstW = dst.getWidth();
		final int dstH = dst.getHeight();
		final int width = src.getWidth();
		final int height = src.getHeight();
		final double fX = (double) width / (double) dstW;
		final double fY = (double) height / (double) dstH;
		if(m_ThreadPool == null)
			m_ThreadPool = Executors.newFixedThreadPool(threadCount);
		Future[] futures = new Future[threadCount];
		for (int th = 0; th < threadCount; th++) 
			{
			int rowsPerThread = dstH / threadCount;
			final int starty = th*rowsPerThread;
			final int stopy = (th == (threadCount-1))? dstH:(th+1)*rowsPerThread;
			final int max = stopy;
			Runnable runnable = new Runnable() 
				{
				public void run() 
					{
					// caches of the red, green and blue values of the upper (I) and lower (J) source row
					int[]lineCacheI3 = new int[width];
					int[]lineCacheI2 = new int[width];
					int[]lineCacheI1 = new int[width];
					int[]lineCacheJ3 = new int[width];
					int[]lineCacheJ2 = new int[width];
					int[]lineCacheJ1 = new int[width];
					boolean constrain	= subrect != null;
					int subylimit_start = 0;
					int subylimit_stop = 0;
					int subxlimit_start = 0;
					int subxlimit_stop = 0;
					if(constrain)
						{
						// subrect is in source coordinates and is divided by the scale into
						// destination coordinates. With fY 2.0, a source y of 40 and height 20
						// give destination rows 20 to 30, both included.
						subylimit_start = (int)(subrect.y / fY);
						subylimit_stop = (int)((subrect.y + subrect.height) / fY);
						
						subxlimit_start = (int)(subrect.x / fX);
						subxlimit_stop = (int)((subrect.x + subrect.width) / fX);
						}
					for (int j = starty; j < max; j++) 
						{
						// Destination pixels outside that range are skipped and keep their
						// previous content.
						if(constrain && (j < subylimit_start || j > subylimit_stop))
							continue;
						int dpRowOffset = j*dstW;
						double dj = fY * (double) j;
						final int yTop = (int) dj;
						final int pRowTopOffset = yTop*width;
						double v = dj - (double)yTop;
						final double vOpp = 1.0f - v;
						// dk tracks the lower-row cache in the same way k0cached tracks the upper
						// one.
						int dk = -1;
						int k0cached = -1;
						for (int i = 0; i < dstW; i++) 
							{
							if(constrain && (i < subxlimit_start || i > subxlimit_stop))
								continue;
							final double u = fX * (double) i;
							final int k = (int) u;
							final int pTopOffset = pRowTopOffset + k;
							if (k > k0cached) 
								{
								k0cached = k;
								// Each channel is unpacked once into its cache.
								lineCacheI3[k] = (srcPixels[pTopOffset] & 0xff0000) >> 16;
								lineCacheI2[k] = (srcPixels[pTopOffset] & 0xff00) >> 8;
								lineCacheI1[k] = (srcPixels[pTopOffset] & 0xff) >> 0;							
								}
							final int r00 = lineCacheI3[k];
							final int g00 = lineCacheI2[k];
							final int b00 = lineCacheI1[k];
							int r10 = r00;
							int g10 = g00;
							int b10 = b00;
							if(k < (width-1)) 
								{
								if((k + 1) > k0cached) 
									{								
									k0cached = k + 1;
									lineCacheI3[k+1] = (srcPixels[pTopOffset + 1] & 0xff0000) >> 16;
									lineCacheI2[k+1] = (srcPixels[pTopOffset + 1] & 0xff00) >> 8;
									lineCacheI1[k+1] = (srcPixels[pTopOffset + 1] & 0xff) >> 0;						
									}
								r10 = lineCacheI3[k+1];
								g10 = lineCacheI2[k+1];
								b10 = lineCacheI1[k+1];
								}
							final double u2 = u - (double)k;
							final double u1 = 1.0f - u2;
							final int r0 = (int) ((u1 * (double) r00) + (u2 * (double) r10));
							final int g0 = (int) ((u1 * (double) g00) + (u2 * (double) g10));
							final int b0 = (int) ((u1 * (double) b00) + (u2 * (double) b10));
							int r1 = r0, g1 = g0, b1 = b0;
							if (yTop < (height - 1)) 
								{
								final int pBotOffset = pTopOffset + width;
								if (k > dk) 
									{
									dk = k;
									lineCacheJ3[k] = (srcPixels[pBotOffset] & 0xff0000) >> 16;
									lineCacheJ2[k] = (srcPixels[pBotOffset] & 0xff00) >> 8;
									lineCacheJ1[k] = (srcPixels[pBotOffset] & 0xff) >> 0;
									}
								final int r01 = lineCacheJ3[k];
								final int g01 = lineCacheJ2[k];
								final int b01 = lineCacheJ1[k];
								int r11 = r01, g11 = g01, b11 = b01;
								if (k < (width - 1)) 
									{
									if ((k + 1) > dk) 
										{
										dk = k + 1;
										lineCacheJ3[k+1] = (srcPixels[pBotOffset + 1] & 0xff0000) >> 16;
										lineCacheJ2[k+1] = (srcPixels[pBotOffset + 1] & 0xff00) >> 8;
										lineCacheJ1[k+1] = (srcPixels[pBotOffset + 1] & 0xff) >> 0;
										}
									r11 = lineCacheJ3[k + 1];
									g11 = lineCacheJ2[k + 1];
									b11 = lineCacheJ1[k + 1];
									}
								r1 = (int) ((u1 * (double) r01) + (u2 * (double) r11));
								g1 = (int) ((u1 * (double) g01) + (u2 * (double) g11));
								b1 = (int) ((u1 * (double) b01) + (u2 * (double) b11));
								}
							dstPixels[dpRowOffset + i] = 0xff000000 | ((int) ((vOpp * (double) r0) + (v * (double) r1)) << 16)
									| ((int) ((vOpp * (double) g0) + (v * (double) g1)) << 8) | (int) ((vOpp * (double) b0) + (v * (double) b1));
							}
						}
					}	
				};
			futures[th] = m_ThreadPool.submit(runnable);
			}
		for (int i = 0; i < threadCount; i++) 
			{
			try 
				{futures[i].get();} 
			catch (Exception e) 
				{}
			}
		}		// bilinearScaleInt

	// bilinearScaleInt adapted for scaling and offsetting to canvas
	public static void bilinearScaleInt(BufferedImage dst, BufferedImage src, final int dstoffx, final int dstoffy, final int dstw, final int dsth) 
		{		
		// Scales the whole source to dstw x dsth and places its top-left corner at (dstoffx,
		// dstoffy) on dst, interpolating alpha as well. Canvas pixels that map to no source row or
		// column are skipped and keep their content, so the image can be painted onto an existing
		// canvas.
		final int threadCount = Runtime.getRuntime().availableProcessors();
		final int[]dstPixels = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
		final int[]srcPixels = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
		final int dstW = dst.getWidth();
		final int dstH = dst.getHeight();
		final int width = src.getWidth();
		final int height = src.getHeight();
		// The factors use the placed size, not the canvas size: a 400-wide source placed 200 wide
		// gives fX 2.0.
		final double fX = (double) width / (double) dstw;
		final double fY = (double) height / (double) dsth;
		if(m_ThreadPool == null)
			m_ThreadPool = Executors.newFixedThreadPool(threadCount);
		Future[] futures = new Future[threadCount];
		for (int th = 0; th < threadCount; th++) 
			{
			int rowsPerThread = dstH / threadCount;
			final int starty = th*rowsPerThread;
			final int stopy = (th == (threadCount-1))? dstH:(th+1)*rowsPerThread;
			final int max = stopy;
			Runnable runnable = new Runnable() 
				{
				public void run() 
					{
					// caches of the alpha, red, green and blue values of the upper (I) and lower (J) source row
					int[]lineCacheIA = new int[width];
					int[]lineCacheIR = new int[width];
					int[]lineCacheIG = new int[width];
					int[]lineCacheIB = new int[width];
					int[]lineCacheJA = new int[width];
					int[]lineCacheJR = new int[width];
					int[]lineCacheJG = new int[width];
					int[]lineCacheJB = new int[width];
					// j runs in placed-image coordinates; with an offset of 10, canvas row 0
					// corresponds to j = -10.
					for (int j = starty-dstoffy; j < max-dstoffy; j++) 
						{		
						int dpRowOffset = (j+dstoffy)*dstW;
						double dj = fY * (double) j;
						final int yTop = (int) dj;
						// Rows that fall above or below the source are skipped, which leaves those
						// canvas rows as they were.
						if(yTop < 0  || yTop >= height) 
							continue;
						
						final int pRowTopOffset = yTop*width;
						double v = dj - (double)yTop;
						final double vOpp = 1.0f - v;
						int dk = -1;
						int k0cached = -1;

						for (int i = -dstoffx; i < dstW-dstoffx; i++) 
							{
							final int ii = i+dstoffx;
							final double u = fX * (double) i;
							final int k = (int) u;
							// Columns left or right of the source are skipped in the same way.
							if(k < 0 || k >= width)
								continue;
							final int pTopOffset = pRowTopOffset + k;

							if (k > k0cached) 
								{
								k0cached = k;
								// The unsigned shift keeps alpha positive; a signed shift would
								// turn alpha of 128 or more negative.
								lineCacheIA[k] = (srcPixels[pTopOffset] & 0xff000000) >>> 24;
								lineCacheIR[k] = (srcPixels[pTopOffset] & 0xff0000) >> 16;
								lineCacheIG[k] = (srcPixels[pTopOffset] & 0xff00) >> 8;
								lineCacheIB[k] = (srcPixels[pTopOffset] & 0xff) >> 0;
								}
							final int a00 = lineCacheIA[k];
							final int r00 = lineCacheIR[k];
							final int g00 = lineCacheIG[k];
							final int b00 = lineCacheIB[k];
							int a10 = a00;
							int r10 = r00;
							int g10 = g00;
							int b10 = b00;
							if(k < (width-1)) 
								{
								if((k + 1) > k0cached) 
									{								
									k0cached = k + 1;
									lineCacheIA[k+1] = (srcPixels[pTopOffset + 1] & 0xff000000) >>> 24;
									lineCacheIR[k+1] = (srcPixels[pTopOffset + 1] & 0xff0000) >> 16;
									lineCacheIG[k+1] = (srcPixels[pTopOffset + 1] & 0xff00) >> 8;
									lineCacheIB[k+1] = (srcPixels[pTopOffset + 1] & 0xff) >> 0;
									}
								a10 = lineCacheIA[k + 1];
								r10 = lineCacheIR[k + 1];
								g10 = lineCacheIG[k + 1];
								b10 = lineCacheIB[k + 1];
								}
							final double u2 = u - (double)k;
							final double u1 = 1.0f - u2;
							final int a0 = (int) ((u1 * (double) a00) + (u2 * (double) a10));
							final int r0 = (int) ((u1 * (double) r00) + (u2 * (double) r10));
							final int g0 = (int) ((u1 * (double) g00) + (u2 * (double) g10));
							final int b0 = (int) ((u1 * (double) b00) + (u2 * (double) b10));
							int a1 = a0, r1 = r0, g1 = g0, b1 = b0;
							if (yTop < (height - 1)) 
								{
								final int pBotOffset = pTopOffset + width;
								if (k > dk) 
									{
									dk = k;
									lineCacheJA[k] = (srcPixels[pBotOffset] & 0xff000000) >>> 24;
									lineCacheJR[k] = (srcPixels[pBotOffset] & 0xff0000) >> 16;
									lineCacheJG[k] = (srcPixels[pBotOffset] & 0xff00) >> 8;
									lineCacheJB[k] = (srcPixels[pBotOffset] & 0xff) >> 0;
									}
								final int a01 = lineCacheJA[k];
								final int r01 = lineCacheJR[k];
								final int g01 = lineCacheJG[k];
								final int b01 = lineCacheJB[k];
								int a11 = a01, r11 = r01, g11 = g01, b11 = b01;
								if (k < (width - 1)) 
									{
									if ((k + 1) > dk) 
										{
										dk = k + 1;
										lineCacheJA[k+1] = (srcPixels[pBotOffset + 1] & 0xff000000) >>> 24;
										lineCacheJR[k+1] = (srcPixels[pBotOffset + 1] & 0xff0000) >> 16;
										lineCacheJG[k+1] = (srcPixels[pBotOffset + 1] & 0xff00) >> 8;
										lineCacheJB[k+1] = (srcPixels[pBotOffset + 1] & 0xff) >> 0;
										}
									a11 = lineCacheJA[k + 1];
									r11 = lineCacheJR[k + 1];
									g11 = lineCacheJG[k + 1];
									b11 = lineCacheJB[k + 1];
									}
								a1 = (int) ((u1 * (double) a01) + (u2 * (double) a11));
								r1 = (int) ((u1 * (double) r01) + (u2 * (double) r11));
								g1 = (int) ((u1 * (double) g01) + (u2 * (double) g11));
								b1 = (int) ((u1 * (double) b01) + (u2 * (double) b11));
								}
							// Alpha is interpolated like the colour channels instead of being
							// forced opaque.
							dstPixels[dpRowOffset + ii] = ((int) ((vOpp * (double) a0) + (v * (double) a1)) << 24)
									| ((int) ((vOpp * (double) r0) + (v * (double) r1)) << 16)
									| ((int) ((vOpp * (double) g0) + (v * (double) g1)) << 8)
									| (int) ((vOpp * (double) b0) + (v * (double) b1));
							}
						}	
					}
				};
			futures[th] = m_ThreadPool.submit(runnable);
			}
		// Unlike the other scalers, task failures here are printed.
		for (int i = 0; i < threadCount; i++) 
			{
			try 
				{futures[i].get();} 
			catch (Exception e) 
				{
				e.printStackTrace(System.out); }
			}
		}		// bilinearScaleInt

	public  static BufferedImage blurImage( final BufferedImage source, int kernel, int iters, int darken)
		{
		// Shortest form: blurs the whole source and writes the result back into it.
		return blurImage( source, kernel, iters, darken, null);
		}
	
	public  static BufferedImage blurImage( final BufferedImage source, int kernel, int iters, int darken, final byte[]rgbytes )
		{
		return blurImage( source, kernel, iters, darken, rgbytes, source.getWidth(), source.getHeight() );
		}

	public  static BufferedImage blurImage( final BufferedImage source, int kernel, int iters, int darken, final byte[]rgbytes, int xs, int ys )
		{
		return blurImage( source, kernel, iters, darken, rgbytes, xs, ys, true );
		}

	public  static BufferedImage blurImage( final BufferedImage source, int kernel, int iters, int darken, final byte[]rgbytes, int xs, int ys, boolean copy_to_source )
		{
		return blurImage( source, kernel, iters, darken, rgbytes, null, xs, ys, copy_to_source );
		}
	
	public  static BufferedImage blurImage( final BufferedImage source, int kernel, int iters, int darken, final byte[]rgbytes, final int[]rgbints, int xs, int ys, boolean copy_to_source )
		{
		// Bounds of -1 turn the row-skip feature off.
		return blurImage( source, kernel, iters, darken, rgbytes, rgbints, xs, ys, copy_to_source,  -1, -1 , -1, -1 );
		}
    
	public  static BufferedImage blurImage( final BufferedImage source, final int kernel, final int iters, final int darken, final byte[]rgbytes, final int[]rgbints, final int xs, final int ys, final boolean copy_to_source, final int lowx, final int highx, final int lowy, final int highy )
		{
		// Box blur repeated iters times per channel: a horizontal then a vertical running sum over
		// 2*kernel+1 samples. Channels come from an int raster, all four, or else from rgbytes as
		// R,G,B. Rows are split into bands, one pool task each, and every band is widened by
		// kernel*iters rows so its edge rows see real neighbours; only the band's own rows are
		// written back.
		try
			{
			int cores;
			// An image narrower or shorter than one kernel window is returned unchanged.
			if(( xs < (kernel*2+1)) || (ys < (kernel*2)+1))
				{
				System.out.println("ImageTools:blurImage:image too small to blur with kernel:" + kernel + ":x:" + xs + ":y:" + ys);
				return source;
				}

			// One plane per channel, in the order red, green, blue, alpha. idata is the same array
			// under a second name, so tasks read from it and write their blurred bands into odata.
			final int[][]data = new int[4][xs*ys];
			final int[][]idata = data;
			final int[][]odata = new int[4][xs*ys];
			
			cores = Runtime.getRuntime().availableProcessors();
			int count = cores;
			// Fewer tasks are used when bands would be thinner than a window: 100 rows with kernel
			// 10 allow 100/21 = 4 tasks.
			if((ys/cores) < (kernel*2+1))
				{
				count = (ys/(kernel*2+1));
				if(count <= 0) count = 1;
				}
			if(m_ThreadPool == null)
				m_ThreadPool = Executors.newFixedThreadPool(count);
			Future[] futures = new Future[count];

			int max=3; // by default copy only rgb
			// max becomes 4 only for int-backed sources, which also blurs alpha.
			if(source != null && source.getRaster().getDataBuffer() instanceof DataBufferInt)
				{
				// Channels are copied out of the live pixels before any task runs, so tasks
				// writing blurred pixels back into the source never read one another's output.
				final int[]map = ((DataBufferInt)source.getRaster().getDataBuffer()).getData();
				for(int i=0;i<map.length;i++)
					{
					data[0][i] = (map[i] & 0xff0000) >> 16;
					data[1][i] = (map[i] & 0xff00) >> 8;
					data[2][i] = (map[i] & 0xff) >> 0;
					data[3][i] = (map[i] & 0xff000000) >>> 24;
					max=4;
					}
				}
			else
				{
				if(rgbytes == null)
					{
					System.out.println("ImageTools:blurImage:incompatible raster databuffer type:" + (source != null ? source.getRaster().getDataBuffer().getClass().getName() : "null") );
					return null;
					}
				// rgbytes must hold exactly three bytes for each of the xs*ys pixels.
				if(data[0].length*3 != rgbytes.length)
					{
					System.out.println("ImageTools:blurImage:incompatible raster databuffer size:" + rgbytes.length + "!=" + data[0].length*3 );
					return null;
					}
				
				for(int i=0;i<data[0].length;i++)
					{
					data[0][i] = rgbytes[i*3+0] & 0xff;
					data[1][i] = rgbytes[i*3+1] & 0xff;
					data[2][i] = rgbytes[i*3+2] & 0xff;
					}

				}
			for(int t=0;t<count;t++)
				{
				// rows blurred by this task, extended by the kernel reach to avoid band edges
				int rawStart = t == 0 ? 0 : ys/count * t - kernel*iters ;
				// With ys 100, 4 tasks, kernel 2 and iters 3, task 1 blurs rows 19 up to 56 but
				// writes back only rows 25 up to 50.
				int rawStop = t == count-1 ? ys : ys/count * (t+1) + kernel*iters;
				int ystart = rawStart>=0 ? rawStart : 0;
				int ystop =  rawStop<ys ? rawStop : ys ; 
				
				int yintoffset = ystart*xs;
				final int ylength = ystop*xs - yintoffset;
				final int yhe = ystop - ystart;
				
				// first row written back by this task
				int outStart = t == 0 ? 0 : ys/count * t;

				final int yintoffset2 = outStart*xs;
				
				final int maxchannelt = max;
				Runnable runnable = new Runnable() 
					{
					public void run() 
						{			
						int ystart2=0;
						int ystop2=0;
						boolean islowlimit = false;
						// A positive lowx turns on skipping of band-relative rows strictly between
						// lowy and highy; those rows stay unblurred.
						if(lowx > 0)
							islowlimit = true;
						for(int n=0;n<maxchannelt;n++)
							{
							final int kernel1 = kernel;
							final int kernel2 = kernel1+1;
							final int kernel3 = 2*kernel1+1;
							final int[]horizontal = new int[ylength];
							final int[] data = new int[ylength];
							final int width = xs;
							final int hwm = width-kernel1;
							final int hym = yhe-kernel1;
							// A band that starts outside the plane is only logged, and its channel
							// is left unblurred.
							if(yintoffset< 0 || yintoffset >= odata[n].length)
								System.out.println("ImageTools:blurImage:data lenght mismatch:" + odata[n].length + ":yo:" + yintoffset + ":yl:" + ylength );
							else
								{
								int cl0 = ylength;
								// The copy is clamped so the last band does not read past the end
								// of the plane.
								if(yintoffset+ylength > odata[n].length)
									cl0 = odata[n].length - yintoffset;
								System.arraycopy( idata[n], yintoffset, data, 0, cl0);
								for(int k=0;k<iters;k++)
									{
									for(int l=0;l<yhe;l++)
										{
										if(islowlimit && (l > lowy && l < highy))
											continue;
										int offset = l*width;
										// index1 is the column leaving the window and index2 the
										// column entering it, both counted from the row start.
										int index1 = (offset-kernel1)-1;
										int index2 = offset+kernel1;
										int fvalue = 0;
										int j1 = offset;
										int j2 = kernel1;
										int j;
										// Seeds the running sum with the first kernel samples; the
										// first step adds the next one.
										for(j=0;j< j2;j++)
											fvalue += data[j1+j];
										for(j=0;j< width;j++)
											{
											int count = kernel3;
											// Near the left edge the count shrinks to the samples
											// actually summed: with kernel 2, column 0 averages 3
											// values and column 2 averages five.
											if(j > kernel1)
												{
												j1 = index1+j;
												fvalue -= data[j1];
												}
											else
												count = kernel2+j;
											// On the right edge with width 10 and kernel 2, hwm is
											// 8, so column 8 averages columns 6 to 9 and count is
											// 4.
											if(j < hwm)
												{	
												j1 = index2+j;
												fvalue += data[j1];
												}
											else
												count = kernel3-(j-hwm+1);
											j1 = offset+j;
											// The short cast keeps the low 16 bits, so channel
											// values 0 to 255 pass through unchanged.
											horizontal[j1 ]=(short)(fvalue / count);
											}
										}
									// Runs down each column over the horizontal results with the
									// same edge rule, writing into data so the next iteration
									// starts from the blurred band.
									for(int j=0;j<width;j++)
										{
										int fvalue = 0;
										for(int l=0;l< kernel1; l++)
											{
											int j2 = l*width;
											int j1 = j2+j;
											fvalue += horizontal[j1];
											}
										for(int l=0;l<yhe;l++)
											{
											if(islowlimit && (l > lowy && l < highy))
												continue;
											int count = kernel3;
											if(l > kernel1)
												{
												int j1 = ((l-kernel1-1)*width)+j;
												fvalue -= horizontal[j1];
												}
											else
												count = kernel2+l;
											
											if(l < hym)
												{
												int j1 = ((l+kernel1)*width)+ j;
												fvalue += horizontal[j1];
												}
											else
												count = kernel3-(l-hym+1);

											int j1 = l*width + j;
											data[ j1 ] = (short)(fvalue / count);
											}
										}
									}
								// The kernel*iters overlap rows are dropped at the top of every
								// band except the first and at the bottom of every band except the
								// last, so neighbouring bands write separate rows.
								ystart2 = yintoffset2;
								if(ystart > 0)
									{
									if(ystop == ys)
										{
										cl0 = horizontal.length- kernel1*iters*width;
										ystop2 = ystart2+cl0;
										System.arraycopy( data, kernel1*iters*width, odata[n], yintoffset2, cl0 );
										}
									else
										{
										cl0 = horizontal.length- kernel1*iters*width*2;
										ystop2 = ystart2+cl0;
										System.arraycopy( data, kernel1*iters*width, odata[n], yintoffset2, cl0 );
										}
									}
								else
									{
									if(ystop == ys)
										{
										cl0 = horizontal.length;
										ystop2 = ystart2+cl0;
										System.arraycopy( data, 0, odata[n], yintoffset2, cl0 );
										}
									else
										{
										cl0 = horizontal.length- kernel1*iters*width;
										ystop2 = ystart2+cl0;
										System.arraycopy( data, 0, odata[n], yintoffset2, cl0 );
										}
									}
								}
							}
						// Each task writes only its own range, ystart2 to ystop2, into the chosen
						// output.
						if(copy_to_source && source != null && source.getRaster().getDataBuffer() instanceof DataBufferInt)
							{
							int[] data2 = ((DataBufferInt)source.getRaster().getDataBuffer()).getData();
							// With darken 2, a white pixel becomes red 127, green 137 and blue
							// 147, since green and blue get 10 and 20 added after the division.
							if (darken > 1)
								{
								for(int i2=ystart2;i2<ystop2;i2++)
									data2[i2] = ((odata[3][i2] << 24)) | ((odata[0][i2]/darken << 16)) | ((odata[1][i2]/darken + 10)  << 8)| ((odata[2][i2]/darken + 20));
								}
							else
								{
								for(int i2=ystart2;i2<ystop2;i2++)
									data2[i2] = ((odata[3][i2] << 24)) | (((odata[0][i2] << 16))) | ((odata[1][i2] << 8))| ((odata[2][i2]));
								}
							}
						else if(rgbints != null)
							{	
							// When copying back to the source is off, rgbints receives packed
							// pixels, with alpha taken from plane 3.
							if (darken > 1)
								{
								for(int i2=ystart2;i2<ystop2;i2++)
									rgbints[i2] = ((odata[3][i2] << 24)) | ((odata[0][i2]/darken << 16)) | ((odata[1][i2]/darken << 8))| ((odata[2][i2]/darken));
								}
							else
								{
								System.out.println(":max:" + maxchannelt);
								for(int i2=ystart2;i2<ystop2;i2++)
									rgbints[i2] = ((odata[3][i2] << 24)) | (((odata[0][i2] << 16))) | ((odata[1][i2] << 8))| ((odata[2][i2]));
								}
							}
						else
							{
							// Otherwise the blurred R,G,B are written back into rgbytes in place.
							if (darken > 1)
								{
								for(int i2=ystart2;i2<ystop2;i2++)
									{
									rgbytes[i2*3+0] = (byte)(odata[0][i2]/darken);
									rgbytes[i2*3+1] = (byte)(odata[1][i2]/darken);
									rgbytes[i2*3+2] = (byte)(odata[2][i2]/darken);
									}
								}
							else
								{
								for(int i2=ystart2;i2<ystop2;i2++)
									{
									rgbytes[i2*3+0] = (byte)odata[0][i2];
									rgbytes[i2*3+1] = (byte)odata[1][i2];
									rgbytes[i2*3+2] = (byte)odata[2][i2];
									}
								}
							}
						}
					};
				futures[t] = m_ThreadPool.submit(runnable);
				}
			for(int t=0;t<count;t++)
				{
				try 
					{
					futures[t].get();
					} 
				catch (Exception ex) 
					{
					}
				}
			// The source image is returned whether or not its pixels were changed.
			return source;
			}
		catch(Exception x)
			{
			x.printStackTrace(System.out); 
			}
		return source;
		}
	

	
	public static void blurImage(final short[] odata, final int xs, final int ys, final int kernel, final int iters, final int darken)
		{
		// Samples are widened with & 0xffff, so values above 32767 are summed as unsigned rather
		// than negative. The whole plane is copied before any thread starts, so threads read their
		// overlap rows from this copy while others write blurred rows back into odata.
		final int[]idata = new int[odata.length];
		// Copying into an int array before any thread starts means each thread reads its overlap
		// rows from unchanged input.
		for(int i=0;i<odata.length;i++)
			idata[i] = odata[i] & 0xffff;
		
		// Uses new threads joined before returning, not m_ThreadPool; the band split and running
		// sums follow the image variant above.
		int cores = Runtime.getRuntime().availableProcessors();
		final Thread[]threads = new Thread[cores];
		
		for(int t=0;t<cores;t++)
			{
			// rows blurred by this thread, extended by the kernel reach to avoid band edges
			int rawStart = t == 0 ? 0 : ys/cores * t  - kernel*iters ;
			int ystart = rawStart >= 0 ? rawStart : 0;
			int ystop = t == cores-1 ? ys : ys/cores * (t+1) + kernel*iters ;
			int yintoffset = (ystart)*xs;
			final int ylength = ystop*xs - yintoffset;
			final int yhe = ystop - ystart;
			
			// first row written back by this thread
			int outStart = t == 0 ? 0 : ys/cores * t;
			int yintoffset2 = outStart*xs;
			
			threads[t] = new Thread( new Runnable() 
				{
				public void run() 
					{			
					final int kernel1 = kernel;
					final int kernel2 = kernel1+1;
					final int kernel3 = 2*kernel1+1;
					final int[]horizontal = new int[ylength];
					final int[]data = new int[ylength];
					final int width = xs;
					final int hwm = width-kernel1;
					final int hym = yhe-kernel1;
					// A band whose range runs past the copy is only logged, and its rows in odata
					// stay unblurred.
					if(yintoffset<0 || yintoffset + ylength > idata.length)
						System.out.println("ImageTools:blurImage:data lenght mismatch:" + idata.length + ":yo:" + yintoffset  + ":yl:" + ylength );
					else
						{
						System.arraycopy( idata, yintoffset, data, 0, ylength );
						for(int k=0;k<iters;k++)
							{
							for(int l=0;l<yhe;l++)
								{
								int offset = l*width;
								int index1 = (offset-kernel1)-1;
								int index2 = offset+kernel1;
								int fvalue = 0;
								int j1 = offset;
								int j2 = kernel1;
								int j;
								for(j=0;j< j2;j++)
									fvalue += data[j1+j];
								for(j=0;j< width;j++)
									{
									int count = kernel3;
									if(j > kernel1)
										{
										j1 = index1+j;
										fvalue -= data[j1];
										}
									else
										count = kernel2+j;
									if( j < hwm)
										{
										j1 = index2+j;
										fvalue += data[j1];
										}
									else
										count = kernel3-(j-hwm);
									j1=offset+j;
									horizontal[j1 ]=fvalue / count;
									}
								}
							for(int j=0;j<width;j++)
								{
								int fvalue = 0;
								for(int l=0;l<kernel1;l++)
									{
									int j2 = l*width;
									int j1 = j2+j;
									fvalue += horizontal[j1];
									}
								for(int l=0;l<yhe;l++)
									{
									int count=kernel3;
									if(l > kernel1)
										{
										int j1 = ((l-kernel1-1)*width)+j;
										fvalue -= horizontal[j1];
										}
									else
										count = kernel2+l;
									if(l < hym)
										{
										int j1 = ((l+kernel1)*width)+j;
										fvalue += horizontal[j1];
										}
									else
										count = kernel3-(l-hym);
									int j1 = l*width+j;
									data[j1] = fvalue / count;
									}
								}
							}
						
						int ctoffset = 0;
						int cl0=0;
						int ystart2 = yintoffset2;
						int ystop2=ystart2;
						if(ystart>0)
							{
							if(ystop == ys)
								{
								ctoffset = kernel1*iters*width;
								cl0 = horizontal.length- kernel1*iters*width;
								ystop2 = ystart2+cl0;
								}
							else
								{
								ctoffset = kernel1*iters*width;
								cl0 = horizontal.length- kernel1*iters*width*2;
								ystop2 = ystart2+cl0;
								}
							}
						else
							{
							if(ystop== ys)
								{
								ctoffset = 0;
								cl0 = horizontal.length;
								ystop2 = ystart2+cl0;
								}
							else
								{
								ctoffset = 0;
								cl0 = horizontal.length- kernel1*iters*width;
								ystop2 = ystart2+cl0;
								}
							}
						// darken above 0 divides the output, so 1 leaves it unchanged. The short
						// cast of values above 32767 gives negative shorts that read back as the
						// same unsigned value.
						if(darken > 0)
							for(int i= ctoffset, u = ystart2; u<ystop2;i++, u++)
								odata[u] = (short)(data[i]/darken);
						else
							for(int i= ctoffset, u = ystart2; u<ystop2;i++, u++)
								odata[u] = (short)(data[i]);
						}
					}
				}, ImageTools.class.getSimpleName()+".blurImage" );
			threads[t].start();
			}
		for(int t=0;t<cores;t++)
			{
			try
				{
				threads[t].join();
				}
			catch(InterruptedException ex)
				{
				}
			}
		
		}
	
	
	public static void blurImage(final int[] odata, final int[] ddata, final int xs, final int ys, final int kernel, final int iters)
		{
		// Blurs a single int plane from odata into ddata on m_ThreadPool and leaves odata as it
		// is. ddata must be at least as long as odata.
		int cores = Runtime.getRuntime().availableProcessors();

		
		if(m_ThreadPool == null)
			m_ThreadPool = Executors.newFixedThreadPool(cores);
		Future[] futures = new Future[cores];
		
		for(int t=0;t<cores;t++)
			{
			// rows blurred by this task, extended by the kernel reach to avoid band edges
			int rawStart = t == 0 ? 0 : ys/cores * t  - kernel*iters ;
			int ystart = rawStart >= 0 ? rawStart : 0;
			int ystop = t == cores-1 ? ys : ys/cores * (t+1) + kernel*iters ;
			 
			int yintoffset = (ystart)*xs;
			final int ylength = ystop*xs - yintoffset;
			final int yhe = ystop - ystart;
			
			// first value written back by this task
			final int yintoffset2 = (t == 0 ? 0 : ys/cores * t)*xs;
			
			Runnable runnable = new Runnable() 
				{
				public void run() 
					{			
					final int kernel1 = kernel;
					final int kernel2 = kernel1+1;
					final int kernel3 = 2*kernel1+1;
					final int[]horizontal = new int[ylength];
					final int[]data = new int[ylength];
					final int width = xs;
					final int hwm = width-kernel1;
					final int hym = yhe-kernel1;
					if(yintoffset<0 || yintoffset + ylength > odata.length)
						System.out.println("ImageTools:blurImage:data lenght mismatch:" + odata.length + ":yo:" + yintoffset  + ":yl:" + ylength );
					else
						{
						// odata is only read here, so every band copies consistent input no matter
						// when its task runs.
						System.arraycopy( odata, yintoffset, data, 0, ylength );

						for(int k=0;k<iters;k++)
							{
							for(int l=0;l<yhe;l++)
								{
								int offset = l*width;
								int index1 = (offset-kernel1)-1;
								int index2 = offset+kernel1;
								int fvalue = 0;
								int j1 = offset;
								int j2 = kernel1;
								int j;
								for(j=0;j< j2;j++)
									fvalue += data[j1+j];
								for(j=0;j< width;j++)
									{
									int count = kernel3;
									if(j > kernel1)
										{
										j1 = index1+j;
										fvalue -= data[j1];
										}
									else
										count = kernel2+j;
									if( j < hwm)
										{
										j1 = index2+j;
										fvalue += data[j1];
										}
									else
										count = kernel3-(j-hwm);
									j1=offset+j;
									// Sums pass through a short cast, so plane values must stay
									// within -32768 to 32767 to come back unchanged.
									horizontal[j1 ]=(short)(fvalue / count);
									}
								}
							for(int j=0;j<width;j++)
								{
								int fvalue = 0;
								for(int l=0;l<kernel1;l++)
									{
									int j2 = l*width;
									int j1 = j2+j;
									fvalue += horizontal[j1];
									}
								for(int l=0;l<yhe;l++)
									{
									int count=kernel3;
									if(l > kernel1)
										{
										int j1 = ((l-kernel1-1)*width)+j;
										fvalue -= horizontal[j1];
										}
									else
										count = kernel2+l;
									if(l < hym)
										{
										int j1 = ((l+kernel1)*width)+j;
										fvalue += horizontal[j1];
										}
									else
										count = kernel3-(l-hym);
									int j1 = l*width+j;
									data[j1] = (short)(fvalue / count);
									}
								}
							}
						
						int ctoffset = 0;
						int cl0=0;
						int ystart2 = yintoffset2;
						int ystop2=ystart2;
						if(ystart>0)
							{
							if(ystop == ys)
								{
								ctoffset = kernel1*iters*width;
								cl0 = horizontal.length- kernel1*iters*width;
								ystop2 = ystart2+cl0;
								}
							else
								{
								ctoffset = kernel1*iters*width;
								cl0 = horizontal.length- kernel1*iters*width*2;
								ystop2 = ystart2+cl0;
								}
							}
						else
							{
							if(ystop== ys)
								{
								ctoffset = 0;
								cl0 = horizontal.length;
								ystop2 = ystart2+cl0;
								}
							else
								{
								ctoffset = 0;
								cl0 = horizontal.length- kernel1*iters*width;
								ystop2 = ystart2+cl0;
								}
							}
						// Only the band's own rows reach ddata; the overlap rows are skipped as in
						// the other blur variants.
						for(int i= ctoffset, u = ystart2; u<ystop2;i++, u++)
							ddata[u] = ((data[i]));
						}
					}
				};
			futures[t] = m_ThreadPool.submit(runnable);
			}
		for(int t=0;t<cores;t++)
			{
			try 
				{
				futures[t].get();
				} 
			catch (Exception ex) 
				{
				}
			}
		}

	public static void drawSubImageOnImage(BufferedImage destImage, BufferedImage srcImage, int offset_x, int offset_y, boolean clear)
		{
		// Copies pixels from destImage into srcImage: the first argument is read and the second is
		// written, and both must be int backed. Positive offsets shift the block right or down
		// within srcImage; negative ones skip that many leading rows or columns of destImage.
		int[] i2data = ((DataBufferInt)destImage.getRaster().getDataBuffer()).getData();
		int[] i3data = ((DataBufferInt)srcImage.getRaster().getDataBuffer()).getData();
		int width = destImage.getWidth();
		int height = destImage.getHeight();
		int width2 = srcImage.getWidth();
		int height2 = srcImage.getHeight();
		
		int row_count = height;

		// row_count is the number of rows that fit in both images after the shift: heights 100 and
		// 80 with offset_y 10 give 70.
		if(offset_y > 0)
			{
			if((row_count + offset_y) > height2)
				row_count = height2 - offset_y;
			}
		if(offset_y < 0)
			row_count = height + offset_y;
		if(row_count > height2)
			row_count = height2;

		if(row_count > height)
			row_count = height;

		
		int col_count = width;
		if(offset_x > 0)
			{
			if( (col_count + offset_x) > width2)
				col_count = width2 - offset_x;
			}
		if(offset_x < 0)
			col_count = width + offset_x;

		if(col_count > width2)
			col_count = width2;

		if(col_count > width)
			col_count = width;
		
		if(clear)
			{
			// Clearing copies the zero row over every row of srcImage, growing the row first when
			// srcImage is wider.
			if(m_BlankBuffer == null || m_BlankBuffer.length < width2)
				m_BlankBuffer = new int[width2];
			for(int j=0; j < height2; j++ )
				System.arraycopy( m_BlankBuffer, 0, i3data, j*width2, width2);
			}
		
		if(row_count > 0 && col_count > 0)
			{
			int src_start_row=0;
			if(offset_y < 0)
				src_start_row = -offset_y;
			int dest_start_row=0;
			if(offset_y > 0)
				dest_start_row = offset_y;

			int src_start_col = 0;
			if(offset_x < 0)
				src_start_col = -offset_x;
			int dest_start_col=0;
			if(offset_x > 0)
				dest_start_col = offset_x;

			for(int r=0; r<row_count; r++)
				{
				// Each row is located with its own image's width, since the two images may differ
				// in width.
				int src_offset = (src_start_row + r) * width + src_start_col;
				int dest_offset = (dest_start_row + r) * width2 + dest_start_col;
				System.arraycopy( i2data, src_offset, i3data, dest_offset, col_count);
				}
			}
		else
			System.out.println("ImageTools:drawSubImageOnImage:no cols/rows to copy:" + col_count + "/" + row_count);
		}	
	
	/**
	 * Copies band 0 of a grey source into the first three bands of the destination and sets band 3
	 * to 255 when it exists. Sizes must match, or false is returned. Sample-by-sample writes work
	 * for any destination layout with at least three bands.
	 */
	public static boolean convertBW8toColor( BufferedImage bSrc, BufferedImage cDst )
		{
		if(bSrc == null || cDst == null)
			return false;
		if(bSrc.getWidth() != cDst.getWidth() || bSrc.getHeight() != cDst.getHeight())
			return false;
		WritableRaster tg = cDst.getRaster();
		Raster sg = bSrc.getData();
		int[] data1 = new int[1];
		int w = bSrc.getWidth();
		int h = bSrc.getHeight();
		for (int i=0;i<w;i++)
			for(int j=0;j<h;j++)
				{
				sg.getPixel(i,j,data1);
				tg.setSample(i, j, 0, data1[0]);
				tg.setSample(i, j, 1, data1[0]);
				tg.setSample(i, j, 2, data1[0]);
				if(tg.getNumBands() > 3)
					tg.setSample(i, j, 3, 255);
				}
		return true;
		}
	
	
	
	public static CImage createMFCImageFromSingleFrames(LinkedList<CDecodedImage> decodedImages, CPatient patient)throws Throwable
		{
		// Needs at least two slices, since the second is read. Builds one CBCT volume CImage from
		// the sorted slices, keeping the first slice's info and attributes, the patient's ID and
		// updated volume sizes, and removing the image instance UID.
		Collections.sort(decodedImages, new CDecodedImageZComparator(false) );
		CDecodedImage im0 = decodedImages.getFirst();
		CDecodedImage im1 = decodedImages.get(1);
		int width = im0.getWidth();
		int height = im0.getHeight();
		int slices = decodedImages.size();
		int scaledFrames=slices;
		double thickness = im0.getCImage().getDoubleAttrib(CImage.AT_SLICE_THICKNESS);
		double pixelSize_mm = im0.getCImage().getPixelSize_mm();
		double zscale = 1;
		// First minus last z after sorting; only a positive value drives the second frame count
		// below.
		double zrange = im0.getZCoord() - decodedImages.getLast().getZCoord();
		
		System.out.println("Z1 " + im0.getZCoord() + " Z2 " + decodedImages.getLast().getZCoord() +"  Thickness " + thickness + ":zrange:" + zrange);
		System.out.println("SIUID:" + im0.getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID) + ":SN:" + im0.getCImage().getStringAttrib(CImage.AT_SERIES_NUMBER));
		
		// When both of the first two slices report a positive slice location, their distance
		// replaces the stored thickness if the two differ by more than 0.001.
		if(im0.getCImage().getIntAttrib(CImage.AT_SLICE_LOCATION) > 0 && im1.getCImage().getIntAttrib(CImage.AT_SLICE_LOCATION) > 0)  // spatial location
			{
			double z0 = im0.getCImage().getDoubleAttrib(CImage.AT_SLICE_LOCATION);			
			double z1 = Math.abs(im1.getCImage().getDoubleAttrib(CImage.AT_SLICE_LOCATION) - z0);
			if(z1 > 0)
				{
				if(Math.abs(z1-thickness) > 0.001)
					{
					thickness = z1;	
					}
				}
			}
		
		
		
		// Thickness 0.5 and pixel size 0.25 give zscale 2, so 100 slices become 200 frames.
		if(thickness > 0 && pixelSize_mm > 0)
			{
			zscale = thickness/pixelSize_mm;
			scaledFrames=(int)(zscale*slices);
			System.out.println("scaledFrames1:" + scaledFrames + ":zscale:" + zscale);

			}
		// A positive zrange overrides that: the range plus one thickness, in pixels, rounded.
		// zrange 49.5 with thickness 0.5 and pixel 0.25 gives 200 frames and zscale 2 for 100
		// slices.
		if(zrange > 0)
			{
			zrange += thickness;
			scaledFrames = (int)(zrange/pixelSize_mm+0.5);
			zscale = (zrange/pixelSize_mm)/(double)slices;
			System.out.println("scaledFrames2:" + scaledFrames + ":zscale:" + zscale);

			}
	
		short[][] data = null;
		// When the count is unchanged, each slice's own buffer becomes a frame, and the slice's
		// image and CImage data are released once the array is taken.
		if(slices == scaledFrames)
			{
			data = new short[scaledFrames][];
			System.out.println("ImageTools:createMFCImageFromSingleFrames:using source frames as they are");
			}
		else
			data = new short[scaledFrames][width*height];
		
		int frameSize = width*height;
		int base = 0;
		
		CDecodedImage[] decodedImages2 = new CDecodedImage[decodedImages.size()];
		int p=0;
		for(CDecodedImage im: decodedImages)
			{
			decodedImages2[p] = im;
			p++;
			}

		if(slices == scaledFrames)
			{
			p=0;
			for(CDecodedImage im: decodedImages)
				{
				data[p] = getArray16(im.getImage());
				p++;
				base+= frameSize;
				im.getCImage().resetImageData();
				im.setImage( null );
				}
			}
		else
			{
			
			p=0;		
			// Frames stop before scaledFrames - zscale so that z_2 = z_1 + 1 stays inside the
			// slice array; the remaining frames stay zero.
			for(int z=0,z_count=(int)(scaledFrames-zscale);z<z_count;z++)
				{
				// Linear blend: with zscale 2, frame 2 is slice 1 alone, and frame 3 mixes slices
				// 1 and 2 at 0.5 each.
				int z_1 = (int)(z/zscale);
				int z_2 = z_1+1;
				double z_f1 = 1.0-(((double)z-z_1*zscale)/zscale);
				double z_f2 = 1.0 - z_f1;
				
				short[] frame1 = getArray16(decodedImages2[z_1].getImage());
				short[] frame2 = getArray16(decodedImages2[z_2].getImage());
				for(int q=0;q<frameSize;q++)
					data[p][q] = (short)(z_f1*frame1[q] +  z_f2*frame2[q]);
				p++;
				base+= frameSize;
				}
			}

		// The frame arrays are handed to RawImage as they are.
		RawImage rawImage = new RawImage(width, height, scaledFrames, data, null);
		ImageInfo info = new ImageInfo(im0.getImageInfo());
		info.setImageSubType(CImage.IST_3D_IMAGE);
		info.setImageType(CImage.TYPE_CBCT);
		info.setPatientID(patient.getPersonID());
		CImage im = new CImage(info, null);
		im.setRawImage(rawImage);
		im.setAttributes(im0.getCImage().cloneAttributes());
		im.setImageParams( im0.getCImage().getImageParams() );
		ImageAttrib sopInstanceUid = im.getAttrib(CImage.AT_IMAGE_INSTANCE_UID);
		im.replaceAttribute(CImage.AT_VOLUME_WIDTH, width);
		im.replaceAttribute(CImage.AT_VOLUME_HEIGHT, height);
		im.replaceAttribute(CImage.AT_VOLUME_FRAMES, scaledFrames);
		
		// A failure to remove the UID is only logged.
		if(sopInstanceUid != null)
			{
			LinkedList<ImageAttrib> attrs = im.getAttributes();
			try
				{
				attrs.remove( sopInstanceUid );
				}
			catch(Exception x)
				{
				RxLogWriter.writeLogMsg("ImageTools:createMFCImageFromSingleFrames() - SOPInstanceUID couldn't be removed from created MF CT image - " + x.getMessage(),true);
				}
			}

		return im; 
		}

	/**
	 * Groups image by its stack ID tag
	 * @param imgs 		list of images
	 * @param sNoStack 	key to be used in case the image has no stack info.
	 * @return HashMap containging groups of images corresponding to their StackIDs
	 */
	public static HashMap<String, ArrayList<CImage>> groupStackImages(
			AbstractList<CImage> imgs,
			String sNoStack)
	{
		// A null list gives null rather than an empty map.
		if (imgs == null) return null;
		HashMap<String, ArrayList<CImage>> map = new HashMap<String, ArrayList<CImage>>();
		ImageAttrib iAttr;
		for(CImage img : imgs)
		{
			// Images with the AT_SMARTPAN_INSTANCE_UID attribute are grouped by its string value;
			// the others go under sNoStack, or are dropped when sNoStack is null.
			iAttr = img.getAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
			if(iAttr != null)
			{
				String sStackId = iAttr.getStringValue();
				if(map.containsKey( sStackId ))
				{
					ArrayList<CImage> list = map.get( sStackId );
					list.add( img );
				}
				else
				{
					ArrayList<CImage> list = new ArrayList<CImage>();
					list.add( img );
					map.put( sStackId, list );
				}
			}
			else
			{//does not have stack ID
				// Do grouping by 'NO_STACK' to identify it has no stack
				if (sNoStack != null)
				{
					ArrayList<CImage> list = map.get( sNoStack );
					if (list == null)
						list = new ArrayList<CImage>();
					list.add(img);
					map.put( sNoStack, list );
				}
			}

		}
		return map;
	}

	/**
	 * Only keeps single images from a group of STACKs
	 * @param imgs	list of images
	 * @return list of only single images
	 */
	public static LinkedList<CImage> keepOnlySingleImageFromStacks(AbstractList<CImage> imgs){
	// Unstacked images are all kept, while each stack contributes one image.
	if (imgs == null) return null;
	// An image whose stack value is itself NO_STACK lands in the unstacked bucket and is kept with
	// those.
	String sNoStackKey = "NO_STACK";
	HashMap<String, ArrayList<CImage>> map = groupStackImages(imgs, sNoStackKey);
		LinkedList<CImage> listImgs = new LinkedList<CImage>();
		if (map != null)
		{
			// HashMap order is unspecified, so the output does not follow the input order.
			for(String sStackId : map.keySet()){
				if (sStackId.equals(sNoStackKey))
				{
					ArrayList<CImage> listNoStackImages = map.get(sStackId);
					if (listNoStackImages != null)
						listImgs.addAll(listNoStackImages);
				}
				else
				{
					ArrayList<CImage> list = map.get(sStackId);
					// The first image in input order stands for its stack.
					if (list != null && list.size() > 0)
						listImgs.add(list.get(0));
				}
			}
		}
		return listImgs;
	}

		public static LinkedList<ImageInfo>	extractImageInfosFromCImage(AbstractList<CImage> imgs)
			{
			LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>();
			if(imgs != null)
			for(CImage img: imgs)
				infos.add(img.getImageInfo());
			return infos;
			}

		public static LinkedList<ImageInfo>	extractImageInfosFromCDecodedImage(AbstractList<CDecodedImage> imgs)
			{
			LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>();
			if(imgs != null)
			for(CDecodedImage img: imgs)
				infos.add(img.getImageInfo());
			return infos;
			}
		
		public static LinkedList<CImage>	extractCImagesFromCDecodedImage(AbstractList<CDecodedImage> imgs)
			{
			// A null list gives an empty list, and entries without a CImage are skipped.
			LinkedList<CImage> cimages = new LinkedList<CImage>();
			if(imgs != null)
			for(CDecodedImage img: imgs)
				{
				CImage im = img.getCImage();
				if(im != null)
					cimages.add(im);
				}
			return cimages;
			}

	/**
	 * Inverts every channel through a lookup table of 255 - i, into an RGB image.
	 */
	public static BufferedImage invertImage(BufferedImage source)
		{
        byte [] cust1 = new byte[256];
        for(int i=0;i<256;i++)
        	cust1[i] = (byte)(255-i);

        BufferedImageOp op = new LookupOp(new ByteLookupTable(0 , cust1), null);
		int width = source.getWidth(null);
		int height = source.getHeight(null);
		// The result is always INT_RGB.
		BufferedImage ret = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		op.filter(source, ret);
		return ret;
		}

	public static BufferedImage createTransparentImage(		   
			   BufferedImage img1,
			   final int transparency,
			   final int selectedLutIndex,
			   final int [] smoothLutArray,
			   final Point2D[] pseudoPoints,
			   final Color[] pseudoColors
			   ) 
		{
		// When selectedLutIndex is past the end of smoothLutArray, the threshold stays 0.
		int min_limit = 0;
		if( smoothLutArray.length > selectedLutIndex)
			min_limit = smoothLutArray[selectedLutIndex];

		for(int i=0;i<img1.getWidth();i++)
			for(int j=0;j<img1.getHeight();j++)
				{
				// Compares the packed ARGB value as a signed int and writes zero back into img1,
				// so the caller's image changes.
				int v = img1.getRGB(i,j);
				if( v < min_limit )
					img1.setRGB(i, j, 0);
				}

		int w1 = img1.getWidth();
		int h1 = img1.getHeight();
		BufferedImage image2 = new BufferedImage(w1, h1, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image2.getGraphics();
		g.drawImage(img1, 0,0, null);
			
		// Pseudo-colours the ARGB copy with the default 2D points; pseudoPoints itself is not
		// passed on.
		BufferedImage pseudoImage = image2;
		BufferedImage resultImg = new BufferedImage(pseudoImage.getWidth(), pseudoImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
		PseudoColors.getPseudoImageInt(pseudoImage, resultImg, PseudoColors.getDefaultPseudoPointsFor2D(), pseudoColors);

		// The colour of LUT value 0 becomes the marker that the filter below turns transparent.
		int markerRGB = PseudoColors.getLutValue(0, PseudoColors.getDefaultPseudoPointsFor2D(), pseudoColors)  ;
		final Color markerColor = new Color(markerRGB);
        ImageFilter filter = new RGBImageFilter() 
        	{
            public int markerRGB = markerColor.getRGB() | 0xFF000000;
            public final int filterRGB(int x, int y, int rgb) 
            	{
            	// Ignoring alpha, a pixel equal to the marker becomes fully transparent. The
            	// others keep only the alpha bits present in transparency: 0x80 turns alpha 0xFF
            	// into 0x80.
            	if ((rgb | 0xFF000000) == markerRGB) 
            		return 0x00FFFFFF & rgb;
            	else
            		return rgb & (transparency << 24 | 0x00FFFFFF);
            	}
        	};

        ImageProducer filteredImgProd = new FilteredImageSource(resultImg.getSource(), filter);
        Image logo = Toolkit.getDefaultToolkit().createImage(filteredImgProd);
        BufferedImage result = new BufferedImage(resultImg.getWidth(null), resultImg.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D surface = result.createGraphics();
        surface.drawImage(logo, 0,0, null);
        surface.dispose();
        return result;
		}
	
	public static BufferedImage createThresholdImage(BufferedImage bi)
	{
		final Color min = Color.BLACK;
		final Color max = Color.ORANGE;


		// Bounds come from Color.BLACK and Color.ORANGE, which is (255,200,0), so only pixels with
		// blue 0 and green up to 200 match.
		final int r1 = min.getRed();
		final int g1 = min.getGreen();
		final int b1 = min.getBlue();
		 
		final int r2 = max.getRed();
		final int g2 = max.getGreen();
		final int b2 = max.getBlue();
        ImageFilter filter2 = new RGBImageFilter()
        	{
			public final int filterRGB(int x, int y, int rgb)
				{
				int r = (rgb & 0xFF0000) >> 16;
				int g = (rgb & 0xFF00) >> 8;
				int b = (rgb & 0xFF);
				// Matching pixels keep their colour bits but lose all alpha, so they become
				// transparent; the rest pass through unchanged.
				if((r >= r1) && (r <= r2) && (g >= g1) && (g <= g2) && (b >= b1) && (b <= b2))
					return (rgb & 0xFFFFFF);
				else
					return rgb;
				}
			};
			
        ImageProducer filteredImgProd2 = new FilteredImageSource(bi.getSource(), filter2);
        Image logo2 = Toolkit.getDefaultToolkit().createImage(filteredImgProd2);
        BufferedImage result2 = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D surface2 = result2.createGraphics();
        surface2.drawImage(logo2, 0,0, null);
        surface2.dispose();
        return result2;
	}

	public static void applyCustomPreprocessOps(CImage image)
	{
		// Appends every operation returned for the image type's settings key, in order; a null
		// list adds nothing.
		int nPrID = getCustomPreprocessingSettingsKey(image.getImageType(), image.getImageSubType());
		LinkedList<CImageOp> ops = PreprocessParamCoder.getCustomImagePreprocessing(nPrID);
		if(ops != null)
		for(CImageOp op : ops)
			image.addImageOp(op);
	}
	
	public static void addPreprocessOp( CImage image, int nGdDefKeyGamma, int nGnDefKeyContrast, int nGnDefKeyUsm, int nGdDefKeyBilateral, int nGnDefKeyAdaptive)
	{
		// Adds up to three operations in a fixed order: levels, median, unsharp mask. Gamma must
		// lie in [0.15, 1.0) to add levels, so the default 1.0 adds nothing.
		double gamma = RxSettings.getGD( nGdDefKeyGamma, 1.0d);
		if(gamma >= 0.15 && gamma < 1.0)
		{
			CImageOp op = new CImageOp(CImageOp.OP_LEVELS);
			op.setGamma(gamma);
			image.addImageOp(op);
		}
		if(RxSettings.getGN( nGnDefKeyAdaptive, 0)> 0)
		{
			image.addImageOp(new CImageOp(CImageOp.OP_MEDIAN));
		}
		if(RxSettings.getGN( nGnDefKeyContrast, 0)> 0 )
		{
			// The radius comes from the nGnDefKeyUsm key, default 2, and the amount from
			// nGdDefKeyBilateral, default 1.1.
			int radius = RxSettings.getGN( nGnDefKeyUsm, 2);
			double scale = RxSettings.getGD( nGdDefKeyBilateral, 1.1d);
			CImageOp op = new CImageOp(CImageOp.OP_UNSHARP_MASK);
			op.setFilterRadius(radius);
			op.setFilterAmount(scale);
			image.addImageOp(op);
		}
	}
	
	public static int getCustomPreprocessingSettingsKey(int imageType, int imageSubType)
	{
		// Each image type has a fixed settings key, with separate keys for the subtypes tested;
		// any other type gives -1.
		if(imageType == CImage.TYPE_PAN)
		{
			if(imageSubType == CImage.IST_PAN_BITEWING)
				return 1340;
			return 1310;
		}
		else if(imageType == CImage.TYPE_CEPH)
		{
			return 1330;
		}
		else if(imageType == CImage.TYPE_INTRA)
		{
			if(imageSubType == CImage.IST_PROSCANNER)
				return 1350;
			return 1320;
		}
		return -1;
	
	}

	public static byte[] readAndScaleImage(String sFileName, byte[] bytes, RawImage rawImage, int nStack, BufferedImage canvas, boolean zoomToFill, boolean draw3dIcon, boolean drawPng, int nTotalLayers)
	{
		try
		{
			// Returns PNG bytes. From rawImage, a slice is averaged with its neighbours into 8-bit
			// grey; otherwise bytes or the file are decoded. The image is drawn onto canvas and
			// canvas is encoded. Any exception returns the bytes passed in.
			BufferedImage sourceImage = null;
			if (rawImage != null)
			{
				int iSlice = nStack;
				short[] slice = rawImage.getData16()[iSlice];

				short[] sliceBefore = null;
				// nTotalLayers adds neighbours in the order +1, -1, -2, +2, and each only when
				// that slice exists.
				if(nTotalLayers > 1 && iSlice < rawImage.getData16().length-1)
					sliceBefore = rawImage.getData16()[iSlice+1];

				short[] slice1After = null;
				if(nTotalLayers > 2 && iSlice > 0)
					slice1After = rawImage.getData16()[iSlice-1];

				short[] slice2After = null;
				if(nTotalLayers > 3&& iSlice > 1)
					slice2After = rawImage.getData16()[iSlice - 2];

				short[] slice2Before = null;
				if(nTotalLayers > 4 && iSlice < rawImage.getData16().length-2)
					slice2Before = rawImage.getData16()[iSlice+2];

				byte[]img8 = new byte[slice.length];
				for(int i=0;i< slice.length;i++)
				{
					int deg=1;
					short val = slice[i];
					if(sliceBefore != null)
					{
						val+=sliceBefore[i];
						deg++;
					}

					if(slice1After != null)
					{
						val+= slice1After[i];
						deg++;
					}
					if(slice2After != null)
					{
						val+=slice2After[i];
						deg++;
					}
					if(slice2Before != null)
					{
						val+= slice2Before[i];
						deg++;
					}
					// A lone sample of 3000 gives 3000/15 = 200; a negative -400 first becomes 600
					// and then 40; results above 255 are capped.
					if(deg>1)
						val /= deg;
					if(val < 0)
						val += 1000;
					val /= 15;
					if(val > 255)
						val = 255;
					img8[i]= (byte)val;
				}

				sourceImage = ImageTools.createGrayscaleImage(rawImage.getWidth(), rawImage.getHeight(), img8);
				// Without drawPng the grey slice is returned as PNG straight away and canvas is
				// left untouched.
				if(!drawPng)
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(sourceImage, "png", baos);
					bytes = baos.toByteArray();
					baos.close();
					return bytes;
				}
			}
			else
			{
				if (bytes != null)
					sourceImage = ImageIO.read(new ByteArrayInputStream(bytes));
				else
					sourceImage = ImageIO.read(new File(sFileName));
			}

			// An undecodable file or byte array gives null.
			if(sourceImage == null)
				return null;
			int bitDepth = ImageTools.getBitDepth(sourceImage);
			// Depths 9 to 23, such as 16-bit grey, are reduced to 8 bits; 24-bit colour is drawn
			// as it is.
			if(bitDepth > 8 && bitDepth < 24)
				sourceImage = ImageTools.scale16to8(sourceImage);

			Graphics2D g2 = canvas.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int h = canvas.getHeight();
			int w = canvas.getWidth();
			Color gray = new Color( 64,64,64, 255 );
			g2.setBackground(gray);
			// The background is cleared to opaque dark grey, so letterbox areas are not
			// transparent.
			g2.clearRect(0, 0, w, h);

			if(zoomToFill)
			{
				//draw squared image
				int width = sourceImage.getWidth( );
				int height = sourceImage.getHeight( );

				int srcSize1 = 0;
				int srcSize2 = 0;
				int srcX = width;
				int srcY = height;
				// Crops the largest centred square and stretches it over the whole canvas, as in
				// getRoundedScaledImage.
				if( width <= height )
				{
					srcX = 0;
					srcSize1 = width;
					srcY = ( height - width ) / 2;
					srcSize2 = width;
				}
				else
				{
					srcY= 0;
					srcSize2 = height;
					srcX = ( width - height ) / 2;
					srcSize1 = height;
				}
				g2.drawImage(sourceImage, 0, 0, w, h, srcX, srcY, srcX+srcSize1, srcY + srcSize2, null );
			}
			else
			{
				// Fits by the longer side: 400x200 on a 100x100 canvas becomes 100x50, drawn 25
				// pixels down.
				double hratio = w;
				double vratio = h;
				double scale;

				double width = sourceImage.getWidth( );
				double height = sourceImage.getHeight( );
				if(width > height)
					scale = hratio / width;
				else
					scale =  vratio / height;
				int newW = (int)(scale*width);
				int newH = (int)(scale*height);
				g2.drawImage(sourceImage, (w-newW)/2, (h-newH)/2, newW, newH, null );
			}
			if(draw3dIcon)
				{
				int offsetX = 2;
				int offsetY = 2;
				int iconSize = 20;
				// Icon coordinates are scaled by 1.5, so the 20-pixel circle covers 30 canvas
				// pixels.
				g2.scale(1.5d, 1.5d);
				g2.setStroke(new BasicStroke(2f));
				Color fillColor = new Color(128,128,128,148);
				Color borderColor = new Color(0,0,0,148);
				g2.setColor(fillColor);
				g2.fillOval(offsetX, offsetY, iconSize, iconSize);
				g2.setColor(borderColor);
				g2.drawOval(offsetX, offsetY, iconSize, iconSize);
				g2.drawLine(offsetX+5,offsetY + 6, offsetX+5+10, offsetY + 6);
				g2.drawLine(offsetX+5,offsetY + 6 + 4, offsetX+5+10, offsetY + 6 +4);
				g2.drawLine(offsetX+5,offsetY + 6 + 8, offsetX+5+10, offsetY + 6+8);
				offsetY += iconSize +4;
				g2.scale(1.d, 1.d);
				}
			g2.dispose();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(canvas, "png", baos);
			bytes = baos.toByteArray();
			baos.close();

		}
		catch( Exception ex )   			
		{
		}
		return bytes;
	}

	public static BufferedImage createCopy(BufferedImage source) 
	{
		// Redraws into a new INT_ARGB image, converting any layout; unlike deepCopy, the colour
		// model is not kept.
		BufferedImage copy = new BufferedImage(source.getWidth(),
		                source.getHeight(),
              BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0,0, null);
		g.dispose();
		return copy;
	}
	
	public static BufferedImage deepCopy(BufferedImage bi) 
	{
		if(bi == null)
			return null;
		ColorModel cm = bi.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		// copyData(null) allocates a new raster with the source's layout and copies the samples,
		// so the copy shares no pixels with bi but keeps its colour model; properties are not
		// carried over.
		WritableRaster raster = bi.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}
	
	public static short[] convertRgbToYCrCb(short[] srcBands )
	{
		// Converts one R,G,B triple in 0 to 255 into Y, Cb, Cr in that order, clamped to 0 to 255.
		// White gives Y 235 and both chroma values 128.
		short[] rgb = new short[] {srcBands[0], srcBands[1], srcBands[2]};
		short[] ycbcr = new short[] {0, 0, 0};
		ycbcr[0] = (short)( 0.257 * rgb[0] + 0.504 * rgb[1] + 0.098 * rgb[2] + 16.);
		ycbcr[1] = (short)(-0.148 * rgb[0] - 0.291 * rgb[1] + 0.439 * rgb[2] + 128.);
		ycbcr[2] = (short)( 0.439 * rgb[0] - 0.368 * rgb[1] - 0.071 * rgb[2] + 128.);
		
		for(int i=0;i<ycbcr.length;i++)
		{
			if(ycbcr[i] < 0)
				ycbcr[i] = 0;
			if(ycbcr[i] >255)
				ycbcr[i] = 255;
		}
		return ycbcr;
	}
	
	public static short[] convertYCrCbToRgb(short[] srcBands )
	{
		// Reverse conversion with the same band order: index 1 is Cb and index 2 is Cr. Y 235 with
		// both chroma at 128 gives 254,254,254, since the cast truncates 254.9.
		short[] ycbcr = new short[] {srcBands[0], srcBands[1], srcBands[2]};
		short[] rgb = new short[] {0, 0, 0};
		rgb[0] = (short)(1.164 *(ycbcr[0] - 16.) + 1.596 *(ycbcr[2] - 128.) );
		rgb[1] = (short)(1.164 *(ycbcr[0] - 16.) - 0.813 *(ycbcr[2] - 128.) - 0.392 * (ycbcr[1]-128.));
		rgb[2] = (short)(1.164 *(ycbcr[0] - 16.) + 2.017 *(ycbcr[1] - 128.));
		
		for(int i=0;i<rgb.length;i++)
		{
			if(rgb[i]< 0)
				rgb[i] = 0;
			if(rgb[i]>255)
				rgb[i] = 255;
		}
		return rgb;
	}
	
	public static BufferedImage[] convertToYUV(BufferedImage img)
	{
		// Splits an image into three grey planes holding Y, Cb and Cr. Pixels are read one at a
		// time through getRGB, so any source layout works.
		BufferedImage y = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage u = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage v = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		
		byte[]y_data = getArray8(y);
		byte[]u_data = getArray8(u);
		byte[]v_data = getArray8(v);
		
		int count_x = img.getWidth();
		int count_y = img.getHeight();
		
		int base = 0;
		short[] yuvs = new short[] {0, 0, 0};
		short[] rgbs = new short[] {0, 0, 0};
		
		for (int j = 0; j < count_y; j++) 
		{
			for (int i = 0; i < count_x; i++) 
			{
				base = (j) * count_x + (i);
				if( base >= y_data.length)
					continue;
				
				int rgb = img.getRGB(i,j);

				rgbs[0] = (short)((rgb >> 16) & 0xff);
				rgbs[1] = (short)((rgb >> 8) & 0xff);
				rgbs[2] = (short)(rgb & 0xff);

				yuvs = convertRgbToYCrCb(rgbs);
				y_data[base] = (byte)yuvs[0];
				u_data[base] = (byte)yuvs[1];
				v_data[base] = (byte)yuvs[2];
			}
		}
		return new BufferedImage[]{y, u, v};
	}

	public static BufferedImage convertFromYUV(BufferedImage yi, BufferedImage ui, BufferedImage vi)
	{
		// Rebuilds an opaque RGB image from three equal-size planes, using the first plane's size.
		BufferedImage img = new BufferedImage(yi.getWidth(), yi.getHeight(), BufferedImage.TYPE_INT_RGB);
		byte[]y_data = getArray8(yi);
		byte[]u_data = getArray8(ui);
		byte[]v_data = getArray8(vi);
		
		int count_x = img.getWidth();
		int count_y = img.getHeight();
		
		int base = 0;
		short[] yuvs = new short[] {0, 0, 0};
		short[] rgbs = new short[] {0, 0, 0};
		
		for (int j = 0; j < count_y; j++) 
		{
			for (int i = 0; i < count_x; i++) 
			{
				base = (j) * count_x + (i);
				if( base >= y_data.length)
					continue;
				
				yuvs[0] = (short)(y_data[base] & 0xff);
				yuvs[1] = (short)(u_data[base] & 0xff);
				yuvs[2] = (short)(v_data[base] & 0xff);
				rgbs = convertYCrCbToRgb(yuvs);

				// Components are clamped to 0 to 255, so shifting them into place cannot spill
				// into neighbouring bytes.
				int rgb = (0xff << 24) | (rgbs[0] << 16) | (rgbs[1] << 8) | (rgbs[2]);
				img.setRGB(i,j, rgb);
			}
		}
		return img;
	}
	
	public static JFrame showImageLut(String msg, short[] img, int w, int h, short[] lutTab)
	{
		// Every sample indexes lutTab directly, so it must be non-negative and below the table
		// length.
		short[]data = new short[img.length];
		for(int i=0;i<img.length;i++)
			data[i] = lutTab[img[i]];
		return showImage(msg, data, w, h);
	}
	
	public static JFrame showImage(String msg, short[] img, int w, int h)
	{
		return showImage(msg, img, w, h, null);
	}
	
	
	public static JFrame showImage(String msg, short[] img, int w, int h, JFrame frame)
	{
		// Wraps the samples as 16-bit grey, reduces them with scale16to8 and opens a preview. A
		// size that is not positive gives an empty frame that is never shown.
		if(w <= 0 || h<=0)
			return new JFrame();
		
		BufferedImage im1 = createGrayscaleImage16(w, h, img);
		if(im1 == null)
			return new JFrame();
		im1 = scale16to8(im1);
		if(im1 == null)
			return new JFrame();
		return showImage(im1, msg, frame);
	}

	public static JFrame showImage(String msg, int[] img, int w, int h, JFrame frame)
	{
		// img may have at most w*h entries; each is cut to its low 16 bits.
		short[]i2 = new short[w*h];
		for(int i=0;i<img.length;i++)
			i2[i] = (short)(img[i] & 0xffff);
		return showImage(msg, i2, w, h, frame);
	}
	
	
	public static void showImage(BufferedImage image, String msg)
	{
		showImage(image, msg, null);
	}
	
	public static JFrame showImage(BufferedImage image, String msg, JFrame frame)
	{
		// Opens a visible window titled with the message and sizes. Images over 800 pixels on a
		// side are shown reduced to fit 800x800, and a null image shows a text message instead.
		JFrame f = new JFrame();
		f.getContentPane().setLayout(new FlowLayout());
		String title = "";
		if(image != null)
			{
			f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			if(image.getWidth() > 800 || image.getHeight() > 800)
			{
				BufferedImage sourceImage = ImageTools.resizeImageWithAspectRatePreserved( image, 800, 800 );
				title = String.format( "%s (%d,%d) scaled to (%d,%d)", msg, image.getWidth(), image.getHeight(),sourceImage.getWidth(), sourceImage.getHeight() ); 
				image = sourceImage;
			}
			else
			{
				title = String.format( "%s (%d,%d)", msg, image.getWidth(), image.getHeight() ); 
			}
			f.getContentPane().add(new JLabel(new ImageIcon(image)));
			f.setSize(image.getWidth()+10, image.getHeight()+50);
			}
		else
			{
			title = String.format( "%s IMAGE IS NULL", msg ); 
			f.getContentPane().add(new JTextArea(title));
			f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			f.setSize(200,200);
			
			}
		f.setTitle(title);
		f.setLocation(200,200);
		f.setBackground(Color.WHITE);
		f.setVisible(true);
		// A random suffix keeps card names distinct when the same title repeats.
		if(frame != null)
			frame.add(f, title+Math.random());
		return f;
	}
	
	public static JFrame showImage1(BufferedImage image, String msg, JFrame frame)
	{
		JFrame f = new JFrame();
		// With a frame, the image goes in as a panel under a random card name, and the returned
		// JFrame stays empty and hidden; without one, a standalone window shows it.
		if(frame != null)
			{
			JPanel p = new JPanel();
			p.setLayout(new FlowLayout());
			p.add(new JLabel(new ImageIcon(image)));
			frame.add(p, msg+Math.random());
			}
		else
			{
			f.setTitle(msg);
			f.getContentPane().setLayout(new FlowLayout());
			f.getContentPane().add(new JLabel(new ImageIcon(image)));
			f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			f.setSize(image.getWidth()+10, image.getHeight()+50);
			f.setLocation(200,200);
			f.setBackground(Color.WHITE);
			f.setVisible(true);
			}
		return f;
	}
	
	/**
	 * JPanel that paints its own image at the origin. Each instance also makes its own hidden
	 * frame and a flow-layout panel that the add methods fill with child ImagePanels. As an inner
	 * class, creating one needs an enclosing ImageTools instance.
	 */
	public class ImagePanel extends JPanel
		{
		private BufferedImage image = null;
		private JFrame frame = null;
		private JPanel panel = null;

		public ImagePanel()
			{
			panel = new JPanel();
			panel.setLayout(new FlowLayout());
			frame = new JFrame();
			frame.setLayout(new CardLayout());
			}
		
		public ImagePanel(BufferedImage image)
			{
			panel = new JPanel();
			panel.setLayout(new FlowLayout());
			frame = new JFrame();
			frame.setLayout(new CardLayout());
			this.image = image;
			}
		
		public void add(BufferedImage image)
			{
			panel.add(new ImagePanel(image));
			}
		
		
		public void add(String msg, int[] img, int w, int h)
			{
			panel.add(new ImagePanel(ImageTools.createGrayscaleImage(w, h, img)));
			}
		
		
		
		/**
		 * The superclass paints the background first, so the image is drawn over a cleared area.
		 */
		@Override
		protected void paintComponent(Graphics g) 
			{
	    super.paintComponent(g);	
	    g.drawImage(image, 0, 0, null );	
			}
		}
	
	public static JFrame createImagePanel()
		{
		// Returns a hidden frame with CardLayout, the layout the showImage helpers add named cards
		// to.
		JFrame frame = new JFrame();
		frame.setLayout(new CardLayout());
		return frame;
		} 
	
	public static short[] maxFiltering( final short[] idata, int rs, int width, int height)
		{
		// Max filter over an rs x rs window on a 16-bit plane. Each window starts at column i -
		// rs/2 and row j - rs/2, and its maximum is stored at row j - rs/2, column i. Unvisited
		// positions stay 0, and since max starts at 0, negative samples never win.
		short[]out = new short[width*height];
		for(int j=rs/2;j<height-rs/2;j++)
			for(int i=rs/2;i<width-rs/2;i++)
				{
				short max = 0;
				for(int y=0;y<rs;y++)
					for(int x=0;x<rs;x++)
					{
						int index = (j-rs/2)*width+i-rs/2+y*width+x;
						short val = idata[index];
						if(val > max)
							max = val;
					}
				out[(j-rs/2)*width+i] = max;
				}
		return out;
		}

	public static BufferedImage createRoundIconImage(BufferedImage srcImg, int size)
	{
		BufferedImage srcImg1;
		srcImg1 = srcImg;
			//for scaling down by two times for better sampling
			BufferedImage imgL1 = new BufferedImage( srcImg1.getWidth()/2, srcImg1.getHeight()/2, BufferedImage.TYPE_INT_ARGB );
			// Three bilinear halvings leave an eighth of each side, so the source needs at least 8
			// pixels per side; a zero-size BufferedImage throws IllegalArgumentException.
			Graphics2D gl1 = imgL1.createGraphics();
			gl1.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
			gl1.drawImage( srcImg1, 0, 0, srcImg1.getWidth()/2, srcImg1.getHeight()/2, null );
			gl1.dispose();
			srcImg1 = imgL1;
			
			//for scaling down by two times for better sampling
			BufferedImage imgL2 = new BufferedImage( srcImg1.getWidth()/2, srcImg1.getHeight()/2, BufferedImage.TYPE_INT_ARGB );
			gl1 = imgL2.createGraphics();
			gl1.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
			gl1.drawImage( srcImg1, 0, 0, srcImg1.getWidth()/2, srcImg1.getHeight()/2, null );
			gl1.dispose();
			srcImg1 = imgL2;
			
			//for scaling down by two times for better sampling
			BufferedImage imgL3 = new BufferedImage( srcImg1.getWidth()/2, srcImg1.getHeight()/2, BufferedImage.TYPE_INT_ARGB );
			gl1 = imgL3.createGraphics();
			gl1.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
			gl1.drawImage( srcImg1, 0, 0, srcImg1.getWidth()/2, srcImg1.getHeight()/2, null );
			gl1.dispose();
			srcImg1 = imgL3;
			
			// The scaled image is fitted into a size x size square.
			int w = size;
			int h = size;
			int width1 = srcImg1.getWidth();
			int height1 = srcImg1.getHeight();

			//centre the image in a square
			int x =0;
			int y =0;
			double sf1, sf2;

			sf1 = (double)width1/w;
			sf2 = (double)height1/h;
			double sf = sf1;
			// x and y hold the difference between the sides; dividing by sf converts it to target
			// pixels, and half of it is the centring offset. For 200x100 into 50, sf is 4 and the
			// image is drawn 50x25 at y 12.
			if ( width1 < height1)
			{
				x = (height1 - width1);
				sf = sf2;
			}
			if ( height1 < width1)
			{
				y = (width1 - height1);
				sf = sf1;
			}

			BufferedImage result1 = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
			Graphics2D g2 = (Graphics2D) result1.getGraphics();
			g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);	
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

			g2.drawImage(srcImg1, (int)(x/2/sf), (int)(y/2/sf),w-(int)(x/sf), h-(int)(y/sf), null);
			
		
			//border
			float lineW = w/10;
			if ( lineW < 2)
				lineW = 2;
			g2.setStroke(new BasicStroke(lineW));
			Color customColor = new Color( 0, 0, 0, 0 );
			g2.setColor( customColor );
			g2.setComposite( AlphaComposite.getInstance (AlphaComposite.DST_IN));
			// DST_IN with a transparent colour erases the pixels under the stroke, leaving a
			// rounded transparent border.
			g2.drawRoundRect( 1, 1, w-1, h-1, 15, 15 );

			g2.dispose();
			// Trims 4 pixels on the left and 3 on the top, right and bottom.
			return result1.getSubimage(4,3,result1.getWidth()-7,result1.getHeight()-6);
	}
	
	public static long getImageMemorySize( BufferedImage image )
	{
		// Element count times element bytes: a 100x100 INT_RGB image gives 10000 x 4 = 40000.
		if( image == null ) return 0;
		
		long memSize = 0;     
		DataBuffer dbuffer = image.getRaster().getDataBuffer();
		int sizeDB = DataBuffer.getDataTypeSize( dbuffer.getDataType() );
		memSize = dbuffer.getSize() * (sizeDB / 8);
		
		return memSize;
	}

	
	/**
	 * Mutable pair; the one-argument constructor puts the same value in both fields.
	 */
	public static class vec2
		{
		public double x, y;
		
		public vec2( double x)
			{
			this.x = x;
			this.y = x;
			}
		public vec2( double x, double y)
			{
			this.x = x;
			this.y = y;
			}
		}

		/**
		 * Four mutable doubles; RGBtoHCV uses them as scratch tuples whose fields hold
		 * intermediate values rather than colours.
		 */
		public static class vec4
			{
			public double r, g, b, a;
			
			public vec4()
				{
				}
			
			public vec4( double r, double g, double b, double a )
				{
				this.r = r;
				this.g = g;
				this.b = b;
				this.a = a;
				}
			
			public vec4( vec3 q, double a )
				{
				this.r = q.r;
				this.g = q.g;
				this.b = q.b;
				this.a = a;
				}
			}
		
		/**
		 * Mutable triple whose fields r, g, b also carry H, S, L or H, C, V in the conversion
		 * helpers.
		 */
		public static class vec3
			{
			public double r, g, b;
			
			public vec3()
				{
				}
			
			public vec3( double r )
				{
				this.r = r;
				this.g = r;
				this.b = r;
				}
			
			public vec3( double r, double g, double b )
				{
				this.r = r;
				this.g = g;
				this.b = b;
				}
			
			public vec3( vec3 o )
				{
				this.r = o.r;
				this.g = o.g;
				this.b = o.b;
				}
			}
		
		/**
		 * Clamps a in place and returns the same object.
		 */
		public static vec2 clamp(vec2 a, vec2 min, vec2 max) 
			{
			if (a.x < min.x) a.x = min.x;
			if (a.y < min.y) a.y = min.y;
			if (a.x > max.x) a.x = max.x;
			if (a.y > max.y) a.y = max.y;
			return a;
			}
		
		public static vec3 clamp(vec3 a, vec3 min, vec3 max) 
			{
			if (a.r < min.r) a.r = min.r;
			if (a.g < min.g) a.g = min.g;
			if (a.b < min.b) a.b = min.b;
			if (a.r > max.r) a.r = max.r;
			if (a.g > max.g) a.g = max.g;
			if (a.b > max.b) a.b = max.b;
			return a;
			}
		
		/**
		 * The min check runs first, so when min exceeds max the result is max: 5 clamped to 10..3
		 * gives 3.
		 */
		static double clamp(double a, double min, double max) 
			{
			if (a < min) a = min;
			if (a > max) a = max;
			return a;
			}
		
		static double saturate(double a) 
			{
			return clamp(a, 0.0, 1.0);
			}

		/**
		 * Fresh bounds are made on every call, while the argument itself is changed and returned.
		 */
		static vec2 saturate(vec2 a) 
			{
			return clamp(a, new vec2(0.0), new vec2(1.0));
			}
		
		static vec3 saturate(vec3 a) 
			{
			return clamp(a, new vec3(0.0), new vec3(1.0));
			}

		/**
		 * Maps a Kelvin temperature to RGB multipliers in 0 to 1, using separate curves at or
		 * below and above 6600 K.
		 */
		static vec3 ColorTemperatureToRGB(double temperatureK)
			{
			vec3 returnColor = new vec3();
			// Clamped to 1000 to 40000 and then divided by 100, so the branches below work in
			// hundreds of Kelvin.
			temperatureK = clamp(temperatureK, 1000, 40000) / 100;
			if (temperatureK <= 66)
				{
				returnColor.r = 1.0;
				returnColor.g = saturate(0.3900815787690196 * Math.log(temperatureK) - 0.6318414437886275);
				}
			else
				{
				double t = temperatureK - 60;
				returnColor.r = saturate(1.292936186062745 * Math.pow(t, -0.1332047592));
				returnColor.g = saturate(1.1298908608952942 * Math.pow(t, -0.0755148492));
				}
			// From 6600 K up, blue is 1; at 1900 K and below it is 0.
			if (temperatureK >= 66)
				returnColor.b = 1.0;
			else if (temperatureK <= 19)
				returnColor.b = 0.0;
			else
				returnColor.b = saturate(0.543206789110196 * Math.log(temperatureK - 10) - 1.19625408914);
			return returnColor;
			}
		
		/**
		 * HSL lightness, the average of the largest and smallest channel: (1, 0.5, 0) gives 0.5.
		 */
		public static double luminance( vec3 a ) 
			{
			double mi = Math.min(Math.min(a.r, a.g), a.b);
			double mx = Math.max(Math.max(a.r, a.g), a.b);
			return (mx + mi) / 2.0;
			}


		/**
		 * Piecewise-linear pure colour for a hue in 0 to 1: hue 0 gives (1,0,0) and 1/3 gives
		 * (0,1,0).
		 */
		public static vec3 HUEtoRGB(double hue)
			{
			double r = Math.abs(hue * 6.0 - 3.0) - 1.0;
			double g = 2.0 - Math.abs(hue * 6.0 - 2.0);
			double b = 2.0 - Math.abs(hue * 6.0 - 4.0);
			return saturate(new vec3(r,g,b));
			}
		

		/**
		 * Reads hue from r, saturation from g and lightness from b.
		 */
		public static vec3 HSLtoRGB(vec3 hsl)
			{
			vec3 rgb = HUEtoRGB(hsl.r);
			// The pure hue is centred on 0, scaled by chroma and shifted by lightness: hue 0,
			// saturation 1 and lightness 0.5 give red 1, green 0 and blue 0.
			double c = (1.0 - Math.abs(2.0 * hsl.b - 1.0)) * hsl.g;
			rgb.r = (rgb.r - 0.5) * c;
			rgb.g = (rgb.g - 0.5) * c;
			rgb.b = (rgb.b - 0.5) * c;
			rgb.r += hsl.b;
			rgb.g += hsl.b;
			rgb.b += hsl.b;
			return rgb;
			}
			
		/**
		 * Returns hue, chroma and value in r, g and b. The two conditional swaps find the largest
		 * channel and pick the hue offset of its sector.
		 */
		public static vec3 RGBtoHCV(vec3 rgb)
			{
			vec4 p = (rgb.g < rgb.b) ? new vec4(rgb.b, rgb.g, -1.0, 2.0 / 3.0) : new vec4(rgb.g, rgb.b, 0.0, -1.0 / 3.0);
			vec4 q = (rgb.r < p.r) ? new vec4(p.r, p.g, p.a, rgb.r) : new vec4(rgb.r, p.g, p.b, p.r);
			// Pure red (1,0,0) gives chroma 1, hue 0 and value 1.
			double c = q.r - Math.min(q.a, q.g);
			double h = Math.abs(((q.a - q.g) / (6.0 * c + EPSILON) + q.b));
			return new vec3(h, c, q.r);
			}

		/**
		 * Lightness is value minus half the chroma; for pure red that is 0.5, with a saturation of
		 * about 1.
		 */
		public static vec3 RGBtoHSL(vec3 rgb)
			{
			vec3 hcv = RGBtoHCV(rgb);
			double l = hcv.b - hcv.g * 0.5;
			double s = hcv.g / (1.0 - Math.abs(l * 2.0 - 1.0) + EPSILON);
			return new vec3(hcv.r, s, l);
			}

		/**
		 * Linear interpolation: a of 0 gives x, 1 gives y, and 0.25 between 2 and 6 gives 3.
		 */
		public static double mix(double x, double y, double a) 
			{
			return x + a * (y - x);
			}

		/**
		 * Component-wise mix into a new vec3; neither input is changed.
		 */
		public static vec3 mix(vec3 x, vec3 y, double a) 
			{
			vec3 r = new vec3();
			double dr = y.r-x.r;
			r.r = x.r + a * dr;
			double dg = y.g-x.g;
			r.g = x.g + a * dg;
			double db = y.b-x.b;
			r.b = x.b + a * db;
			return r;
			}

		/**
		 * Tints an RGB triple on a 0 to 1 scale by a colour temperature, mixes the tint in by
		 * amount, then pulls lightness back toward the input's lightness by
		 * LUMINANCE_PRESERVATION.
		 */
		public static double [] convertTemp(double[]in, double temperature, double amount)
			{
			vec3 color = new vec3( in[0], in[1], in[2] );
			// With these arguments clamp returns the smaller of temperature and 40000, and
			// ColorTemperatureToRGB clamps again to 1000 to 40000.
			vec3  tempAdjust = ColorTemperatureToRGB(clamp(1000, 40000, temperature));
			double  l = luminance(color);
			vec3 result = new vec3();
			result.r = color.r * tempAdjust.r;
			result.g = color.g * tempAdjust.g;
			result.b = color.b * tempAdjust.b;
			result = mix(color, result, amount);
			vec3 resultHSL = RGBtoHSL(result);
			// Keeps the hue and saturation of the tinted colour but restores the lightness of the
			// input.
			resultHSL = new vec3(resultHSL.r, resultHSL.g, l);
			vec3 luminanceResult = HSLtoRGB(resultHSL);
			vec3 newResult = new vec3(mix(result, luminanceResult, LUMINANCE_PRESERVATION));

			return new double[] { newResult.r, newResult.g, newResult.b };
			}


		/**
		 * Crops a RawImage volume in place to a box given by a start point and a signed extent,
		 * both divided by dimid. The box is clamped to the volume; nothing changes when it covers
		 * the whole volume or is empty in x or y.
		 */
		public static void cropRawImage( RawImage data, Point3d start, Point3d end, int dimid )
			{

			// The int cast binds before the division, so coordinates are truncated first: 7.9 with
			// dimid 2 gives 3.
			int startX = (int)start.x/dimid;
			int startY = (int)start.y/dimid;
			int startZ = (int)start.z/dimid;

			int endX = (int)end.x/dimid;
			int endY = (int)end.y/dimid;
			int endZ = (int)end.z/dimid;

			int minX = startX;
			// end is an extent added to start; a negative one moves the start back, so start 10
			// with end -4 gives x 6 to 10.
			int dX=endX;
			if(dX < 0)
				{
				minX = minX + dX;
				dX = -dX;
				}
			int maxX = minX+dX;	
			int minY = startY;
			int dY=endY;
			if(dY < 0)
				{
				minY = minY + dY;
				dY= -dY;
				}
			int maxY = minY + dY;	
			int minZ = startZ;
			int dZ=endZ;
			if(dZ < 0)
				{
				minZ = minZ + dZ;
				dZ= -dZ;
				}
			int maxZ = minZ + dZ;	
			
			if(minX < 0)
				minX=0;
			if(minY < 0)
				minY=0;
			if(minZ < 0)
				minZ=0;
			
			if(maxX > data.getWidth())
				maxX = data.getWidth();
			if(maxY > data.getHeight())
				maxY = data.getHeight();
			if(maxZ > data.getNumFrames())
				maxZ = data.getNumFrames();

			System.out.println("Img3DModule:onExportImage:minX:" + minX + ":maxX:" + maxX + ":minY:" + minY + ":maxY:" + maxY + ":minZ:" + minZ + ":maxZ:" + maxZ );
			if( (minX == 0  &&  maxX == data.getWidth() && minY == 0 && maxY == data.getHeight() &&  minZ == 0 && maxZ == data.getNumFrames())
					|| (minX == maxX || minY == maxY))
				{System.out.println("Img3DModule:onExportImage:no cropping needed"); }
			else
				{
				int width = data.getWidth();
				int dstDepth = maxZ-minZ;
				int dstHeight = maxY-minY;
				int dstWidth = maxX - minX;
				// Each kept frame gets a new packed array of dstWidth*dstHeight samples, and
				// frames outside the z range are dropped.
				short[][] dstData = new short[maxZ-minZ][];
				for(int i=minZ;i<maxZ;i++)
					{
					short[] srcData = data.getData16()[i];
					short[] newData = new short[dstHeight * dstWidth];
					dstData[i-minZ] = newData;
					for(int j=minY;j<maxY;j++)
						{
						int jj = j-minY;
						for(int k=minX;k<maxX;k++)
							newData[jj*dstWidth + (k-minX)] = srcData[j*width + k];
						}
					}
				// Data and sizes are replaced together, so the RawImage stays consistent with its
				// new arrays.
				data.setData16(dstData);
				data.setWidth(dstWidth);
				data.setHeight(dstHeight);
				data.setNumFrames(dstDepth);
				}
			}		


		/**
		 * Encodes with the default PNG writer; an IOException is printed and gives null.
		 */
		public static byte[] ImagetoPNG(BufferedImage image)
		        {
			byte[] image_byte = null;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			// Generate "pure" PNG
			try 
				{
				ImageIO.write(image, "png", byteArrayOutputStream);
				image_byte=byteArrayOutputStream.toByteArray();
				} 
			catch (IOException e) 
				{
		         e.printStackTrace();
		        }

			return image_byte;
		    }

		public static byte[] ImagetoPNG(BufferedImage image, int resolutionInDPI)
		    {
			byte[] image_byte = null;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			// Obtain a writer for a PNG
			try 
				{
			    Iterator writers = ImageIO.getImageWritersByFormatName("png");
		  
			    ImageWriter writer = null;
			    IIOMetadata metadata=null;
			    ImageWriteParam param=null;
			    boolean found = false;
			    // Takes the first PNG writer whose default metadata is writable and supports the
			    // standard javax_imageio_1.0 tree.
			    while(writers.hasNext()) 
			    	{
			        writer = (ImageWriter)writers.next();
			        param = writer.getDefaultWriteParam();
					// createFromBufferedImageType throws for TYPE_CUSTOM images, which then end in
					// the catch and give null.
					ImageTypeSpecifier imageType = ImageTypeSpecifier.createFromBufferedImageType(image.getType());
					metadata = writer.getDefaultImageMetadata(imageType, param);
			        if (!metadata.isReadOnly() && metadata.isStandardMetadataFormatSupported()) 
			        	{
			        	found = true;
			            break;
			        	}
			    	}
			    if (!found)
			    	return image_byte;
    
			    	
			    // Standard metadata takes pixel size in millimetres: 300 DPI gives 300/25.4 =
			    // 11.81 dots per mm and a pixel size of about 0.0847 mm.
			    double dotsPerMilli = 1.0 * resolutionInDPI / 10 / 2.54;  
			    
				//Create Metadata
			    IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
			    horiz.setAttribute("value", Double.toString(1.0 / dotsPerMilli));

			    IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
			    vert.setAttribute("value", Double.toString(1.0 / dotsPerMilli));

			    IIOMetadataNode dim = new IIOMetadataNode("Dimension");
			    dim.appendChild(horiz);
			    dim.appendChild(vert);

			    IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
			    root.appendChild(dim);

			    // Merging into the writer's default metadata keeps its other entries and adds the
			    // pixel sizes.
			    metadata.mergeTree("javax_imageio_1.0", root);	
						
					// Write the image with the metadata
					ImageOutputStream iio = ImageIO.createImageOutputStream(byteArrayOutputStream);
					// The stream is closed even when writing fails, and the bytes are taken only
					// afterwards.
					try 
						{
						writer.setOutput(iio);
						writer.write(metadata, new IIOImage(image, null, metadata), param);
						} 	
					finally 
						{
						iio.close();
						}
					image_byte=byteArrayOutputStream.toByteArray();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			
			return image_byte;
		    }
}
