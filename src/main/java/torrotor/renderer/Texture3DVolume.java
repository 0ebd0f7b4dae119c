/*
 * Replaces the per-slice 2D stacks with one Java 3D Texture3D built from the volume's axial
 * slices. Its generated s, t and r coordinates are scaled from object x, y and z. loadTexture
 * ignores the axis argument and builds a new coordinate generator and a new 3D image on every
 * call. It copies each z slice into the image layer by layer and then marks all three axes as
 * loaded. getTexture and getTexGen return the texture and generator for rendering.
 */
package torrotor.renderer;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.text.NumberFormat;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture3D;
import javax.vecmath.Vector4f;

public class Texture3DVolume extends Texture2DVolume  
           {
	
	TexCoordGeneration tg = new TexCoordGeneration();
	Texture3D texture = null;
	ColorModel colorModel;
	WritableRaster raster;
	boolean timing = false;
	NumberFormat numFormatter = null;
	int lastsSize = 0;
	int lasttSize = 0;
	int lastrSize = 0;
	boolean lastPseudo = false;
	private double progress;
	private double progress_step;

	public Texture3DVolume(Volume vol,Axis2DRenderer renderer) {
		super(vol,renderer);
	} 
	 
	 
		
	/*
	 * Build the 3D texture from the axial slices
	 */
	@Override
	void loadTexture(int axis,boolean showProgress) {
		
		System.out.print("Loading 3D texture map");
		
		progress = 10;
		
		// Progress runs from 10 up to 100, so 90 is split over the slices; for example, zDim 180
		// adds 0.5 per slice.
		progress_step = 90 / (double)m_Volume.zDim;
		
		/* Let Java3d generate s,t,r */
		 
		tg = new TexCoordGeneration();
		
		// Three-coordinate format makes Java 3D also generate r from the R plane, which a 3D
		// texture lookup needs.
		tg.setFormat(TexCoordGeneration.TEXTURE_COORDINATE_3); 
		tg.setPlaneS (new Vector4f(m_Volume.xTexGenScale,0.0f,0.0f,0.0f));
		tg.setPlaneT (new Vector4f(0.0f,m_Volume.yTexGenScale,0.0f,0.0f)); 
		tg.setPlaneR (new Vector4f(0.0f,0.0f,m_Volume.zTexGenScale,0.0f));
		
		// The false-colour mode chooses the RGBA or the intensity path for both the image and the
		// texture.
		boolean pseudo = m_Volume.context.getFalseColor();
	
		int sSize = m_Volume.xTexSize;
		int tSize = m_Volume.yTexSize;
		int rSize = m_Volume.zTexSize;
		
		ImageComponent3D image = null;
	    
	    
		if(pseudo) {	
		    image = new
				ImageComponent3D(ImageComponent.FORMAT_RGBA,
						sSize, tSize, rSize,
						false, true);
		}else {
			image = new
			ImageComponent3D(10,
				sSize, tSize, rSize,
				false, true);
		}
		
		
		if(texture == null || rSize != lastrSize || tSize != lasttSize || sSize != lastsSize 
				|| pseudo != lastPseudo)
		{
			/* Need to replace texture */
		if(pseudo)
			texture = new
			  Texture3D(Texture.BASE_LEVEL,
		                Texture.RGBA, sSize, tSize, rSize);
	    else
	    	texture = new
			  Texture3D(Texture.BASE_LEVEL,
		                Texture.INTENSITY, sSize, tSize, rSize);
		              
		texture.setEnable(true);
	    texture.setCapability(Texture3D.ALLOW_IMAGE_WRITE);
	    texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
	    texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
	    // Clamping on all three axes stops samples at a face of the volume from wrapping around to
	    // the opposite face.
	    texture.setBoundaryModeS(Texture.CLAMP);
	    texture.setBoundaryModeT(Texture.CLAMP);
	    texture.setBoundaryModeR(Texture.CLAMP);
		}
		// Recorded so that the next call can tell whether the colour mode changed.
		lastPseudo = pseudo;

	for (int z = 0; z < m_Volume.zDim; z++) {
			RendererPanel.m_Progress.setValue((int)(progress+.5));
		    progress = progress + progress_step;
			 if(pseudo) {	
			       // Index 2 of the buffered image arrays is the Z_AXIS set, so layer z of the 3D
			       // image holds axial slice z.
			       image.set(z,m_Volume.bufferedImageRGBA[2][z]); 
			   }else {
				   image.set(z,m_Volume.bufferedImage[2][z]);
			   }
			     System.out.print(".");
	  }
	
	  // The image is attached only after every layer has been filled.
	  texture.setImage(0,image);
		
	  // One 3D texture serves every viewing direction, so all three axis flags are set together.
	  m_ZTexLoaded = true;
	  m_YTexLoaded = true;
	  m_XTexLoaded = true;
	  System.out.println("done");
	  
	}
	
	  /** 
	   * Returns the 3D texture
	   */
	  Texture3D getTexture() {
	  	return texture;
	  }
	  
	  /** 
	   * Returns the texture coordinate generation
	   */
	  TexCoordGeneration getTexGen() {
	  	return tg;
	  }   
	
	
}
