/*
 * Holds one image layer of a smile design together with its placement: a base offset plus a delta,
 * a rotation angle and point, a scale, transparency, visibility, a view scale and offset, and a
 * separate intra/face offset, scale and angle. Building from a BufferedImage first shrinks
 * oversized images, then wraps them in a CDecodedImage carrying PNG bytes, a round thumbnail and
 * display copies. The scalable* methods change the transform and set the decoded image's modified
 * flag, and getImage regenerates the display image lazily when that flag is set or no display
 * image exists. cleanup drops the decoded image and parent link, so it must be the last call on a
 * layer.
 */
package renvitec.smiledesign.ui;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IScalable;

import ralradex.tools.RxTimeTools;

import sellemex.tools.ImageTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.typesg.ImageInfo;

public class LayerImage implements IImage, IScalable
{
    private static final boolean DEBUG  = false ;
    
    /**
     * Base offset: getOffsetX/Y add m_OffsetDX/DY to it, and scalableTranslate subtracts that
     * delta so the reported offset matches the requested one.
     */
    protected double m_OffsetX = 0 ;
    protected double m_OffsetY = 0 ;
    /**
     * Nothing in this class writes the delta, so it stays 0 unless a subclass sets it.
     */
    protected double m_OffsetDX = 0 ;
    protected double m_OffsetDY = 0 ; 
    /**
     * Shared by both the Intra* and the Face* accessors, which read and write the same fields.
     */
    private double   m_IntraImageOffsetX = 0 ; 
    private double   m_IntraImageOffsetY = 0 ; 
    /**
     * Starts at 0, not 1, unlike m_Scale.
     */
    private double   m_IntraImageScale = 0 ;
    private double   m_IntraImageAngle = 0 ;
    protected double m_RotationAngle = 0 ;
    /**
     * Left at (0,0) by the BufferedImage constructor; the CDecodedImage constructor centres it.
     */
    protected double m_RotatationPointX = 0 ;
    protected double m_RotatationPointY = 0 ;
    protected double m_Scale = 1 ;
    
    private int    m_Transparency = 100;
    private boolean m_Visible = true;
    /**
     * View scale and offset are only stored and returned here; no computation in this class uses
     * them.
     */
    private double m_ImageViewScale = 1.0 ;
    private Point2D m_ImageViewOffset = new Point2D.Double( 0, 0 ) ;
    protected CDecodedImage m_cdImage = null ;
    
    private LayerImage m_ParentImage = null ;
    private int        m_Type = 0 ;
    
    private CAnnotation Annotation ;
        
    /**
     * If createDecodedImage fails, m_cdImage is null and the image accessors cannot be used.
     */
    public LayerImage(BufferedImage newImage)
    {
    	BufferedImage image = prescaleHiResImage(newImage);
    	m_cdImage = createDecodedImage(image);

    }

    public LayerImage( CDecodedImage cdImage )
    {
       m_cdImage = cdImage;
       BufferedImage aimage = cdImage.getDisplayImage( true );
       // Integer division centres the point, e.g. a 1001x600 display image gives (500, 300).
       this.m_RotatationPointX = aimage.getWidth()/2;
       this.m_RotatationPointY = aimage.getHeight()/2;
    }


    @Override
    public double getOffsetX()
    {
        return m_OffsetX + m_OffsetDX ;
    }

    @Override
    public double getOffsetY()
    {
        return m_OffsetY + m_OffsetDY ;
    }

    @Override
    public void setOffsetX(double x)
    {
        m_OffsetX = x ;
    }

    @Override
    public void setOffsetY(double y)
    {
        m_OffsetY = y ;
    }

    @Override
    public double getRotationAngle()
    {
        return m_RotationAngle ;
    }

    @Override
    public void setRotationAngle(double angle)
    {
        m_RotationAngle = angle ;
    }

    @Override
    public double getScale()
    {
        return m_Scale ;
    }

    @Override
    public void setScale(double scale)
    {
        m_Scale = scale ;
    }
    
    @Override
    public double getRotationPointX()
    {
        return m_RotatationPointX ;
    }

    @Override
    public double getRotationPointY()
    {
        return m_RotatationPointY ;
    }

    @Override
    public void setRotationPoint(double x, double y)
    {
        m_RotatationPointX = x ;
        m_RotatationPointY = y ;
    } 
    
    @Override
    public BufferedImage getImage()
    {
        // Regenerates when the layer was flagged, and again if the display image is still null, so
        // callers always get a freshly built image when one is missing.
        if(m_cdImage.isModified())
        {
            m_cdImage.regenerateImage();
        }

        if( m_cdImage.getDisplayImage( true ) == null )
        {
            m_cdImage.regenerateImage();
        }    
        return m_cdImage.getDisplayImage( true ) ;
    }
 
    
    /**
     * Only flags the image; the regeneration happens on the next getImage call.
     */
    public void updateDisplayImage()
    {
        m_cdImage.setModifiedFlag();
    }
    
    
    public void setParentImage( LayerImage img )
    {
    	m_ParentImage = img;
    }


    public LayerImage getParentImage()
    {
		 return m_ParentImage;
    }
    
    @Override
    public int getType()
    {
        return m_Type ;
    }
    
    @Override
    public void setType(int type)
    {
        m_Type = type ;
    }

    /**
     * Unlike setScale, this also flags the decoded image for regeneration.
     */
    @Override
	public void scalableScale(double newScale) 
    {
        m_Scale = newScale;
        m_cdImage.setModifiedFlag();		
	}

    @Override
	public void scalableRotate(double newAngle) 
    {  
        m_RotationAngle = newAngle;
        m_cdImage.setModifiedFlag();	
	}
    
    /**
     * Unlike the two-argument form, this builds an image op from the angle, the point and the
     * current m_Scale, replaces the CImage's op with it and regenerates at once, so set the scale
     * before calling.
     */
    @Override
    public void scalableRotate(double newAngle, double atPointX, double atPointY) 
    {
       m_RotationAngle = newAngle;
       m_RotatationPointX = atPointX;
       m_RotatationPointY = atPointY;
       
       CImageOp zspImageOp = new CImageOp( 14 ) ;
       zspImageOp.setRotateAndScale( m_RotationAngle, 
                                     m_RotatationPointX, 
                                     m_RotatationPointY,
                                     m_Scale );

       m_cdImage.getCImage().replaceImageOp( zspImageOp );
       
       this.m_cdImage.setModifiedFlag();	
       this.m_cdImage.regenerateImage();
    }
    
    /**
     * With m_OffsetDX = 5 and newX = 100, m_OffsetX becomes 95 and getOffsetX returns 100.
     */
    @Override
    public void scalableTranslate(double newX, double newY)
    {
       m_OffsetX = newX - m_OffsetDX;
       m_OffsetY = newY - m_OffsetDY;
       m_cdImage.setModifiedFlag();		
    }
    
    
    /**
     * Regenerates first when the original image is absent.
     */
    public BufferedImage getOriginalImage()
    {
        if (m_cdImage.getOrigImage() == null) {
        	m_cdImage.regenerateImage();
        }
    	
    	return m_cdImage.getOrigImage();
    }

    public int getWidth()
    {
    	return m_cdImage.getWidth(); 
    }

    public int getHeight()
    {
    	return m_cdImage.getHeight(); 
    }

    /**
     * Copies the image into a new TYPE_INT_RGB buffer, so any alpha channel is dropped before
     * encoding.
     */
    public static CDecodedImage createDecodedImage( BufferedImage image )
    {    
        BufferedImage scaledImage = new BufferedImage( image.getWidth(), 
        		                                       image.getHeight(), 
        		                                       BufferedImage.TYPE_INT_RGB ) ;
        
        Graphics2D g2 = scaledImage.createGraphics() ;
        g2.drawImage( image, 0, 0, null ) ;
        g2.dispose() ;

        CDecodedImage decodedImage = null ;
        ImageInfo info = new ImageInfo() ;
        
        info.setImageType( CImage.TYPE_PHOTO ) ;
        info.setBitDepth( ImageTools.getBitDepth( scaledImage ) ) ;
        info.setImageFormat("png");

        
        // Date and time are taken from the current clock only when they are unset (0).
        if( info.getImageDate() == 0 )
        {
            info.setImageDate( RxTimeTools.getDateInt() ) ;
        }

        if( info.getImageTime() == 0 )
        {
            info.setImageTime( RxTimeTools.getTimeInt() ) ;
        }
        
        try
        { 
            byte[] imageAsByteArr = null ;
            
            imageAsByteArr = ImageTools.getImageAsByteArr( scaledImage, 
                                                           info.getImageFormat() ) ;

            decodedImage = new CDecodedImage( info, imageAsByteArr ) ;
            // The stored size is the length of the PNG bytes, set after the decoded image is
            // constructed.
            info.setImageSize( imageAsByteArr.length ) ;
            
            // generate thumbnail image -> make a RoundIcon out of it
            decodedImage.setImageThumbnail( ImageTools.createRoundIconImage( scaledImage, 
                                                      120 ) ) ;            
            
            // The same scaledImage object becomes the image, display and processed image, so they
            // share pixels.
            decodedImage.setImage( scaledImage, false ) ;
            decodedImage.setDisplayImage( scaledImage ) ;
            decodedImage.setProcessedImage( scaledImage ) ;
            System.out.format("LayerImage::createDecodedImage() size(%d,%d) bbp:%d dataSize: %d, format: %s\n", 
                  image.getWidth(), image.getHeight(), info.getBitDepth(),  
                  (imageAsByteArr == null)?0:imageAsByteArr.length,
                        info.getImageFormat()
                   );

        } catch(Exception ex)
          {
            // The exception is only printed; the method returns whatever decodedImage holds, null
            // if encoding failed or a partly filled object if a later step threw.
            ex.printStackTrace() ;
          }
        
        return decodedImage ;
    }
    
    public CDecodedImage getDecodedImage()
    {
    	return m_cdImage;
    }

	public java.awt.geom.Point2D getImageViewOffset() {
		// Returns the stored object itself, so changes by the caller affect this layer.
		return m_ImageViewOffset;
	}

	public void setImageViewOffset(java.awt.Point imageViewOffset) {
		// Stored as an integer Point copy of the argument.
		m_ImageViewOffset = new Point(imageViewOffset.x, imageViewOffset.y);
	}
	
	public double getImageViewScale() {
		return m_ImageViewScale;
	}

	public void setImageViewScale(double imageViewScale) {
		m_ImageViewScale = imageViewScale;
	}

    public void setTransparency( int alpha )
    {
        // No range check; the field starts at 100.
        m_Transparency = alpha ;
    }

   public int getTransparency()
    {
        return m_Transparency ;
    }
   
    public void setVisible( boolean visible )
    {
        m_Visible = visible;
    }
   
    public boolean isVisible()
    {
        return m_Visible;
    }
   
    /*
     *  prescale images larger than 2160x4096 (portrait) or 4096x2160 (landscape) down to those limits
     */
    public BufferedImage prescaleHiResImage(BufferedImage image)
    {
    	int x_scale = 2160;
    	int y_scale = 4096;
        double scaleX, scaleY;
    	double scale = 1.0;
        int width = image.getWidth();
        int height = image.getHeight();
        // Square images take the portrait limits.
        if(width > height) {
        	x_scale = 4096;
        	y_scale = 2160;
        	System.out.println("landscape mode: " + x_scale + ","+y_scale+" \n");
        } else {
        	System.out.println("portrate mode: " + x_scale + ","+y_scale+" \n");
        }
    	BufferedImage scaledImage = image;

    	// check to see if image is too large in either direction
    	if(width > x_scale || height > y_scale) {

    		// determine which side we need to use as limit
        	scaleX = (double)x_scale/width;
        	scaleY = (double)y_scale/height;  
        	// The factor is the smaller of the two side ratios, so both limits are met. E.g.
        	// portrait 3000x6000 uses 4096/6000 = 0.683, giving 2048x4096.
        	scale = Math.min(scaleX, scaleY); 

   		    System.out.format("prescaleHiResImage original: (%d,%d) scaled to (%d,%d) scale ratio %f, scaley:%f, scalex:%f\n",
       		    width,height, x_scale, y_scale, scale, scaleX, scaleY);

   		    // Casts truncate, so each side can end one pixel below the exact product.
   		    int targetWidth = (int)(scale*width);
        	int targetHeight = (int)(scale*height);
        	// The downscaled copy is ARGB; images within the limits are returned unchanged as the
        	// same object.
        	scaledImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        	Graphics2D g2d = scaledImage.createGraphics();
        	g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        	g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        	g2d.drawImage(image, 0, 0, targetWidth, targetHeight, 0, 0, width, height, null);
        	g2d.dispose();
 		} else {
   		    System.out.format("prescaleHiResImage original (%d,%d) no scale needed\n",
       		    scaledImage.getWidth(),scaledImage.getHeight());    		
    	}
    	return scaledImage;
    }
    
    public void setOffset( double x, double y )
    {
       // Sets the base offset only; the delta still applies in getOffsetX/Y.
       m_OffsetX = x;
       m_OffsetY = y;
    }

    public void setIntraImageOffset( double x, double y )
    {
       m_IntraImageOffsetX = x;
       m_IntraImageOffsetY = y;
    }  
    
    public Point2D getIntraImageOffset()
    {
       return new Point2D.Double( m_IntraImageOffsetX, m_IntraImageOffsetY );
    }  

    public double getIntraImageOffsetX()
    {
       return m_IntraImageOffsetX;
    }
    
    public double getIntraImageOffsetY()
    {
       return m_IntraImageOffsetY;
    }
  
    public void setIntraImageScale(double scale)
    {
       m_IntraImageScale = scale;
    }

    public double getIntraImageScale()
    {
       return m_IntraImageScale;
    }
    
    public void setIntraImageAngle(double angle)
    {
       m_IntraImageAngle = angle;
    }
    
    public double getIntraImageAngle()
    {
       return m_IntraImageAngle;
    }

    /**
     * Writes the same fields as setIntraImageOffset, so face and intra values cannot differ.
     */
    public void setFaceImageOffset( double x, double y )
    {
       m_IntraImageOffsetX = x;
       m_IntraImageOffsetY = y;
    }  
    
    public Point2D getFaceImageOffset()
    {
       return new Point2D.Double( m_IntraImageOffsetX, m_IntraImageOffsetY );
    }  
  
    public void setFaceImageScale( double scale )
    {
       m_IntraImageScale = scale;
    }

    public double getFaceImageScale()
    {
       return m_IntraImageScale;
    }
    
    public void setFaceImageAngle( double angle )
    {
       m_IntraImageAngle = angle;
    }
    
    public double getFaceImageAngle()
    {
       return m_IntraImageAngle;
    }

    
    @Override
	public void cleanup()
    {
       // Cleans up and releases the decoded image only once; the null check makes a second call
       // harmless.
       if( m_cdImage != null )
       { 
          m_cdImage.cleanup() ;
          m_cdImage = null ;
       }
       m_ParentImage = null ;
	}
    
    /*
     * return a string containing debugging information
     */
    public String getDebugIntraDumpInfo()
    {
       // Only layers whose type is TYPE_INTRA get the numeric dump.
       if( getType() == IImage.TYPE_INTRA )
       {
          return String.format("intraOffset (%.3f, %.3f) scale: %.3f angle: %.3f  rotationPoint (%.3f, %.3f)  rotationAngle: %.3f \n", 
                                getIntraImageOffsetX(), getIntraImageOffsetY(), getIntraImageScale(), getIntraImageAngle(), 
                                getRotationPointX(), getRotationPointY(), getRotationAngle() 
                              ); 
       } else
       {
          return "not INTRA IMAGE";
       }
    }
  
    
    /*
     * dump the information around the INTRA image
     */
    public void debugIntraDumpInfo()
    {
       System.out.println( getDebugIntraDumpInfo() );
    }

	public CAnnotation getAnnotation() {
		return Annotation;
	}

	/**
	 * Stored without copying.
	 */
	public void setAnnotation(CAnnotation annotation) {
		Annotation = annotation;
	}
}
