/*
 * Renders a volume held as one short array per slice into an offscreen panorama image through a
 * RayTracingPanel set up from RendererRendParams and its preset. The panel must exist first. Then
 * data and parameters are set, and render initializes the panel, builds the LUTs, paints a new
 * image and marks initialization done. update later repaints that same image with changed tone,
 * color and threshold settings. resetRayTracingPanel and clear drop data and parameters, so
 * setData and setParams must follow them.
 */
package torrotor.renderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import torrotor.ui.SimpleStoppable;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageDesktop;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

/*
 * Renders panorama preview images
 * 
 */
public class PanoramaRenderer {
	private short[][] m_data = null;			// volume data
	private BufferedImage m_image = null;		// rendered image
	
	private ImageDesktop m_DebugImages; 		// debugging tool

	private RayTracingPanel m_RayTracingPanel;	// ray tracing panel
	
	private RendererRendParams m_params;
	private boolean bInitDone = false;			// no init, initial rendering, then updating

	/**
	 * Creates the panel only once, with Java3D display off and a time-stamped instance id; later
	 * calls keep the existing panel and its state.
	 */
	public void createRayTracingPanel(){
		if(m_RayTracingPanel==null){
			m_RayTracingPanel = new RayTracingPanel(null, null, null, false, null);
			m_RayTracingPanel.setShowJava3D(false);
			m_RayTracingPanel.setInstanceId("PanoramaRenderer "+System.currentTimeMillis());
		}
	}
	
	private final int REND_QUALITY_LOW  = 0;
	private final int REND_QUALITY_HIGH = 4;
	/*
	 * RayTracingPanel rendering quality 0=preview, 4=full
	 */
	
	private Vector<RendPreset> m_RendPresets; // presets list
	public PanoramaRenderer(){
		m_params = new RendererRendParams();
	
		m_RendPresets = new Vector<RendPreset>();
		loadRendPresets();
	}

	
	
	
	private SimpleStoppable m_Stop = null;
	public void setStoppable(SimpleStoppable stop){ m_Stop=stop;}
	

	/*
	 * return true if initial rendering is done 
	 * and RayTracingPanel is ready
	 */
	public boolean isInitDone(){ 
		return bInitDone; 
		}
	
	/*
	 * destroy RayTracingPanel
	 */
	public void deletePanel() {
		// Buffers are released before the panel is dropped. Afterwards a panel must be created
		// again before render, and update refuses to run until render completes.
		if (m_RayTracingPanel != null) {
			m_RayTracingPanel.clearBuffers();
			m_RayTracingPanel = null;
		}
		bInitDone = false;						// no init yet
	}
	

	
	/*
	 * set initial image data
	 */
	public void setData(short[][] data){ 
		m_data= data; 
		}
	

	
	/**
	 * Builds the same grey LUT as createLut, but from the given parameters rather than m_params.
	 * The panel must already exist, and its pseudo-color LUT is left as it was.
	 */
	public void setLut(RendererRendParams params) {
		short[] lut = new short[4096];
		VoxelCube.calcLut16(lut, 4095, true, 
				params.m_preset.brightness - params.m_preset.contrast / 2, 
				params.m_preset.brightness + params.m_preset.contrast / 2, 
				params.m_preset.gamma);
		m_RayTracingPanel.m_LUT=lut;
	}
	
	
	
	
	
	/*
	 * debugging the slices and cylindrical projections
	 */
	public void debugImages(){
		// Both parts expect m_data to hold at least sizeZ slices of sizeX*sizeY values, indexed as
		// m_data[z][y*sizeX + x].
		int step;
		// create desktop
		m_DebugImages = ImageDesktop.createImageDesktop(m_DebugImages);
		// show slices
		step = Math.max(1, m_data.length/40);
		// With 300 slices the step is 7, showing slices 0, 7, ..., 294, which is 43 images. With
		// fewer than 40 slices the step is 1 and every slice is shown.
		for(int i=0; i<m_data.length; i+=step){
			if(i<m_data.length){
				if(m_data[i]!=null){
					String title = String.format("m_data[%d] (%dx%d)", i, m_params.m_sizeX, m_params.m_sizeY);
					BufferedImage img = ImageTools.createGrayscaleImage3(m_params.m_sizeX, m_params.m_sizeY, m_data[i]);
					if(img != null) m_DebugImages.add(img,title);
				}
			}
		}
		
		// show tangential images
		int w, h;
		w = m_params.m_sizeX;
		h = m_params.m_sizeZ;
		
		ImageDesktop panImages = ImageDesktop.createImageDesktop(null);
		step = 1;
		int panCount = m_params.m_sizeY / step+1;
		short[][] buf = new short[panCount][w*h];
		for(int iSlice = 0; iSlice < m_params.m_sizeY; iSlice+=step){
			for(int ix = 0; ix < h; ix++){
				for(int iy = 0; iy < w; iy++){
					short v = m_data[ix][iSlice * m_params.m_sizeX + iy];
					buf[iSlice/step][ix*w + iy] = v;
				}				
			}
		}
		for(int iPan = 0; iPan < buf.length; iPan++) {
			String title = String.format("buf[%d] (%dx%d)", iPan, w, h);
			BufferedImage img = ImageTools.createGrayscaleImage3(w, h, buf[iPan]);
			if(img != null) panImages.add(img, title);
		}
		
	}
	
	
	
	
	
	/**
	 * A valid index returns the stored preset object itself, so changes to it reach later lookups.
	 * Any other index, including -1, returns a new default RendPreset.
	 */
	public RendPreset getPreset(int rendMode) {

		// get preset
		RendPreset preset = new RendPreset();
		if (rendMode > -1 && rendMode < m_RendPresets.size()) {
			preset = m_RendPresets.get(rendMode);
			System.out.format("PanoramicRenderer::getPreset(rendMode:%d) \n", rendMode);
		}
		return preset;
	}
	
	/*
	 * re-create data buffer and RayTracingPanel
	 */
	public void resetRayTracingPanel(){
		// clear() nulls data, image and parameters, so setData and setParams must come after this
		// call and before render.
		clear();
		createRayTracingPanel();
		m_RayTracingPanel.setThresholdMarked(false);
		
		m_RayTracingPanel.m_FastRendering = false;
		m_RayTracingPanel.m_NeedToTrace= true;
		m_RayTracingPanel.m_RendQual = REND_QUALITY_HIGH;
	}
	
	
	
	// setting parameters structure before update
	public void setParams(RendererRendParams params){ 
		m_params = params; }
	
	
	/*
	 * make a copy from the default presets list
	 */
	public void loadRendPresets(){
		m_RendPresets = RendOptions.getBuildInPresets(null, null);
	}
	
	
	
	/*
	 * setting ray tracing panel params
	 */
	public void setRayTracingPanelParams(){
		m_RayTracingPanel.m_FastRendering = false; 
		m_RayTracingPanel.m_NeedToUpdateGeometry = false;
		m_RayTracingPanel.m_NeedToUpdateJava3D = false; 
		m_RayTracingPanel.m_NeedToUpdateRulers = false; 
		m_RayTracingPanel.m_NeedToTrace = true; 
		m_RayTracingPanel.m_LightMode = 0;
		m_RayTracingPanel.m_RendQual = REND_QUALITY_HIGH; // 4
		
		// Parameter modes are offset by 2, so m_rendMode 2 selects panel mode 0.
		m_RayTracingPanel.setRendMode(m_params.m_rendMode-2);
		m_RayTracingPanel.repaint();
		m_RayTracingPanel.m_RendBrightness = m_params.m_preset.brightness;
		m_RayTracingPanel.m_RendContrast = m_params.m_preset.contrast;
		m_RayTracingPanel.m_RendGamma = m_params.m_preset.gamma;
		m_RayTracingPanel.setThresholdMarked(false);  // threshold off
		m_RayTracingPanel.setThreshold2(0);
		m_RayTracingPanel.setThreshold(m_params.m_preset.threshold);
		m_RayTracingPanel.m_Smoothing = (m_params.m_preset.smoothing?1:0);
		// voxel trace count from transparency, clamped to 0..28
		int vq = 3*m_params.m_preset.transparency;
		// Transparency 4 gives 12, transparency 10 gives 30, which is cut to 28, and any negative
		// value gives 0.
		vq = (vq<0)?0:(vq>28?28:vq);
		m_RayTracingPanel.setVoxelTraceCount(vq); 
		
		if(m_params.m_preview){
			m_RayTracingPanel.m_RendQual = REND_QUALITY_LOW;	// 0
			m_RayTracingPanel.setVoxelTraceCount(0);
		}
		m_RayTracingPanel.setLightMode(false);

	}
	
	/*
	 * render to memory
	 */
	public void render(){
		// Missing data or parameters, or a zero width or height, return before anything changes,
		// leaving bInitDone as it was. The panel itself is not checked and must already exist.
		if(m_data == null || m_params == null 
		|| m_params.m_panWidth < 1 || m_params.m_sizeZ < 1){
			System.out.println("  PanoramaRenderer::render() fail, image size 0"); return;
			}

		long t0 = System.currentTimeMillis();
	
		setRayTracingPanelParams();
		m_RayTracingPanel.setSize(m_params.m_panWidth, m_params.m_sizeZ);

		// init ray-tracing panel
		if(m_params.m_preview){ // preview
			// Preview passes physical extents at a quarter of size times pixel size. For example,
			// panWidth 800 with pixel size 0.1 gives an X extent of 80 in full mode and 20 in
			// preview.
			m_RayTracingPanel.init(m_data, m_params.m_panWidth, m_params.m_sizeY, m_params.m_sizeZ,
					m_params.m_panWidth * m_params.m_pixelSize * 0.25,
					m_params.m_sizeY * m_params.m_pixelSize * 0.25,
					m_params.m_sizeZ * m_params.m_pixelSize * 0.25,
					m_params.m_preset.pointArray, 
					m_params.m_preset.colorArray);
		}else{
			m_RayTracingPanel.init(m_data, m_params.m_panWidth, m_params.m_sizeY, m_params.m_sizeZ,
					m_params.m_panWidth * m_params.m_pixelSize,
					m_params.m_sizeY * m_params.m_pixelSize,
					m_params.m_sizeZ * m_params.m_pixelSize,
					m_params.m_preset.pointArray, 
					m_params.m_preset.colorArray);
		}
		// createLut runs after init and installs the grey and pseudo-color LUTs on the panel
		// before the image is painted.
		createLut();
		m_RayTracingPanel.m_DoPreview = false;
		m_RayTracingPanel.m_NeedToUpdateJava3D = false;
		m_RayTracingPanel.m_NeedToUpdateGeometry = false;
		m_RayTracingPanel.m_NeedToDrawSurface = false;
		
		// rendering here
		m_image = new BufferedImage(m_params.m_panWidth, m_params.m_sizeZ, BufferedImage.TYPE_INT_ARGB);
		// The ARGB image is allocated anew on every render. update draws into this same object, so
		// its size stays fixed until the next render.
		Graphics2D g2 = m_image.createGraphics();
		
		m_RayTracingPanel.paintRenderedImage(g2);		
		g2.dispose(); g2 = null;
		
		bInitDone = true; // now initial done
		// show complete message
		System.out.println("    PanoramaRenderer  preset: "+m_params.m_preset.valuesToString());
		double t = (System.currentTimeMillis()-t0)/1000.0;
		System.out.format("     PanoramaRenderer::render() RendQual: "+m_RayTracingPanel.m_RendQual+" done in %f sec\n", t);
		
	}
	

	/*
	 * re-render rendered volume with new parameters
	 * RayTracingPanel is already initialized & contains rendered image
	 */
	public void update(){ 
		long t0 = System.currentTimeMillis();
		if(!bInitDone || m_data == null || m_image == null || m_params == null){
			System.out.println("PanoramaRenderer::update() failed, no data"); 
			return;
		}
		
		setRayTracingPanelParams();
		// set LUTs
		createLut();
		// Pseudo-color LUT and threshold are pushed again and tracing is re-requested, so the new
		// preset takes effect without calling init again.
		m_RayTracingPanel.updatePseudoLUT(0,  m_params.m_preset.pointArray, m_params.m_preset.colorArray);
		m_RayTracingPanel.updateThreshold(m_params.m_preset.threshold, false);
		m_RayTracingPanel.m_NeedToTrace = true;
		Graphics2D g2 = m_image.createGraphics();
		
		// update panel image
		m_RayTracingPanel.paintRenderedImage(g2);
		g2.dispose(); g2 = null;

		double t = (System.currentTimeMillis()-t0)/1000.0;
		
	}

	/*
	 * translate data from RendParams to RayTracingPanel LUT
	 * with brightness, contrast, gamma and pseudo-colors
	 */
	public void createLut() {
		// The 4096-entry grey LUT maps the range brightness - contrast/2 to brightness +
		// contrast/2; brightness 2000 with contrast 1000 gives 1500 to 2500.
		short[] lut16 = new short[4096];
		VoxelCube.calcLut16(lut16, 4095, true, 
				m_params.m_preset.brightness - m_params.m_preset.contrast / 2, 
				m_params.m_preset.brightness + m_params.m_preset.contrast / 2, 
				m_params.m_preset.gamma);
		m_RayTracingPanel.m_LUT=lut16;
		
		// The 256-entry pseudo-color table is installed as the slice LUT. It is also copied
		// element by element into the array getPseudoLUT returns, overwriting that array's
		// contents in place.
		int[] slut16  = new int[256];
		Lut.calculatePseudoLUT(slut16, 
				m_params.m_preset.pointArray,
				m_params.m_preset.colorArray);
		m_RayTracingPanel.m_SliceLUT=slut16;
		// set LUT
		int[] pLut = m_RayTracingPanel.getPseudoLUT();
		for(int i=0; i<pLut.length; i++){
			pLut[i] = slut16[i];
		}
	}

	/**
	 * Must follow render, since it reads the image size for logging; it returns the same object
	 * that update later draws into.
	 */
	public BufferedImage getRenderedImage(){ 
		System.out.format("getRenderedImage() image %dx%d\n", m_image.getWidth(), m_image.getHeight());
		return m_image;}
	
    
    
    public void updatePreset(RendererRendParams prerendParams){
    }    
	
    
	/**
	 * The panel object is kept but its buffers are emptied. The stoppable and the parameters are
	 * dropped as well and must be set again.
	 */
	public void clear() {
		bInitDone = false; 
		m_data = null;
		m_image = null;
		m_Stop = null;
		m_params = null;

		if(m_RayTracingPanel != null)
			m_RayTracingPanel.clearBuffers();
	}
	
}
