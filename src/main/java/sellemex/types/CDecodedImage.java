/*
 * Decodes the stored bytes or transfer image of one CImage into a BufferedImage and keeps a chain
 * of derived images: the original, a processed result, a scratch buffer the next operation writes
 * into, and a cached display image. decode() fills the original, and prepareImage() then derives
 * the bit depth, band count, maximum value and gray range, reformats colour images to int RGB and
 * builds the lookup table and its op. applyImageOp() runs one CImageOp on the processed image and
 * swaps the processed and scratch buffers, so the original is never a write target.
 * regenerateImage() rebuilds everything from the original by replaying rotation, mirroring and
 * every op with status 1. Undo and redo move ops between status 1 and status 5, then regenerate.
 */
package sellemex.types;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import sellemex.tools.CephFilter;
import sellemex.tools.Filter;
import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.tools.Lut;
import sellemex.tools.MedianFilter;
import sellemex.typesg.Annotation;
import sellemex.typesg.ImageInfo;


/**
 * Holds the decoded pixels of one CImage together with the buffers of its edit pipeline. Most
 * getters lazily decode or prepare on first use, so callers need not call decode() first.
 */
public class CDecodedImage 
{
	// member data:
	private CImage m_CImage;
	/**
	 * Decoded source pixels. Only decode, setImage, the reformat in prepareImage, scale16to12 and
	 * invertOrig replace or overwrite it, and regenerateImage always restarts from it.
	 */
	private BufferedImage m_OrigImage;
	/**
	 * Result of the ops applied so far, or null when none has run. applyImageOp and doFilter first
	 * alias it to m_OrigImage, so the code compares it by reference with the original before
	 * reusing it as a scratch buffer.
	 */
	private BufferedImage m_ProcessedImage;
	/**
	 * Destination for the next filter. After each op it holds the previous processed image, or
	 * null when that image was the original, so the original is never handed to a filter as its
	 * output.
	 */
	private BufferedImage m_TempImage;
	/**
	 * Cached image for drawing. It is cleared whenever the processed image changes and rebuilt
	 * lazily in getDisplayImage.
	 */
	private BufferedImage m_DisplayImage;
	/**
	 * Copy of the image that the last active op received, taken in regenerateImage only when that
	 * last op is a levels op.
	 */
	private BufferedImage m_LevelsImage;
	/**
	 * Highest sample value, taken from the raw data or measured with ImageStatistics. A value of 0
	 * means not yet computed, and getMaxValue then runs prepareImage.
	 */
	private int m_ImageMaxVal;
	/**
	 * Top of the working gray range: 255 for 8, 24 and 32 bpp, 65535 when the maximum value
	 * exceeds 4095, otherwise 4095. It sizes the LUT arrays in doLevelsOp and is the range for
	 * invert and contrast tables.
	 */
	private int m_MaxGray;
	/**
	 * Bit depth that selects the per-depth branches of doLevelsOp, the ceph filter and the 16-to-8
	 * display scaling.
	 */
	private int m_BitsPerPixel;
	private int m_NumBands;   // number of color bands in the original image.
	/**
	 * Type of the int RGB image produced by the last reformat in prepareImage, so that repeated
	 * prepareImage calls do not reformat the same image again.
	 */
	private int m_ReformattedType = -1;	
	/**
	 * Static, so it is shared by every instance. After the first reformat anywhere it holds the
	 * TYPE_INT_RGB type, and images of that type skip the reformat in all instances.
	 */
	private static int m_DefaultColorType = -1;
	private BufferedImage m_ImageThumbnail;
	/**
	 * Table built per bit depth by Lut.createLookupTable. The Lut.calc* methods refill it before
	 * m_LookupOp is used as the filter, so that op must see the refilled contents. It stays null
	 * for CBCT images with subtype IST_3D_IMAGE.
	 */
	private LookupTable 	 m_LookupTable;
	private LookupOp m_LookupOp;
	/**
	 * Set by addImageOp, rotateAndRegen and mirrorAndRegen, and cleared by setImage because a
	 * newly set image is the unedited baseline.
	 */
	private boolean m_Modified;
	
	private static final int MAX_WIDTH = 256;
	private static final int MIN_WIDTH = 16;
	private static final int MIN_BRIGHTNESS = -150;
	private static final int MAX_BRIGHTNESS = 150;
	private static final double PCT_LOW = 0.05;
	private static final double PCT_HIGH = 0.05;
	private static final double MIN_GAMMA = 0.15;
	private static final double MAX_GAMMA = 1.5;
	
	private byte[] m_LUTable8 = new byte[256]; // Contrast adjustment lookup table

	private boolean m_bSelected;
	private String m_EvaluationText;

	protected double m_ZCoord;
	public int m_WindowWidth;
	public int m_WindowCenter;
	
	/**
	 * Within this class these two flags are read only by undo, which reverts to the original when
	 * no active op is left, and by cloneImage.
	 */
	private boolean m_PseudoColorsEnabled = false;
	private boolean m_ShowStackFigure = false;
	private boolean m_OptimizeContrastEnabled = false;
	private boolean m_isArchived = false;
	/**
	 * Study this image belongs to. getIsInStudy only tests it against null.
	 */
	private CStudyImage m_isInStudy = null; 
	

    /**
     * Leaves every field at its default, including a null m_CImage. It can only be called from
     * inside this class.
     */
    private CDecodedImage() 
    {
        super();
    }
    
    /**
     * Copies the archived flag at construction. isArchived() reads the CImage again while one is
     * present, so this copy is used only after cleanup() nulls m_CImage.
     */
    public CDecodedImage(CImage cImage) 
    {
        super();
        m_CImage = cImage;
        this.m_isArchived = this.m_CImage.isArchived();
        
        init();
    }

    /**
     * Builds its own CImage from the info and bytes. The stored archived flag stays false on this
     * path.
     */
    public CDecodedImage(ImageInfo imageInfo, byte[] arrImage) 
	{
	  m_CImage = new CImage(imageInfo, arrImage);
	  init();
    }
    
    private void init() 
    {
        m_bSelected = false;
    }

    public void setIsInStudy (CStudyImage isInStudy) {
    	this.m_isInStudy = isInStudy;
    }
    
    public boolean getIsInStudy () {
    	return (m_isInStudy != null);
    }

    public CStudyImage getCStudy() {
    	return m_isInStudy;
    }
    
    public void setIsArchived(boolean b)
    {
    	m_isArchived = b;
    }
    
    /**
     * Prefers the live flag of the CImage and falls back to the stored copy when m_CImage is null,
     * for example after cleanup().
     */
    public boolean isArchived()
    {
    	if(m_CImage != null)
    		return m_CImage.isArchived();
    	else
    		return m_isArchived;
    }
	
	/**
	 * Decodes, releases the CImage image data afterwards, and lets prepareImage scale 16-bit data
	 * down to 12 bits.
	 */
	public boolean decode() throws Exception 
	{
		return decode(true);
	}
	public boolean decode(boolean clearImageRef) throws Exception 
	{
		return decode(clearImageRef, true);
	}

	/**
	 * Returns true at once when an original already exists, so repeated calls neither decode again
	 * nor rescale. Thumbnails are read as JPEG, other byte data with the format from ImageInfo
	 * (null when there is no ImageInfo), and without byte data the transfer image is used.
	 * prepareImage runs even when nothing was decoded, because raw images take their depth from
	 * the CImage raw data. The result only says whether an original image exists.
	 */
	public boolean decode(boolean clearImageRef, boolean scaleTo12Bpp) throws Exception 
	{
		if (m_OrigImage != null) return true;

		byte[] arrImage = m_CImage.getArrImage();
		if (arrImage != null) 
		{
			String format = null;
		    if(m_CImage.isThumbnail()) 
		    {
	          	format = "jpg";
		    }
		    else 
		    {
		    	ImageInfo imageInfo = m_CImage.getImageInfo();
		        if (imageInfo != null)
		        	format = imageInfo.getImageFormat();
		    }

		    m_OrigImage = IpFile.readAsBufferedImage(arrImage, format);
	    }
		else 
	    {
	        TransferImage tImage = m_CImage.getTransferImage();
	        if (tImage != null)
	        	m_OrigImage = tImage.getAsBufferedImage();
	    }

		if (clearImageRef) m_CImage.resetImageData();

		prepareImage(scaleTo12Bpp);
		
		return m_OrigImage != null;
	}
	
	/**
	 * Draws the cylinder twice, first in dark gray shifted by one pixel and then in red, which
	 * gives the outline a shadow. It paints directly into m_OrigImage, does nothing without an
	 * image, and prints any exception instead of throwing it.
	 */
	private void drawArchiveSymbol()
	{
		if(m_OrigImage == null)
			return;
		try
		{
			Graphics2D g2d = this.m_OrigImage.createGraphics();
			int w = this.m_OrigImage.getWidth();
			int h = this.m_OrigImage.getHeight();
			
			drawCylinder(g2d, Color.darkGray, w, h, 1, 1);
			drawCylinder(g2d, Color.red, w, h, 0, 0);
			
			g2d.dispose();
		}
		catch(Exception exc)
		{
			System.out.println("CDecodedImage: drawArchiveSymbol: ");
			exc.printStackTrace();
		}
	}
	
	// draws a cylinder outline near the top right corner of the image
	private void drawCylinder(Graphics2D g2d, Color color, int w, int h, int shiftX, int shiftY)
	{
		// get size
		int pixelSizeX = Math.round(w/5);
		// Integer division happens before Math.round, so these sizes are floors. With w=500 and
		// h=300: pixelSizeX=100, pixelSizeY=33 and diffY=50, and pixelSizeY stays 33 because it is
		// at most 50.
		int pixelSizeY = Math.round(pixelSizeX/3);
		int diffY = Math.round(h/6);
		if(pixelSizeY > diffY)
			pixelSizeY = diffY;
		// The body height equals the ellipse width and drops to h/6 when body plus cap would
		// exceed the image height. With w=500 and h=110: diffY=18, so pixelSizeY=18, and because
		// 100+18 > 110 the height becomes 18.
		int cylinderHeight = pixelSizeX;
		if(cylinderHeight + pixelSizeY > h)
			cylinderHeight = diffY;
		
		// setting stroke size for drawing. 
		float strokeSize = pixelSizeX/13;
	    // The stroke width is pixelSizeX/13 in integer math, so images narrower than 65 pixels get
	    // a zero-width stroke, which Java2D draws as the thinnest possible line.
	    Stroke pen = new BasicStroke(strokeSize);
	    
		// setting drawer parameters
		g2d.setStroke(pen);
		g2d.setColor(color);
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    
     	// The top margin equals the cap height, and the ellipse is placed so that the same margin
     	// is left on the right. With w=500: ax0=33 and ax3=500-33-100=367, so the ellipse spans
     	// 367..467. The shifts move the shadow copy, and a negative x falls back to w/2.
     	int ax0 = pixelSizeY + shiftY;
     	int ax3 = w - ax0 - pixelSizeX + shiftX;
     	if(ax3 < 0)
     		ax3 = Math.round(w/2) + shiftX;
     	
     	Ellipse2D el2D_up = new Ellipse2D.Float(ax3, ax0, pixelSizeX, pixelSizeY);
     	g2d.draw(el2D_up);
     	Ellipse2D el2D_dw = new Ellipse2D.Float(ax3, ax0 + cylinderHeight, pixelSizeX, pixelSizeY);
     	g2d.draw(el2D_dw);
     	
     	// for drawing lines, need get endpoints
     	Rectangle r1 = el2D_up.getBounds();
     	int x1 = (int)r1.getX();
     	int x2 = (int)(r1.getX() + r1.getWidth());
     	int y2 = (int)Math.round(r1.getY() + r1.getHeight()/2);
     	
     	Rectangle r2 = el2D_dw.getBounds();
     	int y3 = (int)Math.round(r2.getY() + r2.getHeight()/2);
     	
     	// draws two lines to make a cylinder
     	g2d.drawLine(x1, y2, x1, y3);
     	g2d.drawLine(x2, y2, x2, y3);
	}
	
	/**
	 * Replaces the original and drops the processed, scratch and display buffers, then recomputes
	 * the image properties only when the image is non-null.
	 */
	public void setImage(BufferedImage image) 
	{
            setImage(image, true);
        }

	public void setImage(BufferedImage image, boolean scaleTo12Bpp) 
	{
            m_OrigImage = image;
            m_ProcessedImage = null;
            m_TempImage = null;
            m_DisplayImage = null;
            if (m_OrigImage != null) prepareImage(scaleTo12Bpp);
            resetModifiedFlag();
	}
	
	/**
	 * Does not clear the display cache, so a caller must call resetDisplayImage before the new
	 * image is drawn.
	 */
	public void setProcessedImage(BufferedImage image) {
		m_ProcessedImage = image;
	}

	public BufferedImage getProcessedImage() {
		return m_ProcessedImage;
	}

	public BufferedImage getOrigImage() {
		return m_OrigImage;
	}

	public BufferedImage getLevelsImage() {
		return m_LevelsImage;
	}

	public RawImage getRawImage() {
		return m_CImage.getRawImage();
	}

	/**
	 * Returns the processed result once any op has run, otherwise the original, decoding on
	 * demand. A decode failure is printed and null is returned. decode(true) also releases the
	 * CImage data.
	 */
	public BufferedImage getImage() {
		if (m_ProcessedImage != null)
			return m_ProcessedImage;
		if (m_OrigImage == null) {
			try {
				decode(true);
			} catch (Exception exc) {
				exc.printStackTrace(System.out);
			}
		}
		return m_OrigImage;
	}

	/**
	 * One-band 16-bit images are reduced to 8 bits with ImageTools.scale16to8, other images are
	 * stored as given. A null argument leaves the cache unchanged.
	 */
	public void setDisplayImage(BufferedImage image) {
            if (image != null) {
                if (m_BitsPerPixel == 16 && m_NumBands == 1)
                    m_DisplayImage = ImageTools.scale16to8(image);
                else
                    m_DisplayImage = image;
            }
	}

	/**
	 * Builds the display image lazily, from the processed image first and then from the original.
	 * One-band 16-bit images go through scale16to8Int. In preview mode other originals are
	 * returned uncached and uncopied. Otherwise the original is copied, and that copy becomes both
	 * the processed and the display image, so later ops work on the copy. Without any image it
	 * prints a message and returns null.
	 */
	public BufferedImage getDisplayImage(boolean previewMode) {
            if (m_DisplayImage == null) {
                if (m_ProcessedImage != null) {
                    if (m_BitsPerPixel == 16 && m_NumBands == 1) {
                        m_DisplayImage = ImageTools.scale16to8Int(m_ProcessedImage);
                    } else {
                        m_DisplayImage = m_ProcessedImage;
                    }
                } else if (m_OrigImage != null) {
                    if (m_BitsPerPixel == 16 && m_NumBands == 1) {
						m_DisplayImage = ImageTools.scale16to8Int(m_OrigImage);
                    } else {
						if (previewMode)
							return m_OrigImage;
						// m_DisplayImage is always null at this point, so copyImageData receives a
						// null destination.
						m_ProcessedImage = ImageTools.copyImageData(m_OrigImage, m_DisplayImage, m_BitsPerPixel);
						m_DisplayImage = m_ProcessedImage;
                    }
                } else
                    System.out.println("CDecodedImage:getDisplayImage:m_OrigImage was null");
            }

            return m_DisplayImage;
	}

	public void resetDisplayImage() {
		m_DisplayImage = null;
	}

	/**
	 * Keeps the last annotation with status 1 and type 51 in list order. min/max normalise its
	 * corners, so for x1=200 and x2=50 the crop starts at x=50 with width 150. A zero width or
	 * height falls back to the whole display image. getSubimage shares pixel data with the display
	 * image and throws when the rectangle leaves its bounds.
	 */
	public BufferedImage getCropImage(boolean previewMode) {
            // Apply crop rect if any; the last active crop annotation is used.
            LinkedList<CAnnotation> annots = getCImage().getCAnnotations();
            CAnnotation cAnnot = null;
            if (annots != null) {
                Iterator<CAnnotation> it = annots.iterator();
                while (it.hasNext()) {
                    CAnnotation ca = it.next();
                    if (ca.getStatus() == 1 &&
                            ca.getType() == 51) {
                        cAnnot = ca;
                    }
                }
            }
            if (cAnnot != null) {
                Annotation annot = cAnnot.getAnnotation();
                int x1 = Math.min(annot.getX1(), annot.getX2());
                int x2 = Math.max(annot.getX1(), annot.getX2());
                int y1 = Math.min(annot.getY1(), annot.getY2());
                int y2 = Math.max(annot.getY1(), annot.getY2());
                int width = x2 - x1;
                int height = y2 - y1;
                if (width > 0 && height > 0) {
                    return getDisplayImage(previewMode).getSubimage(x1, y1, width, height);
                }
            }
            return getDisplayImage(previewMode);
	}

	/**
	 * Chooses the crop annotation exactly as getCropImage does but returns only the rectangle. The
	 * fallback uses getWidth and getHeight, so it is -1 by -1 when nothing has been decoded.
	 */
	public Rectangle getCropRectangle() {
            // Apply crop rect if any; the last active crop annotation is used.
            LinkedList<CAnnotation> annots = getCImage().getCAnnotations();
            CAnnotation cAnnot = null;
            if (annots != null) {
                Iterator<CAnnotation> it = annots.iterator();
                while (it.hasNext()) {
                    CAnnotation ca = it.next();
                    if (ca.getStatus() == 1 &&
                            ca.getType() == 51) {
                        cAnnot = ca;
                    }
                }
            }
            if (cAnnot != null) {
                Annotation annot = cAnnot.getAnnotation();
                int x1 = Math.min(annot.getX1(), annot.getX2());
                int x2 = Math.max(annot.getX1(), annot.getX2());
                int y1 = Math.min(annot.getY1(), annot.getY2());
                int y2 = Math.max(annot.getY1(), annot.getY2());
                int width = x2 - x1;
                int height = y2 - y1;
                if (width > 0 && height > 0) {
                    return new Rectangle(x1,y1,width,height);
                }
            }
            return new Rectangle(0,0,getWidth(),getHeight());
	}

	/**
	 * Zero means not yet computed, and prepareImage(true) then runs lazily. As a side effect this
	 * can scale a 16-bit original to 12 bits in place. The same holds for the three getters below.
	 */
	public int getMaxGray() {
            if (m_MaxGray == 0) prepareImage(true);
            return m_MaxGray;
	}

	/**
	 * Changes only the maximum value. m_MaxGray and the lookup table keep their previous range.
	 */
	public void setMaxValue(int maxVal) {
            m_ImageMaxVal = maxVal;
	}

	public int getMaxValue() {
            if (m_ImageMaxVal == 0) prepareImage(true);
            return m_ImageMaxVal;
	}

	public int getNumBands() {
            if (m_NumBands == 0) prepareImage(true);
            return m_NumBands;
	}

	public int getBitsPerPixel() {
            if (m_BitsPerPixel == 0) prepareImage(true);
            return m_BitsPerPixel;
	}

	public void setBitsPerPixel(int bitsPerPixel) {
            m_BitsPerPixel = bitsPerPixel;
	}

	/**
	 * Prefers the processed image, then the original, then the raw data, and returns -1 when none
	 * of them exists. getHeight below follows the same order.
	 */
	public int getWidth() {
            if (m_ProcessedImage != null)
                return m_ProcessedImage.getWidth();
            else if (m_OrigImage != null)
                return m_OrigImage.getWidth();
            else if (m_CImage.isRawImage())
                return m_CImage.getRawImage().getWidth();
            else
                return -1;
	}

	public int getHeight() {
            if (m_ProcessedImage != null)
                return m_ProcessedImage.getHeight();
            else if (m_OrigImage != null)
                return m_OrigImage.getHeight();
            else if (m_CImage.isRawImage())
                return m_CImage.getRawImage().getHeight();
            else
                return -1;
	}

	public void setZCoord(double zCoord) {
            m_ZCoord = zCoord;
	}

	public double getZCoord() {
            return m_ZCoord;
	}

	public void setEvaluationText(String text) {
            m_EvaluationText = text;
	}

	public String getEvaluationText() {
            return m_EvaluationText;
	}

	/**
	 * Raw images are treated as one band: 16 bits with the raw maximum when 16-bit data exists,
	 * otherwise 8 bits with a maximum of 255. Decoded images are measured. When neither applies,
	 * the fields keep their values, and a bit depth of 0 skips everything below.
	 */
	protected void prepareImage(boolean scaleTo12bpp) {
            if (m_CImage.isRawImage()) {
                m_NumBands = 1;
                RawImage rawImage = m_CImage.getRawImage();
                if (rawImage.getData16() != null) {
                    m_BitsPerPixel = 16;
                    m_ImageMaxVal = rawImage.getMaxValue();
                } else {
                    m_BitsPerPixel = 8;
                    m_ImageMaxVal = 255;
                }
            } else if (m_OrigImage != null) {
                m_BitsPerPixel = ImageTools.getBitDepth(m_OrigImage);
                m_NumBands = ImageTools.getNumberOfBands(m_OrigImage);
                // The second element of the getMinMax result is taken as the image maximum.
                m_ImageMaxVal = ImageStatistics.getMinMax(m_OrigImage, m_BitsPerPixel)[1];
            }

            // Examples: 16-bit data with a maximum of 3000 gives a gray range of 4095, a maximum
            // of 40000 gives 65535, and 24-bit colour gives 255.
            if (m_BitsPerPixel > 0) {
                // Set the maxGray level.
                if (m_BitsPerPixel == 8 || m_BitsPerPixel == 24 || m_BitsPerPixel == 32)
                        m_MaxGray = 255;
                else if (m_ImageMaxVal > 4095)
                        m_MaxGray = 65535;
                else
                        m_MaxGray = 4095;

                // Reformat 24 and 32 bpp color images into an int RGB image,
                // unless this has already been done.
                if (m_BitsPerPixel == 24 || m_BitsPerPixel == 32) {
                    // The reformat runs only when the image type differs from this instance's last
                    // reformat type and also from the static default type. Once any instance has
                    // reformatted, an image that is already TYPE_INT_RGB is skipped everywhere.
                    if ((m_ReformattedType <= 0 || m_OrigImage.getType() != m_ReformattedType) &&
                        (m_DefaultColorType < 0 || m_OrigImage.getType() != m_DefaultColorType)) {
                        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
                        GraphicsDevice device = env.getDefaultScreenDevice();
                        GraphicsConfiguration config = device.getDefaultConfiguration();
                        BufferedImage newImage = new BufferedImage(m_OrigImage.getWidth(), m_OrigImage.getHeight(), BufferedImage.TYPE_INT_RGB);
                        m_DefaultColorType = newImage.getType();
                        // The direct byte-to-int conversion is tried only when the source is
                        // byte-backed and the target is int-backed. Every other combination is
                        // drawn through Graphics2D, which handles any layout.
                        if (newImage.getRaster().getDataBuffer() instanceof DataBufferInt && 
                            m_OrigImage.getRaster().getDataBuffer() instanceof DataBufferByte) {
                            int[] intArr = ((DataBufferInt)newImage.getRaster().getDataBuffer()).getData();
                            byte[] byteArr = ((DataBufferByte)m_OrigImage.getRaster().getDataBuffer()).getData();
                            if (m_NumBands == 4) {
                                // Converts directly when the array lengths match the checked
                                // ratio, and otherwise lets Graphics2D draw the source.
                                if (intArr.length == byteArr.length * 4) {
                                    ImageTools.convertARGBBytesToInts(intArr, byteArr);
                                } else {
                                    Graphics2D g = newImage.createGraphics();
                                    g.drawImage(m_OrigImage, 0, 0, null);
									g.dispose();
                                }
                            }
							if (m_NumBands == 3) {
								// Passed to convertRGBBytesToInts as false for TYPE_CUSTOM sources
								// and true for standard types.
								boolean fixRedAndBlue = true;
								if (m_OrigImage.getType() == BufferedImage.TYPE_CUSTOM)
									fixRedAndBlue = false;

								SampleModel sModel = m_OrigImage.getRaster().getSampleModel();
								// The stride defaults to the width and is read from the sample
								// model when it is component-based. It equals width*3 when rows
								// hold packed 3-byte pixels without padding: for width 100 a
								// stride of 300 converts directly, while 304 is drawn.
								int stride = m_OrigImage.getWidth();
								if (intArr.length == byteArr.length * 3) {
									ImageTools.convertRGBBytesToInts(intArr, byteArr, 255, fixRedAndBlue);
								} else {
									if (sModel instanceof ComponentSampleModel) 
										stride = ((ComponentSampleModel)sModel).getScanlineStride();
									if (sModel instanceof PixelInterleavedSampleModel) 
										stride = ((PixelInterleavedSampleModel)sModel).getScanlineStride();
									if (stride == m_OrigImage.getWidth()*3) {
										ImageTools.convertRGBBytesToInts(intArr, byteArr, 255, fixRedAndBlue);
									} else {
										Graphics2D g = newImage.createGraphics();
										g.drawImage(m_OrigImage, 0, 0, null);
										g.dispose();
									}
								}
                            }
                        } else {
                            Graphics2D g = newImage.createGraphics();
                            g.drawImage(m_OrigImage, 0, 0, null);
                            g.dispose();
                        }
                        // Depth and band count are recomputed from the new int image.
                        // m_ImageMaxVal keeps the value measured on the byte image.
                        m_OrigImage = newImage;
                        m_BitsPerPixel = ImageTools.getBitDepth(m_OrigImage);
                        m_NumBands = ImageTools.getNumberOfBands(m_OrigImage);
                        m_ReformattedType = m_OrigImage.getType();
                    }
                }

                // Image type 5 with subtype 1 gets no lookup table.
                if (m_CImage.getImageType() != CImage.TYPE_CBCT ||
                        m_CImage.getImageSubType() != CImage.IST_3D_IMAGE) {
                    // Create a Lut for the bit depth:
                    m_LookupTable = Lut.createLookupTable(m_BitsPerPixel);

                    // The op is created around the table object itself, so refilling m_LookupTable
                    // later is meant to change what m_LookupOp applies.
                    m_LookupOp = new LookupOp(m_LookupTable, null);
                }
                // Runs only for the 65535 range and only when the caller asked for it. It remaps
                // the original in place to 0..4095.
                if (m_MaxGray == 65535 && m_OrigImage != null && scaleTo12bpp) scale16to12();
            }
	}

	/**
	 * The guard makes this a no-op unless the range is 65535, so a second call changes nothing. It
	 * fills the shared table for 0..65535, filters the original onto itself and sets both maxima
	 * to 4095. It relies on m_LookupTable having been created by prepareImage.
	 */
	public void scale16to12() {
            if (m_MaxGray != 65535) return;

            // Scale to 12bpp:
            int srcLo = 0;
            int srcHi = m_MaxGray;
            Lut.calc16to12Lut(m_LookupTable, srcLo, srcHi);
            LookupOp lop = new LookupOp(m_LookupTable, null);
            m_OrigImage = lop.filter(m_OrigImage, m_OrigImage);
            m_ImageMaxVal = 4095;
            m_MaxGray = 4095;
	}

	public boolean isSelected() {
            return m_bSelected;
	}

	public void toggleSelection() {
            m_bSelected = !m_bSelected;
	}

	public void setSelected(boolean b) {
            m_bSelected = b;
	}

	public CImage getCImage() {
            return m_CImage;
	}

	public int getImageID() {
            return m_CImage.getImageID();
	}

	public String getImageDateTime() {
            return m_CImage.getImageDateTime();
	}

	public ImageInfo getImageInfo() {
            return m_CImage.getImageInfo();
	}

	public int getImageType() {
            return m_CImage.getImageInfo().getImageType();
	}

	public void setImageThumbnail(BufferedImage image) {
            m_ImageThumbnail = image;
	}

	public BufferedImage getImageThumbnail() {
            return m_ImageThumbnail;
	}

	public void setModifiedFlag() {
            m_Modified = true;
	}

	public void resetModifiedFlag() {
            m_Modified = false;
	}

	public boolean isModified() {
            return m_Modified;
	}

	/**
	 * Inverts the original in place over 0..m_MaxGray without recording an op. Because
	 * regenerateImage restarts from m_OrigImage, the inversion survives regeneration and cannot be
	 * undone.
	 */
	public void invertOrig() {
            if (m_OrigImage == null) return;

            Lut.calcInvertLut(m_LookupTable, m_MaxGray);
            m_LookupOp.filter(m_OrigImage, m_OrigImage);
	}

	/**
	 * For gray images deeper than 8 bits, dialog values on a 0..255 scale are stretched by
	 * 65535/255 = 257 or by 4095/255 ≈ 16.06, depending on the maximum value. Inactive ops are
	 * removed before the new one is appended. The op is then applied at once on top of the current
	 * processed image instead of through a full regenerate.
	 */
	public void addImageOp(CImageOp imageOp, boolean fromDicomDialog) {
            if (fromDicomDialog && m_BitsPerPixel > 8 && 
                m_NumBands == 1) { // Don't need to remap the rgb ranges for rgb24.
                if (m_ImageMaxVal > 4095)
                    imageOp.scaleParams(65535.0/255.0);
                else
                    imageOp.scaleParams(4095.0/255.0);

            }
            imageOp.setImageID(m_CImage.getImageID());

            m_CImage.removeInactiveImageOps();
            m_CImage.addImageOp(imageOp);
            applyImageOp(imageOp);
            setModifiedFlag();
	}

	/**
	 * The region must lie strictly inside the image. On a 512-wide image, x=500 with width 12
	 * reaches 512 and is rejected, while width 11 is accepted. A width of 0 passes. The size comes
	 * from getWidth, so the processed image is checked first.
	 */
	private boolean isROIInsideImage(int x, int y, int width, int height)
	{
		int wi = getWidth();
		int hi = getHeight();
		if (x < 0 || y < 0)
			return false;
		if (x + width < 0 || y + height < 0)
			return false;
		if ((x >= wi) || (y >= hi))
			return false;
		if ((x + width >= wi) || (y + height >= hi))
			return false;

		return true;
	}

	/**
	 * Applies one op to m_ProcessedImage. Lookup-based ops (contrast, invert, lowpass) only choose
	 * a filter and leave the work to doFilter. The other ops write into m_TempImage or a new image
	 * and swap it in themselves. Each path keeps the rule that the original is never a
	 * destination.
	 */
	public void applyImageOp(CImageOp imageOp) 
	{
		BufferedImageOp filter = null;
        int opCode = imageOp.getOperationCode();
        // The first op aliases the processed image to the original, and the branches below then
        // avoid writing into it.
        if (m_ProcessedImage == null) m_ProcessedImage = m_OrigImage;

		CAnnotation annot = null;
		int roiAnnotationNumber = imageOp.getAnnotationNumber();
		int roiX=0,roiY=0,roiWidth = 0, roiHeight = 0;
		// The ROI starts at the smaller corner coordinates and its size is the absolute extent, so
		// the direction in which the annotation was drawn does not matter.
		if (roiAnnotationNumber != 0) 
		{
			// Annotation number 0 means the whole image. A missing annotation or a region not
			// fully inside the image skips the op silently: no image changes and the display cache
			// stays valid.
			annot = getCImage().getCAnnotation(roiAnnotationNumber);
			if(annot == null) {
                return;
            }
            roiX = Math.min(annot.getAnnotation().getX1(), annot.getAnnotation().getX2());
			roiY = Math.min(annot.getAnnotation().getY1(), annot.getAnnotation().getY2());
            roiWidth = Math.abs(annot.getAnnotation().getX2() - annot.getAnnotation().getX1());
			roiHeight = Math.abs(annot.getAnnotation().getY2() - annot.getAnnotation().getY1());
			if (!isROIInsideImage(roiX,roiY,roiWidth,roiHeight))
				return;
			
		}
		
        if (opCode == CImageOp.OP_LEVELS) { // levels and gamma
            int minVal = imageOp.getMinVal();
            int maxVal = imageOp.getMaxVal();
            // A maximum of 0 means the image's own maximum value.
            if (maxVal==0) maxVal = m_ImageMaxVal;
            double gamma = imageOp.getGamma();
			double amount = imageOp.getFilterAmount();

            // The processed image is the source and the scratch buffer the destination. The LUT
            // and ramp arrays are passed as null, so doLevelsOp allocates them.
            BufferedImage levelsImage = doLevelsOp(m_BitsPerPixel, annot, m_LookupTable, m_LookupOp, minVal, maxVal, gamma, amount, m_ProcessedImage, m_TempImage, null, null, null, 
							null,m_MaxGray);
            // Keep the previous result as the next temp image, unless it is the original:
            if (m_ProcessedImage != m_OrigImage) 
			{
				m_TempImage = m_ProcessedImage;
			} 
			else 
			{
				m_TempImage = null;
			}
            m_ProcessedImage = levelsImage;
            filter = null; // The levels are applied within doLevelsOp().
        }
        else if(opCode == CImageOp.OP_CONTRAST) // contrast and brightness
		{
            int contrast   = imageOp.getContrast();
            int brightness = imageOp.getBrightness();
            // Refills the shared table. doFilter applies it later, restricted to the annotation
            // region when there is one.
            Lut.calcContrastLut(m_LookupTable, contrast, brightness, m_MaxGray);
            filter = m_LookupOp;
        }
        else if(opCode == CImageOp.OP_INVERT) { // invert
            Lut.calcInvertLut(m_LookupTable, m_MaxGray);
            filter = m_LookupOp;
        }
        else if (opCode == CImageOp.OP_LOWPASS) { // lowpass
            filter = Filter.getLowpassOp();
        }
        else if (opCode == CImageOp.OP_UNSHARP_MASK) { // unsharp mask
            double radius = imageOp.getFilterRadius();
            double amount = imageOp.getFilterAmount();
            // Always allocates a fresh destination, dropping any existing scratch image. With a
            // region, the ROI is filtered on its own, the whole source is copied into the scratch
            // image, and the filtered ROI is pasted back at roiX, roiY.
            m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);
            BufferedImage resultImage;
			if (annot != null) 
            {
				BufferedImage subImage = ImageTools.createCompatibleImage(m_ProcessedImage, roiWidth, roiHeight);
				BufferedImage tmpRoiImage = ImageTools.createCompatibleImage(m_ProcessedImage, roiWidth, roiHeight);
				Raster srcRast = m_ProcessedImage.getData();
				Rectangle srcRect = new Rectangle(roiX, roiY, roiWidth, roiHeight);
				Raster newsrcRast = m_ProcessedImage.getData(srcRect);
				// getData(srcRect) keeps the source coordinates, so a region at (40,30) has minX
				// 40, and the offset -40 lands it at 0 in the sub image.
				subImage.getRaster().setRect(-roiX,-roiY, newsrcRast);
				Raster resultRoiRaster = (Filter.applyUnsharpMask(m_MaxGray, subImage,tmpRoiImage, m_BitsPerPixel, radius, amount)).getData();
				WritableRaster raster = m_TempImage.getRaster();
				raster.setRect(0, 0, srcRast);
				// The filtered ROI raster starts at 0,0, so this offset puts it back at its place
				// in the image.
				raster.setRect(roiX, roiY, resultRoiRaster);
				resultImage = m_TempImage;
            } 
			else 
			{
				resultImage = Filter.applyUnsharpMask(m_MaxGray, m_ProcessedImage, m_TempImage, m_BitsPerPixel, radius, amount); 
			}

            if (m_ProcessedImage != m_OrigImage) 
			{
				m_TempImage = m_ProcessedImage;
            } 
			else 
			{
				m_TempImage = null;
            }
            m_ProcessedImage = resultImage;
            filter = null;
        }
        else if (opCode == CImageOp.OP_LOCAL_CONTRAST) // local contrast
		{
            double radius = imageOp.getFilterRadius();
            double amount = imageOp.getFilterAmount();
			// Unlike unsharp mask, this reuses an existing scratch image and allocates one only
			// when none exists. The ROI handling is the same.
			if (m_TempImage == null)
				m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);	
            BufferedImage resultImage;
			if (annot != null) 
            {
				BufferedImage subImage = ImageTools.createCompatibleImage(m_ProcessedImage, roiWidth, roiHeight);
				BufferedImage tmpROIImage = ImageTools.createCompatibleImage(m_ProcessedImage, roiWidth, roiHeight);
				Raster srcRast = m_ProcessedImage.getData();
				Rectangle srcRect = new Rectangle(roiX, roiY, roiWidth, roiHeight);
				Raster newsrcRast = m_ProcessedImage.getData(srcRect);
				subImage.getRaster().setRect(-roiX,-roiY, newsrcRast);
				Raster resultRoiRaster = (Filter.applyLocalContrast(m_MaxGray, subImage, tmpROIImage, m_BitsPerPixel, radius, amount)).getData();
				WritableRaster raster = m_TempImage.getRaster();
				raster.setRect(0, 0, srcRast);
				raster.setRect(roiX, roiY, resultRoiRaster);
				resultImage = m_TempImage;
            } 
			else 
            {
				resultImage = Filter.applyLocalContrast(m_MaxGray, m_ProcessedImage, m_TempImage, m_BitsPerPixel, radius, amount);
            }

            if (m_ProcessedImage != m_OrigImage) 
            {
				m_TempImage = m_ProcessedImage;
            } 
			else 
			{
				m_TempImage = null;
            }
            m_ProcessedImage = resultImage;
            filter = null;
        }
        else if (opCode == CImageOp.OP_MEDIAN) // median
		{
			// Same ROI handling as local contrast. filter is still null here, so doFilter does not
			// run afterwards.
			if (m_TempImage == null)
				m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);	
            BufferedImage resultImage;
			if (annot != null) 
            {
				BufferedImage subImage = ImageTools.createCompatibleImage(m_ProcessedImage, roiWidth, roiHeight);
				BufferedImage tmpROIImage = ImageTools.createCompatibleImage(m_ProcessedImage, roiWidth, roiHeight);
				Raster srcRast = m_ProcessedImage.getData();
				Rectangle srcRect = new Rectangle(roiX, roiY, roiWidth, roiHeight);
				Raster newsrcRast = m_ProcessedImage.getData(srcRect);
				subImage.getRaster().setRect(-roiX,-roiY, newsrcRast);
				Raster resultRoiRaster = (MedianFilter.filter(subImage, tmpROIImage,m_BitsPerPixel)).getData();
				WritableRaster raster = m_TempImage.getRaster();
				raster.setRect(0, 0, srcRast);
				raster.setRect(roiX, roiY, resultRoiRaster);
				resultImage = m_TempImage;
            } 
			else 
			{
				resultImage = MedianFilter.filter(m_ProcessedImage, m_TempImage,m_BitsPerPixel);
            }
            if (m_ProcessedImage != m_OrigImage) 
            {
				m_TempImage = m_ProcessedImage;
            } 
			else 
			{
				m_TempImage = null;
            }
			m_ProcessedImage = resultImage;
        }
        else if (opCode == CImageOp.OP_CEPH_FILTER) // ceph wedge
		{
            // Reuse the Levels for Cepthwedge parameters:
            int wedgeLeft = imageOp.getCephWedgeLeft();
            // Works on the whole image, never on a region. 8-bit images use the 8-bit routine and
            // every other depth uses the 16-bit routine.
            int wedgeRight = imageOp.getCephWedgeRight();
			double gamma = imageOp.getCephGamma();
            boolean leftSelection = imageOp.getCephLeft();

            m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);
            if (m_BitsPerPixel == 8) 
            {
				CephFilter.cephWedgeApplyWithLevels8(m_ProcessedImage, m_TempImage,wedgeLeft,wedgeRight,gamma,leftSelection); 
			} 
            else 
			{
				CephFilter.cephWedgeApplyWithLevels16(m_ProcessedImage, m_TempImage,wedgeLeft,wedgeRight,gamma,leftSelection); 
			}

            // Swaps buffers: the previous processed image becomes the next scratch image unless it
            // was the original.
            BufferedImage swp = m_ProcessedImage;
            m_ProcessedImage = m_TempImage;
            if (swp != m_OrigImage) {
				m_TempImage = swp;
            } else {
				m_TempImage = null;
            }
        }
        else if (opCode == CImageOp.OP_ROTATE_AND_SCALE) // free rotation
		{
            // Gray images go through AffineTransformOp into a compatible image of the same size,
            // keeping their type and depth, so content moved outside the frame is lost. Colour
            // images go through rotateAndScale and become ARGB. m_TempImage is left untouched by
            // this branch.
            double angle            = imageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_ANGLE);
            double pivotX           = imageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_X);
            double pivotY           = imageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_Y);
            double scaleFactor      = imageOp.getParam(CImageOp.PARAM_ROTATE_AND_SCALE_SCALE);
            
            if (m_NumBands == 1) {
                // Gray images keep their own type and bit depth.
                AffineTransform af = new AffineTransform();
                // The angle is in radians. scale() concatenates on the right, so each point is
                // first scaled about the origin and then rotated about the pivot.
                af.setToRotation(angle, pivotX, pivotY);
                if (scaleFactor != 1)
                    af.scale(scaleFactor, scaleFactor);
                BufferedImage dst = ImageTools.createCompatibleImage(m_ProcessedImage);
                m_ProcessedImage = new AffineTransformOp(af, AffineTransformOp.TYPE_BILINEAR).filter(m_ProcessedImage, dst);
            } else {
                m_ProcessedImage = rotateAndScale(m_ProcessedImage, angle, pivotX, pivotY, scaleFactor);
            }
        }
        // Only the contrast, invert and lowpass branches set a filter. The other branches have
        // already replaced the processed image, and every path clears the display cache.
        if (filter != null) doFilter(filter, annot);
        m_DisplayImage = null;
    }
	
	
	/**
	 * Rotate image by given angle using center
	 * @param image - image to be rotated
	 * @param angle - angle to be rotated
	 * @param x - center x coordinate
	 * @param y - center y cordinate
	 * @param scaleFactor - scale applied after the rotation
	 * @return rotated image
	 */
	public static BufferedImage rotateAndScale(BufferedImage image, double angle, double x, double y, double scaleFactor)
	{
		
		// The output is always a TYPE_INT_ARGB image of the input's size, so content moved outside
		// is cut off and uncovered areas stay fully transparent.
		int wi = image.getWidth();
		int hi = image.getHeight();
		BufferedImage img = new BufferedImage(wi, hi, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = img.createGraphics();
		
		// inits background as transparent
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				  RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, 
				  RenderingHints.VALUE_RENDER_QUALITY); 
		g2d.setColor(new Color(0, 0, 0, 0));
		g2d.fillRect(0, 0, wi, hi);
		
		// set image to storage for rotation
		AffineTransform af = new AffineTransform();
		af.setToRotation(angle, x, y);
		// scale() concatenates on the right, so each source point is scaled about the origin first
		// and then rotated about (x, y).
		if(scaleFactor != 1)
			af.scale(scaleFactor, scaleFactor);
		g2d.setTransform(af);
		g2d.drawImage(image, 0, 0, null);
		
		g2d.dispose();
		
		return img;
	}
	
	
	/**
	 * Static, so it works only on its arguments and returns the destination, which is created from
	 * the LookupOp when null. It dispatches on depth: 8, 12 or 16, and 24. Any other depth returns
	 * the passed destination untouched, possibly null. Region paths apply the table to the ROI
	 * only. Whole-image paths also blend in a blurred or sharpened version when filterAmount is
	 * non-zero. lutIntArr, when given, receives a copy of the table.
	 */
	public static BufferedImage doLevelsOp(int m_BitsPerPixel, CAnnotation annot, LookupTable m_LookupTable, LookupOp m_LookupOp,
	double minVal, double maxVal, double gamma, double filterAmount, BufferedImage tmpImage, BufferedImage m_TempImage, 
	int[] lutIntArr, int[] inputIntArr, byte[] tmpByteArr, short[] tmpShortArr, int m_MaxGray)
	{
		int offset;
		if (inputIntArr == null) 
        {
            // Identity ramp 0..m_MaxGray used as input when the region path reads the table out
            // into lutIntArr.
            inputIntArr = new int[m_MaxGray+1];
            inputIntArr[0] = 0;
            for (int i=1; i<m_MaxGray; i++) 
            {
                inputIntArr[i] = i;
            }
        }
        if (tmpByteArr == null) tmpByteArr = new byte[m_MaxGray+1];
        if (tmpShortArr == null) tmpShortArr = new short[m_MaxGray+1];
        // Pixel count used by the 8-bit whole-image loop. The contiguous arrays must hold at least
        // this many samples.
        int size = tmpImage.getWidth() * tmpImage.getHeight();
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		if (annot != null) 
		{
			x = Math.min(annot.getAnnotation().getX1(), annot.getAnnotation().getX2());
			y = Math.min(annot.getAnnotation().getY1(), annot.getAnnotation().getY2());
			w = Math.abs(annot.getAnnotation().getX2() - annot.getAnnotation().getX1());
			h = Math.abs(annot.getAnnotation().getY2() - annot.getAnnotation().getY1());
		}

		if (m_BitsPerPixel == 8)
        {
			if (annot != null) 
			{
				// On the region path the table goes into m_LookupTable and is applied through
				// m_LookupOp, and filterAmount is ignored. Masking with 0xff turns the signed
				// table entries into 0..255.
				Lut.calcLut8(m_LookupTable, true, (int)minVal, (int)maxVal, gamma); 
				if (lutIntArr != null) {
					m_LookupTable.lookupPixel(inputIntArr, lutIntArr);
					for (int i=0; i<lutIntArr.length; i++) lutIntArr[i] = lutIntArr[i]&0xff;
				}
				if (m_TempImage == null)
					m_TempImage = m_LookupOp.createCompatibleDestImage(tmpImage, tmpImage.getColorModel());
				BufferedImage subImage = m_LookupOp.filter(tmpImage.getSubimage(x,y,w,h), null);
				Raster srcRast = tmpImage.getData();
				Raster resultRoiRaster = subImage.getData();
				WritableRaster raster = m_TempImage.getRaster();
				// The whole source is copied first and then the mapped ROI is pasted over it, so
				// pixels outside the region keep their source values.
				raster.setRect(0, 0, srcRast);
				raster.setRect(x, y, resultRoiRaster);
			} 
			else 
			{
				// The whole-image path fills a plain byte table and maps each pixel directly;
				// masking with 0xff makes the signed bytes usable as indices 0..255.
				Lut.calcLut8(tmpByteArr, true, (int)minVal, (int)maxVal, gamma);
				if (lutIntArr != null) 
				{
					for (int i=0; i<tmpByteArr.length; i++) 
					{
						lutIntArr[i] = tmpByteArr[i]&0xff;
					}
				}
				if (m_TempImage == null)
					m_TempImage = m_LookupOp.createCompatibleDestImage(tmpImage, tmpImage.getColorModel());
				byte[] origData = ImageTools.getContiguousArray8(tmpImage);
				byte[] resultData = ImageTools.getContiguousArray8(m_TempImage);

				for (int i=0; i<size; i++) 
				{
					resultData[i] = tmpByteArr[origData[i]&0xff];
				}

				// amount = |filterAmount|/50, so 50 gives 1.0, 100 gives 2.0 and -25 gives 0.5,
				// and amt2 = 1 - amount. Negative values blend toward the blur. Positive values
				// blend toward pix+2*(pix-blur). Example: pix 100, blur 90, amount 0.5 gives dest
				// 120 and a result of 60+50 = 110. Results below 0 or above 255 blend with 0 or
				// 255 instead.
				if (filterAmount != 0.0) 
				{
					double amount = filterAmount;
					if (amount < 0.0)
						amount = -amount/50.0; // convert [-100; 0] to [2, 0]
					else
						amount = amount/50.0; // convert[0; 100] to [0, 2]
					double amt2 = 1.0 - amount;
					// apply blurring filter and subtract resultData:
					int width = tmpImage.getWidth();
					int height = tmpImage.getHeight();
					short[] data = new short[resultData.length];
					for (int i=0; i<resultData.length; i++) 
					{
						data[i] = (short)(resultData[i]&0xff);
					}
					// Images wider than 1024 pass 5 instead of 3 to the blur call.
					if (width <= 1024) 
					{
						ImageTools.blurImage(data, width, height, 3, 2, 0);
					} 
					else 
					{
						ImageTools.blurImage(data, width, height, 5, 2, 0);
					}
					int dest=0;
					int pix;
					int blur;
					for (int row=0; row<height; row++) 
					{
						for (int col=0; col<width; col++) 
						{
							pix = (resultData[row*width+col]&0xff);
							blur = (data[row*width+col]&0xffff);
							if (filterAmount < 0.0) 
							{
								dest = blur;
							}
							else
							{ dest = pix+2*(pix-blur); }
							if (dest < 0) 
							{
								resultData[row*width+col] = (byte)(pix*amt2);
							} 
							else if (dest > 255) 
							{
								resultData[row*width+col] = (byte)(255.0*amount+pix*amt2);
							}
							else 
							{
								resultData[row*width+col] = (byte)(dest*amount + pix*amt2);
							}
						}
					}
				}
			}
        }
        else if (m_BitsPerPixel == 12 || m_BitsPerPixel == 16) 
		{
			if (annot != null)
			{
				// The region path limits the table with m_MaxGray-1. Masking with 0xffff below
				// reads the signed shorts as 0..65535.
				Lut.calcLut16(m_LookupTable, true, (int)minVal, (int)maxVal, gamma, m_MaxGray-1); 
				if (lutIntArr != null)
				{
					m_LookupTable.lookupPixel(inputIntArr, lutIntArr);
					for (int i=0; i<lutIntArr.length; i++) lutIntArr[i] = lutIntArr[i]&0xffff;
				}
				if (m_TempImage == null)
					m_TempImage = m_LookupOp.createCompatibleDestImage(tmpImage, tmpImage.getColorModel());
				BufferedImage subImage = m_LookupOp.filter(tmpImage.getSubimage(x,y,w,h), null);
				Raster srcRast = tmpImage.getData();
				Raster resultRoiRaster = subImage.getData();
				WritableRaster raster = m_TempImage.getRaster();
				raster.setRect(0, 0, srcRast);
				raster.setRect(x, y, resultRoiRaster);
			}
			else
			{
				// The whole-image path maps through a short table of m_MaxGray+1 entries with the
				// threaded helper, then applies the same blur blend as the 8-bit path. In this
				// branch the upper cap is 4095.
				Lut.calcLut16(tmpShortArr, tmpShortArr.length-1, true, (int)minVal, (int)maxVal, gamma);
				if (lutIntArr != null)
				{
					for (int i=0; i<tmpShortArr.length; i++) 
					{
						lutIntArr[i] = tmpShortArr[i]&0xffff;
					}
				}
				if (m_TempImage == null)
					m_TempImage = m_LookupOp.createCompatibleDestImage(tmpImage, tmpImage.getColorModel());
				short[] origData = ImageTools.getContiguousArray16(tmpImage);
				short[] resultData = ImageTools.getContiguousArray16(m_TempImage);
				ImageTools.shortLutThreaded(origData, resultData, tmpShortArr);

				if (filterAmount != 0.0)
				{
					double amount = filterAmount;
					if (amount < 0.0)
						amount = -amount/50.0; // convert [-100; 0] to [2, 0]
					else
						amount = amount/50.0; // convert[0; 100] to [0, 2]
					double amt2 = 1.0 - amount;
					// apply blurring filter and subtract resultData:
					int width = tmpImage.getWidth();
					int height = tmpImage.getHeight();
					short[] data = new short[resultData.length];
					System.arraycopy(resultData, 0, data, 0, resultData.length); // the blur filter works in place on this copy
					if (width <= 1024) 
					{
						ImageTools.blurImage(data, width, height, 3, 2, 0);
					} 
					else 
					{
						ImageTools.blurImage(data, width, height, 5, 2, 0);
					}
					int dest=0;
					int pix;
					int blur;
					for (int row=0; row<height; row++) 
					{
						for (int col=0; col<width; col++) 
						{
							pix = (resultData[row*width+col]&0xffff);
							blur = (data[row*width+col]&0xffff);
							if (filterAmount < 0.0) 
							{
								dest = blur;
							} 
							else 
							{
								dest = pix+2*(pix-blur);
							}
							if (dest < 0) 
							{
								resultData[row*width+col] = (short)(pix*amt2);
							} 
							else if (dest > 4095) 
							{
								resultData[row*width+col] = (short)(4095.0*amount+pix*amt2);
							} 
							else 
							{
								resultData[row*width+col] = (short)(dest*amount + pix*amt2);
							}
						}
					}
				}
			}
		}
		else if (m_BitsPerPixel == 24) 
		{
			// Samples are interleaved three bytes per pixel, and one table serves all three
			// channels. Pixel (5,2) of a 100-wide image starts at (2*100+5)*3 = 615.
			byte[] origData = ImageTools.getContiguousArray24(tmpImage);
			if (m_TempImage == null) 
			{
				m_TempImage = m_LookupOp.createCompatibleDestImage(tmpImage, tmpImage.getColorModel());
			}
			byte[] resultData = ImageTools.getContiguousArray24(m_TempImage);
			
			Lut.calcLut8(tmpByteArr, true, (int)minVal, (int)maxVal, gamma); 
			
			if (lutIntArr != null) {
				for (int i=0; i<tmpByteArr.length; i++) {
					lutIntArr[i] = tmpByteArr[i]&0xff;
				}
			}

			// With a region, pixels inside the half-open rectangle [x, x+w) by [y, y+h) are mapped
			// and all others are copied. The blur blend runs only without a region.
			if (annot != null)
			{
				for (int j=0; j<tmpImage.getHeight(); j++) 
				{
					for (int i=0; i<tmpImage.getWidth(); i++)
					{
						offset = (j*tmpImage.getWidth() + i)*3;
						if (j >= y && j < y+h && i >= x && i < x+w)
						{							
							resultData[offset] = tmpByteArr[origData[offset]&0xff];
							resultData[offset+1] = tmpByteArr[origData[offset+1]&0xff];
							resultData[offset+2] = tmpByteArr[origData[offset+2]&0xff];
						}
						else
						{
							resultData[offset] = origData[offset];
							resultData[offset+1] = origData[offset+1];
							resultData[offset+2] = origData[offset+2];
						}
					}
				}
				
			}
			else
			{
				ImageTools.byteLutThreaded(origData, resultData, tmpByteArr);

				if (filterAmount != 0.0) 
				{
					double amount = filterAmount;
					if (amount < 0.0)
						amount = -amount/50.0; // convert [-100; 0] to [2, 0]
					else
						amount = amount/50.0; // convert[0; 100] to [0, 2]
					double amt2 = 1.0 - amount;
					// apply blurring filter and subtract resultData:
					int width = tmpImage.getWidth();
					int height = tmpImage.getHeight();
					byte[] data = new byte[resultData.length];
					System.arraycopy(resultData, 0, data, 0, resultData.length); // the blur filter works in place on this copy
					// The blur size depends on width: 1 up to 512, 3 up to 1024 and 5 beyond.
					// Sharpening here adds 1*(pix-blur) instead of 2*(pix-blur).
					if (width <= 1024) {
						if (width <= 512) {
							ImageTools.blurImage(null, 1, 2, 0, data, width, height);
						} else {
							ImageTools.blurImage(null, 3, 2, 0, data, width, height);
						}
					} else {
						ImageTools.blurImage(null, 5, 2, 0, data, width, height);
					}
					int dest=0;
					int pix;
					int blur;
					for (int idx=0; idx<resultData.length; idx++) 
					{
						
						pix = (resultData[idx]&0xff);
						blur = (data[idx]&0xff);
						if (filterAmount < 0.0) 
						{
							dest = blur;
						}
						else
						{ dest = pix+1*(pix-blur); }
						
						if (dest < 0) {
							resultData[idx] = (byte)(pix*amt2);
						} else if (dest > 255) {
							resultData[idx] = (byte)(255.0*amount+pix*amt2);
						} else {
							resultData[idx] = (byte)(dest*amount + pix*amt2);
						}
					}
				}
			}
			// An int-backed destination needs the bytes packed into its ints, three bytes per int.
			// On a size mismatch a message is printed and the int data is left as it was.
			if (m_TempImage.getRaster().getDataBuffer() instanceof DataBufferInt)
			{
				int[] outArr = ((DataBufferInt)m_TempImage.getRaster().getDataBuffer()).getData();
					
				
				if (outArr.length*3 != resultData.length) 
				{
					System.out.println("LevelsDlg:incompatible databuffers!");
				} 
				else 
				{
					ImageTools.convertRGBBytesToInts(outArr, resultData, 255);
				}
			}
		}
        return m_TempImage;
    }

    /**
     * Thumbnails are never regenerated. It clears the derived buffers, rotates and then mirrors
     * from the original according to ImageInfo, and replays every op with status 1 in list order.
     * A failing op is printed and the remaining ops still run.
     */
    public void regenerateImage() {
        if (m_CImage.isThumbnail()) return;

        m_TempImage = null;
        m_ProcessedImage = null;
        m_DisplayImage = null;

        ImageInfo imageInfo = m_CImage.getImageInfo();
        int rot = imageInfo.getRotationAngle();
        if (rot != 0) rotate(rot);
        if (imageInfo.getIsMirrored() != 0) mirror();

        LinkedList<CImageOp> imageOps = m_CImage.getImageOps();
        m_CImage.getCAnnotations();
        m_LevelsImage = null;
        if (imageOps != null) {
            // Check whether the last active op is a levels op, to see
            //  if we have to copy the image before doing any levels:
            boolean hasLevels = false;
            CImageOp curOc = null;
            Iterator<CImageOp> updOcIt = imageOps.iterator();
            while (updOcIt.hasNext()) {
                CImageOp uOc = updOcIt.next();
                if (uOc.getStatus() == 1) {
                    curOc = uOc;
                }
            }
            // hasLevels is true only when the last op with status 1 is a levels op.
            if (curOc != null && curOc.getOperationCode() == CImageOp.OP_LEVELS) {
                hasLevels = true;
            }

            // Apply the active ImageOps in list order:
            Iterator<CImageOp> it = imageOps.iterator();
            while (it.hasNext()) {
                CImageOp cOc = it.next();
                if (cOc.getStatus() == 1) {
                    CImageOp updOP = cOc;
                    try {
                        // updOP was just set to cOc, so the test reduces to hasLevels. The copy is
                        // retaken before every active op, so m_LevelsImage ends as the image the
                        // last op received.
                        if (hasLevels && cOc == updOP) {
                            if (m_ProcessedImage != null)
                              m_LevelsImage = ImageTools.copyImageData(m_ProcessedImage, m_LevelsImage, getBitsPerPixel());
                            else
                              m_LevelsImage = ImageTools.copyImageData(m_OrigImage, m_LevelsImage, getBitsPerPixel());
                        }
                        applyImageOp(cOc);
                    }
                    catch(Exception exc) {
                        exc.printStackTrace(System.out);
                    }
                }
            }
        }

        m_TempImage = null;
    }

    /**
     * Clears both flags, lets the CImage reset its own state and rebuilds from the original.
     */
    public void revertoToOriginal() 
    {
        m_PseudoColorsEnabled = false;
        m_OptimizeContrastEnabled = false;
        m_CImage.revertoToOriginal();
        regenerateImage();
    }

    /**
     * Reactivates the earliest op with status 5 in list order and regenerates. When there is none,
     * the buffers stay cleared and getImage falls back to the original until the next regenerate.
     */
    public boolean redo() {
    	boolean success = false;
    	m_LevelsImage = null;
        m_TempImage = null;
        m_ProcessedImage = null;
        m_DisplayImage = null;
        CImageOp s_Op = getFirstOpByStatus(5);
        if (s_Op != null) {
            s_Op.setStatus(1);
            success = true;
            regenerateImage();
        }
        return success;
    }

    /**
     * Sets the last op with status 1 to status 5 and regenerates. If a pseudo-colour or contrast
     * flag is set and no active op remains, it also reverts to the original, which clears those
     * flags.
     */
    public boolean undo() 
    {
    	boolean success = false;
        m_LevelsImage = null;
        m_TempImage = null;
        m_ProcessedImage = null;
        m_DisplayImage = null;

        CImageOp s_Op = getLastOpByStatus(1);
        if(s_Op != null) {
            s_Op.setStatus(5);
            success = true;
            regenerateImage();
        }
        
        if((isPseudoColored() || isOptimizeContrast()) && getLastUndoable() == null)
		{
			revertoToOriginal();
        }
        return success;
    }

    public CImageOp getLastUndoable() {
        return getLastOpByStatus(1);
    }

    public CImageOp getLastRedoable() {
        return getFirstOpByStatus(5);
    }

    /**
     * Moves the last op with oldStatus to newStatus and regenerates. It returns false without
     * regenerating when no op has oldStatus.
     */
    private boolean changeOpStatus(int oldStatus, int newStatus) {
        boolean success = false;

        CImageOp s_Op = getLastOpByStatus(oldStatus);
        if (s_Op != null) {
            s_Op.setStatus(newStatus);
            success = true;
            regenerateImage();
        }

        return success;
    }

    /**
     * Scans the whole list and keeps the last match. It returns null for an empty or null list.
     */
    private CImageOp getLastOpByStatus(int status) {
        LinkedList<CImageOp> imageOps = m_CImage.getImageOps();
        CImageOp lastOcStatus = null;
        if (imageOps != null) {
            Iterator<CImageOp> it = imageOps.iterator();
            while (it.hasNext()) {
                CImageOp iOp = it.next();
                int opStatus = iOp.getStatus();
                if (opStatus == status) {
                    lastOcStatus = iOp;
                }
            }
        }

        return lastOcStatus;
    }

    /**
     * Returns the first match in list order, or null.
     */
    private CImageOp getFirstOpByStatus(int status) {
        LinkedList<CImageOp> imageOps = m_CImage.getImageOps();
        if (imageOps != null) {
            Iterator<CImageOp> it = imageOps.iterator();
            while (it.hasNext()) {
                CImageOp oc = it.next();
                int opStatus = oc.getStatus();
                if (opStatus == status) {
                    return oc;
                }
            }
        }

        return null;
    }

    /**
     * Stores an absolute angle in ImageInfo. regenerateImage applies it to the original, so
     * repeated calls replace the angle instead of adding to it.
     */
    public void rotateAndRegen(int angle) {
        m_CImage.getImageInfo().setRotationAngle(angle);
        setModifiedFlag();
        regenerateImage();
    }

    public void mirrorAndRegen(int mirror) {
        m_CImage.getImageInfo().setIsMirrored(mirror);
        regenerateImage();
        setModifiedFlag();
    }

    /**
     * Only 90, 180 and 270 are handled, and other angles leave the image unchanged. The pivots
     * place the result at the origin: for 90 a point (x,y) goes to (y, w-x), and for 270 to (h-y,
     * x). A 400×300 image rotated by 90 therefore comes out 300 wide and 400 tall. Nearest
     * neighbour keeps the exact sample values.
     */
    private void rotate(int rotationAngle) 
    {
        AffineTransform transform = null;
        int width;
        int height;
        if (m_ProcessedImage != null) {
            width = m_ProcessedImage.getWidth();
            height = m_ProcessedImage.getHeight();
        } else {
            width = m_OrigImage.getWidth();
            height = m_OrigImage.getHeight();
        }

        if(rotationAngle == 180) {
            transform = AffineTransform.getRotateInstance(Math.PI, width/2, height/2);
        } else if (rotationAngle == 90) {
            transform = AffineTransform.getRotateInstance(- Math.PI / 2, width / 2, width / 2);
        } else if (rotationAngle == 270) {
            transform = AffineTransform.getRotateInstance(Math.PI / 2, height / 2, height / 2);
        }
        if (transform != null) {
            AffineTransformOp oper = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
            doFilter(oper);
        }

        m_TempImage = null;
        m_DisplayImage = null;
    }

    /**
     * Always flips horizontally. The matrix with m00 = -1 followed by translate(-width, 0) maps x
     * to width - x, so with width 400, x=0 goes to 400 and x=400 to 0.
     */
    private void mirror() {
        int width;
        if (m_ProcessedImage != null)
            width = m_ProcessedImage.getWidth();
        else
            width = m_OrigImage.getWidth();
        AffineTransform transform;
        double[] flipMatrix = { -1, 0, 0, 1 }; // only mirrored
        transform = new AffineTransform(flipMatrix);
        transform.translate(-width, 0);
        AffineTransformOp oper2 = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        doFilter(oper2);

        m_TempImage = null;
        m_DisplayImage = null;
    }

    /**
     * Images whose decode returns false are left out. An exception from any decode aborts the
     * whole call. A null or empty array yields an empty list.
     */
    public static LinkedList<CDecodedImage> decodeImages(CImage[] arrImages) throws Exception {
        LinkedList<CDecodedImage> imageList = new LinkedList<CDecodedImage>();
        if(arrImages != null && arrImages.length > 0) {
            for(int i=0; i < arrImages.length; i++) {
                CDecodedImage decodedImage = new CDecodedImage(arrImages[i]);
                boolean success = decodedImage.decode(true);
                if(success) { imageList.add(decodedImage); }
            }
        }
		
		return imageList;
    }

    private void doFilter(BufferedImageOp filter) {
        doFilter(filter, null);
    }

    /**
     * For 24-bit images, non-affine filters get a preallocated compatible destination. Affine ops
     * keep a null destination, so they size their own output, as needed when a 90 degree rotation
     * swaps width and height.
     */
    private void doFilter(BufferedImageOp filter, CAnnotation annot) {

	if (m_ProcessedImage == null) m_ProcessedImage = m_OrigImage;

	    if (m_TempImage == null && m_BitsPerPixel == 24 && (!(filter instanceof AffineTransformOp))) {
		    m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);
	    }
	    
	    // With a region, the whole processed image is copied into the scratch buffer and the
	    // filtered sub image is pasted at (x, y). If getSubimage throws, the exception is
	    // swallowed and the op leaves an unchanged copy. For depths other than 24 the ROI
	    // destination is null, so the filter allocates it.
	    if (annot != null) {
		    int x = Math.min(annot.getAnnotation().getX1(), annot.getAnnotation().getX2());
		    int y = Math.min(annot.getAnnotation().getY1(), annot.getAnnotation().getY2());
		    int w = Math.abs(annot.getAnnotation().getX2() 
			    - annot.getAnnotation().getX1());
		    int h = Math.abs(annot.getAnnotation().getY2() 
			    - annot.getAnnotation().getY1());
		    
		    BufferedImage resultRoiRaster = null;
		    if (m_BitsPerPixel == 24 && (!(filter instanceof AffineTransformOp))) {
			    resultRoiRaster = ImageTools.createCompatibleImage(m_ProcessedImage, w,h);
		    }
		    
		    if (m_TempImage == null) 
			    m_TempImage = ImageTools.createCompatibleImage(m_ProcessedImage);
		    
		    BufferedImage subImage = null;
		    try {
			    subImage = m_ProcessedImage.getSubimage(x,y,w,h);
		    } catch (Exception exc) {
			    // ignore
		    }
		    Raster srcRast = m_ProcessedImage.getData();
		    WritableRaster rast2 = m_TempImage.getRaster();
		    rast2.setRect(0, 0, srcRast);
		    if (subImage != null) {
			    rast2.setRect(x, y, filter.filter(subImage, resultRoiRaster).getData());
		    }
	    } else {
		    m_TempImage = filter.filter(m_ProcessedImage, m_TempImage);}
	    // Swaps buffers: the new result becomes the processed image, and the previous one is kept
	    // as the next destination unless it was the original.
	    BufferedImage swp = m_ProcessedImage;
	    m_ProcessedImage = m_TempImage;
	    if (swp != m_OrigImage) 
	    {
			m_TempImage = swp;
	    } else 
	    {
			m_TempImage = null;
	    }
    }

    /**
     * Counts how many of the image types 1 to 5 occur. Types 0 and 6 to 9 are counted in the array
     * but not here.
     */
    public static int getNumImageTypes(LinkedList<CDecodedImage> imageList) 
    {
    	int numImageTypes = 0;
    	int[] arrImageTypes = getImageTypeArr(imageList);
    	if(arrImageTypes[1] > 0) numImageTypes++;
    	if(arrImageTypes[2] > 0) numImageTypes++;
        if(arrImageTypes[3] > 0) numImageTypes++;
        if(arrImageTypes[4] > 0) numImageTypes++;
        if(arrImageTypes[5] > 0) numImageTypes++;
        
    	return numImageTypes;
    }
    
    /**
     * Returns the highest type index present, or -1 for an empty list. Types {2,2,4} give 4.
     */
    public static int getTypeOfImages(LinkedList<CDecodedImage> imageList) 
    {
    	int typeOfImages = -1;
    	
    	int[] arrImageTypes = getImageTypeArr(imageList);
    	for(int i=0; i < arrImageTypes.length; i++) {
    		if(arrImageTypes[i] > 0) { typeOfImages = i; }
    	}
    	
    	return typeOfImages;
    }
    
    /**
     * Histogram over ten slots. An image type outside 0..9 throws ArrayIndexOutOfBoundsException.
     */
    private static int[] getImageTypeArr(LinkedList<CDecodedImage> imageList) {
    	int[] arrImageTypes = new int[10];
    	Iterator<CDecodedImage> itImageList = imageList.iterator();
    	while(itImageList.hasNext()) {
    		CDecodedImage decodedImage = itImageList.next();
    		arrImageTypes[decodedImage.getImageType()]++;
    	}
    	
    	return arrImageTypes;
    }
    
    /**
     * Builds a new CImage without image bytes, from copies of the info, attributes, ops,
     * annotations and implants, plus the image params. The clone gets this instance's original
     * BufferedImage through setImage and then replays its own op list. The flags are copied before
     * regenerating.
     */
    public CDecodedImage cloneImage() 
    {
    	ImageInfo imageInfo = new ImageInfo(this.m_CImage.getImageInfo());
    	
    	CImage cImage = new CImage(imageInfo, null);
    	cImage.setAttributes(this.m_CImage.cloneAttributes());
    	cImage.setImageOps(this.m_CImage.cloneImageOps());
    	cImage.setImageParams(this.m_CImage.getImageParams());
    	cImage.setCAnnotations(this.m_CImage.cloneCAnnotations());
    	cImage.setImplants(this.m_CImage.cloneImplants());
    	
    	CDecodedImage clonedImage = new CDecodedImage(cImage);
    	clonedImage.setPseudoColored(this.m_PseudoColorsEnabled);
    	clonedImage.setOptimizeContrast(this.m_OptimizeContrastEnabled);
    	clonedImage.setImage(this.m_OrigImage);
    	clonedImage.regenerateImage();
    	
    	return clonedImage;
    }
	
    public void setPseudoColored(boolean enabled)
    {
    	m_PseudoColorsEnabled = enabled;
    }
    public boolean isPseudoColored()
    {
    	return m_PseudoColorsEnabled;
    }

    public void setOptimizeContrast(boolean enabled)
    {
    	m_OptimizeContrastEnabled = enabled;
    }
    public boolean isOptimizeContrast()
    {
    	return m_OptimizeContrastEnabled;
    }
	
    public void setShowStackFigure(boolean b) {
    	m_ShowStackFigure = b;
    }

    public boolean getShowStackFigure() {
    	return m_ShowStackFigure;
    }

	
	/***********************TESTS****************************/
	public static void main(String[] args)
	{
		// Standalone check that reads a TIFF, rotates it 180 degrees about its centre with nearest
		// neighbour and writes the result. It does not touch any instance state.
		try
		{
			BufferedImage src = ImageIO.read(new File("c:/temp/jdidapi.tif"));
			
		    int w = src.getWidth();
		    int h = src.getHeight();

		    // Rotate for 180 around the image center
		    AffineTransform transform = AffineTransform.getRotateInstance(Math.PI, w/2, h/2);
		    AffineTransformOp oper = new AffineTransformOp(
		        transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			ImageIO.write(oper.filter(src, null), "tif", new File("c:/temp/RotPi2.tif"));
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			System.out.println(exc);
		}
	}
	/**
	 * Drops the image and table references. After this, methods that use m_CImage fail with
	 * NullPointerException, while isArchived still answers from the stored flag.
	 */
	public void cleanup() {
		m_CImage = null;
        m_DisplayImage = null;
        m_ImageThumbnail = null;
        m_LevelsImage = null;
        m_LookupTable = null;
        m_LUTable8 = null;
        m_OrigImage = null;
        m_ProcessedImage = null;
        m_TempImage = null;
    }
}
