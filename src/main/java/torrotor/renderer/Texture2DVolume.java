/*
 * Builds and caches Java 3D 2D texture stacks for a Volume, with one Texture2D per slice along one
 * axis. update refreshes the volume; if its texture data changed, reload clears the loaded flags
 * and loads the renderer's current axis through loadTexture and loadAxis. loadAxis keeps a
 * per-axis texture array and coordinate generator while that axis's slice count is unchanged. It
 * rebuilds slice textures when the texture size changes. The m_Old* fields record the previous
 * dimensions and sizes per axis for this decision, and a false-colour switch resets them all.
 */
package torrotor.renderer;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.vecmath.Vector4f;

public class Texture2DVolume implements ImageComponent2D.Updater {
	
	/** For specification by slice method */
    static final int X_AXIS = 0;
    /** For specification by slice method */
    static final int Y_AXIS = 1;
    /** For specification by slice method */
    static final int Z_AXIS = 2;

    /** For specification by slice method */
    static final int FRONT = 0;
    /** For specification by slice method */
    static final int BACK = 1;

    int volEditId = -1000;
	protected boolean m_Pseudo = false;
	Texture2D xTextures[];
	Texture2D yTextures[];
	Texture2D zTextures[];

	TexCoordGeneration texCoordGenX = new TexCoordGeneration();
	TexCoordGeneration texCoordGenY = new TexCoordGeneration();
	TexCoordGeneration texCoordGenZ = new TexCoordGeneration();
	
	/** Specifies which axis of the texture map are loaded */
	boolean m_XTexLoaded = false;
	boolean m_YTexLoaded = false;
	boolean m_ZTexLoaded = false;
	ColorModel colorModel;
	WritableRaster raster;
	boolean timing = false;
	/* set when the texture size of the loaded axis changed */
	boolean reloadNeeded = false; 
	Axis2DRenderer m_Renderer;
	boolean bugge = true;
	boolean m_ShowProgress = false;
    private double progress;
    private double progress_step;
	private byte[][] m_OldByte4Data = new byte[3][];
	private byte[][] m_OldByteData = new byte[3][];
    private int m_OldBufSize = -1;
	/**
	 * Indexed by the axis constants; -1 never matches a real size, so the first load of each axis
	 * counts as a size change.
	 */
	private int[] m_OldsSize = { -1,-1,-1 }; // Improve efficiency if size
	private int[] m_OldtSize = { -1,-1,-1 }; // unchanged
	private BufferedImage bufferedImage[][] = new BufferedImage[3][];
	private Texture2D[] m_OldxTextures;
	private Texture2D[] m_OldyTextures;
	private Texture2D[] m_OldzTextures;
	private int m_OldxDim = -1;
	private int m_OldyDim = -1;
	private int m_OldzDim = -1;
	long loadtime = 0;
	long settime = 0;
	private boolean m_OldPseudo = false;
	protected Volume m_Volume;
	 
	public Texture2DVolume(Volume vol,Axis2DRenderer renderer	) { 
		this.m_Volume = vol;
		this.m_Renderer = renderer;
	}
	
	
	/* Update the volume and reload the textures if its data changed */
	boolean update() {
		// The volume is updated first so that m_TextureDataChanged reflects the newest data before
		// it is read.
		m_Volume.update();
		boolean change = m_Volume.m_TextureDataChanged;
		RendererPanel.m_Progress.setValue(85);  
		if(change)	{
		   reload();
		}
		return change;
	}
	
	/**
	 * Reload modified data
	 * Get bytes from m_Volume and transfer to the 
	 * texture2D images
	 */
	void reload() {
		
		// Returns early when there is nothing to load, so a second call after a load does no work
		// until the data changes again.
		if(!m_Volume.hasData())return;
		if(!m_Volume.m_TextureDataChanged)return;
		
		long start = 0;
		
		if(timing) {
			start = System.currentTimeMillis();
		}
		
        /* Now load the texture as the state is valid */
		m_XTexLoaded = false;
        m_YTexLoaded = false;
        m_ZTexLoaded = false;
        loadTexture(m_Renderer.curAxis,false);
        // Cleared after loading so that later reload calls skip until the volume reports new data.
        m_Volume.m_TextureDataChanged = false;
		
        if(timing) {
			long endt = System.currentTimeMillis();
			double delt = ((double)(endt - start))/1000;
			System.out.println("Texture load took "+delt+" seconds");
		}
        
	}
	
	
    // work like this
    // X = slice at X (sagittal) y,z plane of x_images 
    // Y = slice at Y (coronal) x,z plane of y_images 
    // Z = Slice at Z (axial) x,y plane. of z_images 
    // axis are in right-hand coordinate system 
	void loadTexture(int axis,boolean showProgress) { 

		// With a zero texture size no textures can be built, so nothing is loaded.
		if(m_Volume.xTexSize == 0)return;
		
		long total = 0;
		
		try {
			total = System.nanoTime();
			loadtime = 0;  
			settime = 0;
			progress = 0;
			m_ShowProgress = showProgress; 
			if(axis == Z_AXIS) { 
				// Spreads 100 percent over the slices of the axis; for example, zDim 200 gives 0.5
				// per slice.
				progress_step = 100 / (double)m_Volume.zDim;
				loadAxis(Z_AXIS);
			}
			if(axis == Y_AXIS) {
				progress_step = 100 / (double)m_Volume.yDim;
				loadAxis(Y_AXIS);
			}
			if(axis == X_AXIS) {
				progress_step = 100 / (double)m_Volume.xDim;
				loadAxis(X_AXIS);
			}
			
			total = System.nanoTime() - total;
			double delt = (double)total/1000000;
			double lt = (double)loadtime/1000000;
			double st = (double)settime/1000000;
		} catch(Throwable e){
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Only the flags are cleared; cached arrays and recorded sizes are kept, so the next load may
	 * still reuse them.
	 */
	public void reset() {
		m_XTexLoaded = false;
		m_YTexLoaded = false;
		m_ZTexLoaded = false;
	}
	
	/*
	 * Build or update the 2D textures of one axis
	 */
	protected void loadAxis(int axis) {
		
		int ntextures = 1;
		Texture2D textures[] = null;
		int sSize = 0; // width of new texture
		int tSize = 0; 
		ImageComponent2D imageComp = null;
    	
    	boolean pseudo = m_Volume.context.getFalseColor();
    	
    	// Changing false-colour mode switches between RGBA and intensity formats, so every axis's
    	// dims and sizes are set to -1, which forces new arrays and textures on each axis's next
    	// load.
    	if(pseudo != m_OldPseudo) {
    		m_OldxDim = m_OldyDim = m_OldzDim = -1;
    		
    		m_OldsSize[0] = -1;
    	    m_OldtSize[0] = -1;
    	    m_OldsSize[1] = -1;
    	    m_OldtSize[1] = -1; 
    	    m_OldsSize[2] = -1;
    	    m_OldtSize[2] = -1;
    	    m_OldPseudo = pseudo;
    	}
    	
    	long total = System.nanoTime();
    	
		// Coronal
		if (axis == Y_AXIS) {
			
			// Coronal slices: one per y index, each xTexSize wide and zTexSize high.
			ntextures = m_Volume.yDim;
			sSize = m_Volume.xTexSize;
			tSize = m_Volume.zTexSize;
			
			// The array is reused only while the slice count matches the last build of this axis;
			// otherwise a new array and a new coordinate generator are made.
			if ((yTextures != null) && (m_Volume.yDim == m_OldyDim)) {
				textures = m_OldyTextures; // use old textures, changing
			}
			else {
				// The array holds twice the slice count, but this method only fills indices below
				// ntextures.
				textures = new Texture2D[ntextures*2];
				yTextures = textures;
				m_OldyTextures = yTextures;
				m_OldyDim = m_Volume.yDim;
			
				texCoordGenY = new TexCoordGeneration();
				texCoordGenY.setPlaneS
					(new Vector4f(m_Volume.xTexGenScale, 0.0f, 0.0f, -0.0f));
				// T is scaled from z and shifted by -zBumb2, unlike the Z and X axes whose planes
				// have no offset.
				texCoordGenY.setPlaneT
					(new Vector4f(0.0f, 
							0.0f, 
							m_Volume.zTexGenScale,  
							(float)-m_Volume.zBumb2));
				
			}
			
			

			m_YTexLoaded = true;
		} 
		else if(axis == Z_AXIS) {  
			
			//Z axis
			ntextures = m_Volume.zDim;
			sSize = m_Volume.xTexSize;
			tSize = m_Volume.yTexSize;
			
			int znextures = ntextures;
			
			// Same reuse rule as the Y axis, keyed on zDim.
			if ((zTextures != null) && (m_Volume.zDim == m_OldzDim)) {
			    textures = m_OldzTextures;  // use old textures, changing
			}
			else {
				textures = new Texture2D[znextures*2];
			    zTextures = textures;
			    m_OldzTextures = zTextures;
			    m_OldzDim = m_Volume.zDim;
				texCoordGenZ = new TexCoordGeneration();
				texCoordGenZ.setPlaneS
				    (new Vector4f(m_Volume.xTexGenScale,0.0f,0.0f,0.0f));
				texCoordGenZ.setPlaneT
				    (new Vector4f(0.0f,m_Volume.yTexGenScale,0.0f,0.0f)); 
			}

			m_ZTexLoaded = true;
		} 
		else if (axis == X_AXIS) {
	
			//X axis
			ntextures = m_Volume.xDim; 
			// Sagittal slices: each yTexSize wide and zTexSize high.
			sSize = m_Volume.yTexSize;
			tSize = m_Volume.zTexSize;
			
			if ((xTextures != null) && (m_Volume.xDim == m_OldxDim)) {
			    textures = m_OldxTextures;  // use old textures, changing
			}
			else {
				textures = new Texture2D[ntextures*2];
			    xTextures = textures;
			    m_OldxTextures = xTextures;
			    m_OldxDim = m_Volume.xDim;
				texCoordGenX = new TexCoordGeneration();
				texCoordGenX.setPlaneS
				    (new Vector4f(0.0f, m_Volume.yTexGenScale,0.0f,0.0f));
				texCoordGenX.setPlaneT
				    (new Vector4f(0.0f,0.0f,m_Volume.zTexGenScale,0.0f)); 
			}
			
			m_XTexLoaded = true;
		}
		System.out.println("Texture2DVolume:loadTexture:"+axis+":"+sSize+":"+tSize);
		
		
		boolean stsChanged = false;
         
		// A size change on this axis forces a new Texture2D for every loaded slice, even when the
		// array itself is reused.
		if(m_OldsSize[axis] == sSize && m_OldtSize[axis] == tSize)
		{
			reloadNeeded = false;
		}	
		else {
			stsChanged = true;
			reloadNeeded = true;
			m_OldsSize[axis] = sSize;
		    m_OldtSize[axis] = tSize;
		}
	  
		int errors = 0;
		int loadinc = 1;
		
		// large textures: only every second slice is loaded
		if(sSize > 256 || tSize > 256) { 
			loadinc = 2;
		}
		
		for (int i = 0; i  < ntextures; i = i + loadinc) {
				
			if(m_ShowProgress) {
			}
			
			try {
				
			   long start = System.nanoTime();
			
			   Texture2D tex = null;
			
			   start = System.nanoTime();
					   
			   loadtime = loadtime  + (System.nanoTime() - start);
			   
			   start = System.nanoTime();
			   tex = textures[i];
			   // A texture is built for an empty slot or after a size change; otherwise its
			   // existing image component is updated in place with this object as updater.
			   if(tex == null || stsChanged) {
				   
				   // False colour uses an RGBA texture fed from bufferedImageRGBA; otherwise a
				   // single-channel intensity texture is fed from bufferedImage. Both arrays are
				   // indexed by axis and then slice.
				   if(pseudo)
				       tex = new Texture2D(Texture.BASE_LEVEL,
					                   Texture.RGBA,
					                   sSize, tSize);
				   else
					   tex = new Texture2D(Texture.BASE_LEVEL,
		                   Texture.INTENSITY,
		                   sSize, tSize);
				   
				   // Java 3D needs this capability before the texture's image can be changed once
				   // it is live.
				   tex.setCapability(Texture2D.ALLOW_IMAGE_WRITE);
				   
				   
				   if(pseudo) {
					   imageComp = new ImageComponent2D(ImageComponent.FORMAT_RGBA,
                        sSize, tSize, 
                        true, true);
					   imageComp.setCapability(ImageComponent2D.ALLOW_IMAGE_WRITE);
					   imageComp.set(m_Volume.bufferedImageRGBA[axis][i]);
				   }
				   else {
					   imageComp = new ImageComponent2D(ImageComponent.FORMAT_CHANNEL8, 
		                       sSize, tSize, //Size of this texture
		                       true, true); //flag & poperties
		           imageComp.setCapability(ImageComponent2D.ALLOW_IMAGE_WRITE);
		           imageComp.set(m_Volume.bufferedImage[axis][i]);
				   }
					   
				   tex.setImage(0,imageComp);
				        
				   tex.setMinFilter(Texture.BASE_LEVEL_LINEAR);
				   tex.setMagFilter(Texture.BASE_LEVEL_LINEAR);
				   tex.setEnable(true);
				   textures[i] = tex;
			   }
			   else
			   {
				   ((ImageComponent2D)tex
			               .getImage(0)).updateData(this,0,0,
			                               sSize, tSize);
			   }
			   settime = settime + (System.nanoTime() - start);
			  
			} catch(Exception e) {
				// The first failing slice ends the whole axis load, and the later slices keep
				// their previous textures.
				e.printStackTrace(System.out);
				errors++;
				return;
			}
		}
		
		total = System.nanoTime() - total;
		
		if(errors > 0) {
			System.out.println("Texture2DVolume:load Axis:exceptions:"+errors);
	    }
			
	}
	
	@Override
	public void updateData(ImageComponent2D image, int x, int y, int w, int h) {
		
		
	}
	
}
