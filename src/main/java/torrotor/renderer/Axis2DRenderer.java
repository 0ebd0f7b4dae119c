package torrotor.renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture2D;
import javax.vecmath.Point3d;

import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.ToggleAttr;

/** Axis-aligned slice renderer for volumes. Builds a stack of textured
 * quadrilaterals per axis and direction and switches between them
 * depending on the viewing direction.
 */
public class Axis2DRenderer extends AxisRenderer
{
	DoubleAttr 		m_TransparencyAttr;
	Context		m_Context;
	float		m_Transparency = 1.0f;
	boolean		m_Pseudo = false;
	boolean		m_XAxisLoaded = false;
	boolean		m_YAxisLoaded = false;
	boolean		m_ZAxisLoaded = false;
	
	/**
	 * Both volumes are kept, so reset() can switch quality back without building a new texture
	 * volume.
	 */
	Texture2DVolume m_2DTVol = null;   // for HIGH_QUALITY == false
	Texture3DVolume m_3DTVol = null;   // for HIGH_QUALITY == true

	protected int				m_First = 0;
	
    /**
     * Only marks update() as running. A second call prints a message and still runs.
     */
    private volatile boolean updating = false;
	Texture2D        texture2D = null;
	int texColorMap[][]; 
	
    /** 2D texture mapping renderer for volumes */
    public Axis2DRenderer(Context context, Volume volume)
    {
        super(context, volume);
        
		m_Context = context;

        // Set up texture and texture access methods. 
        if (m_Context.m_HQ) 
		{
            // HQ uses one 3D texture for the whole volume; otherwise each slice gets its own 2D
            // texture.
            m_TextureVolume = new Texture3DVolume(volume, this);
            m_3DTVol = (Texture3DVolume) m_TextureVolume;
        } 
		else 
		{
            m_TextureVolume = new Texture2DVolume(volume, this);
            m_2DTVol = m_TextureVolume;
        }
		
		// Update transparency attribute to whatever this context says it is.
		m_Transparency = (float) ((DoubleAttr)this.m_Context.getAttr("Transparency")).getValue();
    	
		// Now do the same for Pseudocolor render state
		m_Pseudo = ((ToggleAttr)this.m_Context.getAttr("Pseudo")).getValue();
    }

    /** Resets texture memory and makes sure the texture volume matches the quality setting */
    public void reset()
    {
        // Frees the current texture memory before the volume may be swapped.
        if (null != m_TextureVolume)
            m_TextureVolume.reset();
        
        // Ensure proper subclass is being used - if HQ is not set properly,
        // for example.
        if (m_Context.m_HQ) 
        {
            // Swaps only when the active volume's type does not match the HQ flag, reusing the
            // cached volume of the other type when there is one.
            if (m_TextureVolume instanceof Texture2DVolume) 
            {
                if (m_3DTVol == null) 
				{
                    m_TextureVolume = new Texture3DVolume(volume, this);
                    m_3DTVol = (Texture3DVolume) m_TextureVolume;
                } 
				else 
				{
                    m_TextureVolume = m_3DTVol;
                }
            }
        } 
		else if (!m_Context.m_HQ) 
		{
            if (m_TextureVolume instanceof Texture3DVolume) 
			{
                if (m_2DTVol == null) 
				{
                    m_TextureVolume = new Texture2DVolume(volume, this);
                    m_2DTVol = m_TextureVolume;
                } 
				else 
				{
                    m_TextureVolume = m_2DTVol;
                }
            }
        }

        // Forces each axis's quads to be rebuilt the next time setWhichChild selects it.
        m_XAxisLoaded = false;
        m_YAxisLoaded = false;
        m_ZAxisLoaded = false;
    }

    /** Updates underlying texture memory chunks and visual regions
     *  appropriately. */
    void update()
    {
		if( updating )
		{
			System.out.println("Axis2DRenderer:update already in progress!!!");
		}
		updating = true;

		boolean vTDChanged = Volume.m_TextureDataChanged;

		// A transparency change only updates the transparency attribute;
		// a pseudo color change or a modified 3D texture volume causes a full reload.
		float trans =
			(float) ((DoubleAttr)m_Context.getAttr("Transparency")).getValue();
		// A transparency change returns early, so a pending pseudocolor or texture change is
		// handled only on the next update() call.
		if (trans != m_Transparency) 
		{
			// Textures are not reloaded when only the transparency changes.
			m_TextureVolume.volEditId = 1;
			m_TextureVolume.m_Volume.editId = 1;
			m_TransparencyAttribs.setTransparency(trans);
			m_Transparency = trans;
			updating = false;
			return;
		}

		boolean psched = ((ToggleAttr)m_Context.getAttr("Pseudo")).getValue();
	
		// Find out if m_TextureVolume is modified; if it is, reload....
		if (m_TextureVolume.update())
		{
			// Only 3D texture volumes require a reload here.
			if ( m_TextureVolume instanceof Texture3DVolume )
			{
				// A changed 2D texture volume does not set reloadNeeded here.
				reloadNeeded = true;
			}
		}

		if (psched != m_Pseudo)
		{
			m_Pseudo = psched;
			reloadNeeded = true;
		}
	
		if (reloadNeeded)
		{
			reload();
		}
		
		updating = false;
    }


	// Should set up textures, visRegions and call repaint.
    void reload()
	{
        // Quads are rebuilt only when the volume has data; setWhichChild still runs and
        // reloadNeeded is cleared either way.
        clearData();
        if (volume.hasData()) {
		    if ( m_TextureVolume instanceof Texture3DVolume )
			{
				    loadQuads();
			}
            else
                loadQuads();
        }
		setWhichChild();
		reloadNeeded = false;
    }


    //----------------------------------------------------------------------
    // View direction logic
    //

    /** Delegates to the base class. */
    public void eyePtChanged(Point3d eyePtInVolCoords)
    {
        super.eyePtChanged(eyePtInVolCoords); 
    }
 

    /** In this subclass, sets the child of the appropriate axis direction's
        Switch node based on the current axis and direction. 
        Loads the textures and quads of the current axis if necessary. */
    protected void setWhichChild()
    {
        if (debug) 
		{
            System.out.println("Displaying axis: " + dirStrings[curDir] + axisStrings[curAxis]);
        }

        // Make sure texture memory exists if necessary
        if (curAxis == 0) 
		{
            // Texture and quad loaded flags are kept separately, so either one may need loading
            // alone.
            if (!m_TextureVolume.m_XTexLoaded) 
			{
                m_TextureVolume.loadTexture(0, true);
            }
            if (!m_XAxisLoaded) 
			{
                loadAxis(0);
            }
        }

        if (curAxis == 1) 
		{
             if (!m_TextureVolume.m_YTexLoaded) 
			 {
                m_TextureVolume.loadTexture(1, true);
            }
            if (!m_YAxisLoaded) 
			{
                loadAxis(1);
            }
        }

        if (curAxis == 2) 
		{
            if (!m_TextureVolume.m_ZTexLoaded) 
			{
                m_TextureVolume.loadTexture(2, true);
            }
            if (!m_ZAxisLoaded) 
			{
                loadAxis(2);
            }
        }

        // Select proper Switch child
        axisSwitch.setWhichChild(axisIndex[curAxis][curDir]);
    }

    /** Performs actual creation of textures and quadrilaterals to render
        volume. */
    void loadQuads()
    {
		// Moves the shared progress bar from 90 to 96 while the Z, Y and X axes are built.
		RendererPanel.m_Progress.setValue(90);
        // Full axis loading, starting with Z
        loadAxis(2);
		RendererPanel.m_Progress.setValue(93);
        loadAxis(1);
		RendererPanel.m_Progress.setValue(96);
        loadAxis(0);
    }

    private void loadAxis(int axis)
    {
		// A zero xTexSize builds nothing and leaves the axis loaded flag false, so the axis is
		// tried again later.
		if ( volume.xTexSize == 0 ) // uninited
		{
			return;
		}
		
        // Have to insert nodes for both positive and negative-pointing
        // direction vectors for the current axis
        int numQuads = 0;
        OrderedGroup group = null;
        OrderedGroup group2 = null;
        Texture2D[] textures = null;
        TexCoordGeneration texCoordGen = null;

        // Textures are loaded lazily the first time they are required
        switch(axis) 
		{
            // The loaded flag is set before any quad of this axis exists.
            case 0:
				// init group 1, 2
				group = (OrderedGroup) axisSwitch.getChild(axisIndex[0][0]);
				group2 = (OrderedGroup) axisSwitch.getChild(axisIndex[0][1]);
                numQuads = volume.xDim;
                if (!m_TextureVolume.m_XTexLoaded) {
                    m_TextureVolume.loadTexture(0, false);
                }
                textures = m_TextureVolume.xTextures;
                texCoordGen = m_TextureVolume.texCoordGenX;
				setCoordsX();
                m_XAxisLoaded = true;
                break;

            case 1:
				// init group 1, 2
				group = (OrderedGroup) axisSwitch.getChild(axisIndex[1][0]);
				group2 = (OrderedGroup) axisSwitch.getChild(axisIndex[1][1]);
                numQuads = volume.yDim;
                if (!m_TextureVolume.m_YTexLoaded) {
                    m_TextureVolume.loadTexture(1, false);
                }
                textures = m_TextureVolume.yTextures;
                texCoordGen = m_TextureVolume.texCoordGenY;
				setCoordsY();
                m_YAxisLoaded = true;
                break;

            case 2:
				// init group 1, 2
				group = (OrderedGroup) axisSwitch.getChild(axisIndex[2][0]);
				group2 = (OrderedGroup) axisSwitch.getChild(axisIndex[2][1]);
                numQuads = volume.zDim;
                if (!m_TextureVolume.m_ZTexLoaded) {
                    m_TextureVolume.loadTexture(2, false);
                }
                textures = m_TextureVolume.zTextures;
                texCoordGen = m_TextureVolume.texCoordGenZ;
				setCoordsZ();
                m_ZAxisLoaded = true;
                break;
        }
        
        // One (s, t) pair per quad corner, scaled by the volume's texture generation scale. The Y
        // axis lists its corners with s and t swapped compared with X and Z.
        float[] tex = new float[8];
        float texVal;

		
        // Texture coordinates of the quad corners for the current axis
        switch(axis) {
            case 0:
                texVal = volume.xTexGenScale;
                tex[0] = 0;   tex[1] = 0;
                tex[2] = texVal; tex[3] = 0;
                tex[4] = texVal; tex[5] = texVal;
                tex[6] = 0;   tex[7] = texVal;
                break;

            case 1:
                texVal = volume.yTexGenScale;
                tex[0] = 0;   tex[1] = 0;
                tex[2] = 0;   tex[3] = texVal;
                tex[4] = texVal; tex[5] = texVal;
                tex[6] = texVal; tex[7] = 0;
                break;

            case 2:
                texVal = volume.zTexGenScale;
                tex[0] = 0;   tex[1] = 0;
                tex[2] = texVal; tex[3] = 0;
                tex[4] = texVal; tex[5] = texVal;
                tex[6] = 0;   tex[7] = texVal;
                break;
        }
        
		
		// Slices over 256 pixels in height or width get a quad only for every second index.
		// Example: zDim 300 with 512x512 slices gives 150 quads per direction.
		int step = 1;
		// The size is taken from the middle slice only, so textures must hold at least numQuads/2
		// + 1 entries.
		if( textures != null  && textures.length > 0 && textures[numQuads/2] != null )
		{
			// omit each second image if it big
			int h = textures[numQuads/2].getHeight();
			int w = textures[numQuads/2].getWidth();
			if( h > 256 || w > 256 ) step = 2;
		}

		
		for (int i = 0; i < numQuads; i+=step ) {
            // Set coordinates
            if (volume.texFactor > 1) {
                switch(axis) {
                    case 0: setCurCoordX((double) i/(double)volume.texFactor); break;
                    case 1: setCurCoordY((double) i/(double)volume.texFactor); break;
                    case 2: setCurCoordZ((double) i/(double)volume.texFactor); break;
                }
            } else {
                switch(axis) {
                    case 0: setCurCoordX(i); break;
                    case 1: setCurCoordY(i); break;
                    case 2: setCurCoordZ(i); break;
                }
            }

            if (!(m_TextureVolume instanceof Texture3DVolume)) {
                // Create texture and set other Appearance fields
                Texture2D texture = textures[i];
                Appearance appearance = new Appearance();
                appearance.setTransparencyAttributes(m_TransparencyAttribs);
                appearance.setTexture(texture);
                appearance.setTextureAttributes(texAttr);
                appearance.setTexCoordGeneration(texCoordGen);
                RenderingAttributes ra = new RenderingAttributes();
                // Depth test stays on but depth writes are off, so translucent slices behind each
                // other still show.
                ra.setDepthBufferEnable(true);
                ra.setDepthBufferWriteEnable(false);
                appearance.setRenderingAttributes(ra);
                appearance.setPolygonAttributes(polygonAttr); 

                // Create quadArray and set quadrilateral coordinates
                QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES);

                // quadCoords was filled for slice i by the setCurCoord call above.
                quadArray.setCoordinates(0, quadCoords);
                // Create Shape3D which combines Appearance and quadArray
                Shape3D shape3D = new Shape3D(quadArray, appearance);

                // Put shape node in a group -- allows caps.
                BranchGroup branch = new BranchGroup();
                branch.setPickable(false);
                branch.setCapability(BranchGroup.ALLOW_DETACH);
                branch.addChild(shape3D);
                branch.compile();

                // Appending here while inserting at index 0 in group2 gives the two ordered groups
                // opposite slice orders, one per view direction. Both shapes share quadArray and
                // appearance.
                group.addChild(branch);

                shape3D = new Shape3D(quadArray, appearance);
                branch = new BranchGroup();
                branch.setPickable(false);
                branch.setCapability(BranchGroup.ALLOW_DETACH);
                branch.addChild(shape3D);
                branch.compile();

                group2.insertChild(branch, 0);
            } else {
                // Create Appearance for Texture3D.
                Appearance appearance = new Appearance();
                appearance.setMaterial(m_Material);
                appearance.setTransparencyAttributes(m_TransparencyAttribs);
                appearance.setTextureAttributes(texAttr);
                // Every slice uses the same 3D texture and coordinate generation; only the quad
                // position differs.
                appearance.setTexture(((Texture3DVolume)m_TextureVolume).getTexture());
                appearance.setTexCoordGeneration(((Texture3DVolume)m_TextureVolume).getTexGen());
                // Depth writes are turned off only when dbWriteEnable is false; otherwise default
                // rendering attributes apply.
                if (!dbWriteEnable) {
                    RenderingAttributes ra = new RenderingAttributes();
                    ra.setDepthBufferWriteEnable(dbWriteEnable);
                    appearance.setRenderingAttributes(ra);
                }
                appearance.setPolygonAttributes(polygonAttr); 

                // Create quadArray and set quadrilateral coordinates
                QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES);

                quadArray.setCoordinates(0, quadCoords);
                // Create Shape3D which combines Appearance and quadArray
                Shape3D shape3D = new Shape3D(quadArray, appearance);

                // Put shape node in a group -- allows caps.
                BranchGroup branch = new BranchGroup();
                branch.setPickable(false);
                branch.setCapability(BranchGroup.ALLOW_DETACH);
                branch.addChild(shape3D);

                // Unlike the 2D path, these branches are not compiled.
                group.addChild(branch);

                shape3D = new Shape3D(quadArray, appearance);
                branch = new BranchGroup();
                branch.setPickable(false);
                branch.setCapability(BranchGroup.ALLOW_DETACH);
                branch.addChild(shape3D);

                group2.insertChild(branch, 0);
            }
        }
    }
}
