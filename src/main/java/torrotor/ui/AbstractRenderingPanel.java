/*
 * Abstract Swing panel that concrete 3D renderers extend; it declares the view, overlay, plane,
 * threshold and lookup-table operations they must supply and holds the shared logic for loading a
 * volume. setImageToRenderer picks a texture quality and a downsampling factor from the larger of
 * image width and height, stores the volume size, then starts a worker thread that calls the
 * subclass setImage and updateImage and queues slider and view refreshes on the Swing event
 * thread. addImageToRenderer runs the same worker pattern around addImage, reusing the quality and
 * factor from the last setImageToRenderer call. m_InSetImageToRenderer is true while a load is
 * pending, and a new load is refused while the previous worker thread is still alive. Crop bounds,
 * annotations and generation-state flags are kept here for subclasses.
 */
package torrotor.ui;

import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.implant.ModelChangeListener;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.module.Img3DViewerModule;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RendOptions;
import torrotor.res.ResImg3D;
import torrotor.viewer.P3DViewer;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.types.ProFaceImage;
import sellemex.types.RawImage;
import sellemex.typesg.Overlay;

/**
 * Base class for 3D rendering panels (texture or raytrace rendering).
 */
public abstract class AbstractRenderingPanel extends JPanel
    implements IPrintablePanel,
        SliceChangeListener,
        ActionModeChangeListener,
        AnnotationChangeListener,
        ImageChangeListener,
        ModelChangeListener
{
    /**
     * Rendering kinds, numbered as in the comment on setMode: 0 for texture and 1 for raytrace.
     */
    public static final int TEXTURE_RENDERING  = 0;
    public static final int RAYTRACE_RENDERING = 1;

    protected boolean m_IsMaximized;
    /**
     * setGenerationState sets exactly one of these three to true for each recognised type code;
     * before any call only m_GenerationState is true.
     */
    protected boolean m_GenerationState = true;
    protected boolean m_GenerationStatePan = false;
    protected boolean m_GenerationStateTMJ = false;
    /**
     * Initial values only; nothing in this class changes these flags.
     */
    protected boolean m_SliceGenerationNeeded    = true;
    protected boolean m_SlicePanGenerationNeeded = true;
    protected boolean m_SliceTMJGenerationNeeded = true;
    protected boolean m_ModelGenerationNeeded    = true;
    protected boolean m_AnnoGenerationNeeded     = true;
    protected boolean m_RegionGenerationNeeded   = false;

    protected Img3DModule m_3DModule;
    protected ImageController m_ImageController;

    //volumerenderer
    protected Runnable m_RendererRunnable = null;
    /**
     * Worker of the current load; the runnable sets it back to null when it finishes or fails, so
     * a non-null thread that is alive means a load is still in progress.
     */
    protected Thread m_RendererRunnableThread = null;
    /**
     * Overwritten by setImageToRenderer with the chosen quality and handed to setImage and
     * addImage unchanged.
     */
    protected int m_TextureQuality = 1; // 0=Low 1=Medium 2=High
    /**
     * Downsampling factor from 1 to 5 chosen in setImageToRenderer; it stays 1 if the quality is
     * not 0, 1 or 2.
     */
    protected int m_RendererFactor;
    /**
     * Width, height and frame count of the last image passed to setImageToRenderer.
     */
    protected int m_XSize = 0;
    protected int m_YSize = 0;
    protected int m_ZSize = 0;
    /**
     * Written from the worker thread as well as the caller's thread; volatile makes each write
     * visible to other threads without locking.
     */
    public volatile boolean m_InSetImageToRenderer;

    protected RawImage m_CropRawImage = null;
    protected boolean m_Left  = true; // left/right
    protected boolean m_Up    = true; // up/down
    protected boolean m_Front = true; // front/back
    /**
     * Pixel size in millimetres, 1.0 until changed.
     */
    protected double m_PixelSize = 1.0;	// mm
    protected int m_CropOriginX = 0;
    protected int m_CropOriginY = 0;
    protected int m_CropOriginZ = 0;
    protected int m_CropX = 0;
    protected int m_CropY = 0;
    protected int m_CropZ = 0;
    /**
     * -1 is the value that resetCropMinMax restores whenever setImageToRenderer runs with
     * resetCrop true.
     */
    protected int m_CropMinX = -1;
    protected int m_CropMinY = -1;
    protected int m_CropMinZ = -1;
    protected int m_CropMaxX = -1;
    protected int m_CropMaxY = -1;
    protected int m_CropMaxZ = -1;

    // annotations keyed by id, then by view
    protected Hashtable<String,Hashtable<CView3d,CAnnotation>> m_Annotations = new Hashtable<String,Hashtable<CView3d,CAnnotation>>();

    protected boolean m_ShowOverlays = false;

    public boolean getIsMaximized()
    {
    	return m_IsMaximized;
    }

	public abstract CubeRenderer getCubeRenderer();

	/*************************************************************************
	 * VIEW ACTIONS
	 *************************************************************************/
	public abstract int getRenderingType();
	public abstract void addMaximizeButton(Action maximize, Action restore);
	public abstract void removeMaximizeButton(Action maximize, Action restore);
	public abstract void addQuickshotButton(Action quickshotControl);
	public abstract void onQuickshot(boolean flag);
	public abstract void onShowVBox(boolean flag);
	public abstract void onShowPerspective(boolean flag);
	public abstract void onShowSoftTissue(boolean flag, int type);
  	public abstract void onShowMeasurements(boolean flag);
	public abstract void setShowMeasInRenderer(boolean flag);
  	public abstract void onShowNerves(boolean flag);
  	public abstract void onShowImplants(boolean flag);
	public abstract void onShowIOScans(boolean flag);

	//overlays
	public abstract boolean getShowOverlayList();
	public abstract void setShowOverlayList(boolean flag);
	public abstract boolean getShowOverlays();
	public abstract void setShowOverlays(boolean flag);
	public abstract boolean addOverlay(Overlay overlay, boolean flag);
	public abstract boolean updateOverlay(Overlay overlay, boolean flag);
	public abstract boolean deleteOverlay(Overlay overlay, boolean flag);
	public abstract boolean updateOverlaySwitches(Overlay overlay, boolean show, boolean onObject);
	public abstract void onCreateOverlay();

	//planes
	public abstract void changeView(boolean left, boolean up, boolean front);
	public abstract void updateContrastAndBrightness(int call_by, int active_tool);
	public abstract void updateSoftness(int softness);
	public abstract void updateViewOperations();
	public abstract void resetImage();
	public abstract void setIsMaximized(boolean flag);
	public abstract void setCanvasSize(Dimension size);
	public abstract void updatePlanes();
	public abstract void resetRenderer();
	public abstract void setThreshold(int min, boolean flag);
	public abstract void setThreshold2(int max);
	public abstract int getThreshold2();
	public abstract void updateThreshold(int call_by, boolean flag);
	public abstract int getThreshold();
	public abstract void setTransparency(double trans, boolean flag);
	public abstract double getTransparency();
	public abstract void updateSwitches();
	public abstract void updateImage();
	public abstract void setLookupTable(short[] lookup_table);
	public abstract void setLookupTable(int[] lookup_table);
	public abstract void setColorLookupTable(int[] lookup_table);
	public abstract boolean getShowVBox();
	public abstract boolean getShowPerspective();
	public abstract boolean getShowMeasurements();
	public abstract boolean getShowX();
	public abstract boolean getShowZ();
	public abstract boolean getShowY();
	public abstract boolean getShowSagittal();
	public abstract boolean getShowAxial();
	public abstract boolean getShowPanoramic();
	public abstract boolean getShowCrossSection();

	// 3D Rendering
	public abstract boolean getShowTMJAxial();
	public abstract boolean getShowRightPA();
	public abstract boolean getShowLeftPA();
	public abstract boolean getShowRightCross();
	public abstract boolean getShowLeftCross();
	public abstract boolean getShowPseudo();
	public abstract boolean getLightDirection();

	public abstract void onShowXPlane(boolean flag);
	public abstract void onShowZPlane(boolean flag);
	public abstract void onShowYPlane(boolean flag);

	// 3D Rendering
	public abstract void onShowSagittalPlane(boolean flag);
	public abstract void onShowAxialPlane(boolean flag);
	public abstract void onShowPanoramicPlane(boolean flag);
	public abstract void onShowCrossSecPlane(boolean flag);
	public abstract void onShowTMJAxialPlane(boolean flag);
	public abstract void onShowRightPAPlane(boolean flag);
	public abstract void onShowLeftPAPlane(boolean flag);
	public abstract void onShowRightCrossPlane(boolean flag);
	public abstract void onShowLeftCrossPlane(boolean flag);

	public abstract void setShowPseudo(boolean flag);
	public abstract void setSmoothing(boolean flag);
	public abstract boolean getSmoothing();
	public abstract void setLightDirection(boolean flag);
    public abstract int[] getResultHistogram();
    public abstract void setRendOptions();

    public abstract boolean isBusy();

    /**
     * Set CT-image to the renderer.
     */
	public abstract void setImage(RawImage image, int rendererFactor, int textureQuality);

	/**
	 * Set parameters of the current image object to the 3D renderer
	 */
	public abstract void setImageParametersToRenderer();

	// 0=texture rendering, 1=raytrace rendering
	public abstract void setMode(int type);
	public abstract int getMode();

	public abstract void setRendBrightness(int brightness);
	public abstract int getRendBrightness();

	public abstract void setRendContrast(int contrast);
	public abstract int getRendContrast();

	public abstract void setRendGamma(double gamma);
	public abstract double getRendGamma();

	public abstract void addImage(RawImage image, int rendererFactor, int textureQuality, double pixelSize_mm, int id);

  	public abstract void setIsCompare(boolean flag);

    /*************************************************************************
     * CONSTRUCTOR & METHODS
     *************************************************************************/

  	public void imageChangePerformed(ImageChangeEvent e)
  	{
  	}	

	/**
	 * Stores the module and controller as given; the module may be null, and setImageToRenderer
	 * then reads quality from the viewer instead.
	 */
	public AbstractRenderingPanel(Img3DModule _3DModule, ImageController controller)
	{
		m_3DModule = _3DModule;
		m_ImageController = controller;
	}

	/**
	 * Convenience form that always clears the crop bounds before the new image is set.
	 */
	public void setImageToRenderer(RawImage rawImage)
	{
		setImageToRenderer(rawImage, true);
	}	

	/**
	 * Loads rawImage asynchronously; rawImage must be non-null because its size is read at once.
	 * If the previous worker is still alive, the call clears the pending flag and returns without
	 * loading anything, so the caller's image is dropped.
	 */
	public void setImageToRenderer(RawImage rawImage, boolean resetCrop)
	{
		m_InSetImageToRenderer = true;

		// The larger in-plane size drives both the quality clamp and the factor ladder; frame
		// count does not take part, e.g. 640 x 480 x 900 gives 640.
		double dimension = Math.max(rawImage.getWidth(), rawImage.getHeight());
		int quality = 1;

        // Quality comes from local settings when the module has them, otherwise from the viewer's
        // static setting when there is no module or it is a viewer module; in any other case it
        // stays at 1.
        if (m_3DModule != null && m_3DModule.m_CLocalSettings != null)
        {
        	quality = CLocalSettings.getIntVal(13);
        	RendOptions.m_DefaultPreset = CLocalSettings.getIntVal(63, 2);
        	if(RendOptions.m_DefaultPreset >= RendOptions.readPresets(m_3DModule.m_App).size()){
        	}
        }
        else if (m_3DModule == null || m_3DModule instanceof Img3DViewerModule)
        {
            quality = P3DViewer.m_RendQuality;
        }
		// High quality (2) is turned down to medium (1) for any in-plane size above 512, before
		// the factor is chosen.
		if (dimension > 512 && quality == 2)
		{
			System.out.println("High quality not supported for volumes of size over 512 in texture rendering!");
			quality = 1;
		}
		m_TextureQuality = quality;

		// Each ladder starts at 1 and raises the factor once for every threshold the dimension
		// exceeds, so the last passed threshold wins. Example, quality 1 and dimension 640: above
		// 256 gives 2, above 512 gives 3, not above 768, so 3. Quality 0 and dimension 400 ends at
		// 4.
		m_RendererFactor = 1;
		if (quality == 2)
		{
			m_RendererFactor = 1;
			if (dimension > 512)
			{
				m_RendererFactor = 2;
			}
			if (dimension > 1024)
			{
				m_RendererFactor = 3;
			}
			if (dimension > 1536)
			{
				m_RendererFactor = 4;
			}
		}
		if (quality == 1)
		{
			m_RendererFactor = 1;
			if (dimension > 256)
			{
				m_RendererFactor = 2;
			}
			if (dimension > 512)
			{
				m_RendererFactor = 3;
			}
			if (dimension > 768)
			{
				m_RendererFactor = 4;
			}
		}
		if (quality == 0)
		{
			m_RendererFactor = 1;
			if (dimension > 128)
			{
				m_RendererFactor = 2;
			}
			if (dimension > 256)
			{
				m_RendererFactor = 3;
			}
			if (dimension > 384)
			{
				m_RendererFactor = 4;
			}
			if (dimension > 512)
			{
				m_RendererFactor = 5;
			}
		}

		// The volume size is stored before setImageParametersToRenderer runs; that method runs
		// again below after any wait.
		m_XSize = rawImage.getWidth();
		m_YSize = rawImage.getHeight();
		m_ZSize = rawImage.getNumFrames();
		setImageParametersToRenderer();

		// A non-null thread that is alive aborts this call. A non-null thread that has ended still
		// costs a 500 ms pause, and if the liveness check throws, the call also waits 500 ms and
		// goes on.
		if (m_RendererRunnableThread != null)
		{
			try {
                if (m_RendererRunnableThread.isAlive()) {
                    System.out.println("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
                    m_InSetImageToRenderer = false;
                    return;
                }
                
            	try {
	                Thread.sleep(500);
	            } catch (InterruptedException ex) {
	            }
	        } catch (Throwable ex) {
            	try {
	                Thread.sleep(500);
	            } catch (InterruptedException ex2) {
	            }
	        }
		}
		
       	setImageParametersToRenderer();

		// Runs on the new thread: shows the wait cursor, clears crop bounds if asked, hands the
		// image to the subclass, then refreshes. Any Throwable restores the cursor, clears the
		// pending flag and reports the failure on the event thread.
		m_RendererRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					AbstractRenderingPanel.this.setCursor(UITools.WAIT_CURSOR);
					long currT = System.nanoTime();
					if (resetCrop) {
						resetCropMinMax();
					}
					setImage(rawImage, m_RendererFactor, m_TextureQuality);
					// The pending flag is cleared before updateImage, so that refresh already runs
					// with the load marked as finished.
					m_InSetImageToRenderer = false;
					updateImage();
					// The nanosecond difference divided by 1,000,000 prints milliseconds, e.g.
					// 2,500,000,000 ns prints 2500.
					System.out.println("VoxelCubeUI:setImageToRenderer:thread:end:"+(System.nanoTime()-currT)/(1000*1000));
					AbstractRenderingPanel.this.setCursor(null);
				}
				catch(final Throwable ex)
				{
					AbstractRenderingPanel.this.setCursor(null);
					ex.printStackTrace(System.out);
					m_InSetImageToRenderer = false;
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Dialog text is the resource message followed by a blank line and the
							// exception's string form; it is also written to the log.
							String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + ex;
							RxLogWriter.writeLogMsg(msg, false);
							JOptionPane.showMessageDialog(AbstractRenderingPanel.this, msg, null, JOptionPane.ERROR_MESSAGE);
						}
					});
					// Clearing both fields on failure lets the next load start without the
					// liveness check or the 500 ms pause.
					m_RendererRunnable = null;
					m_RendererRunnableThread = null;
					return;
				}

				// After a successful load the rendering sliders (only when a module exists), the
				// image and the view operations are refreshed on the Swing event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (m_3DModule != null)
						{
							m_3DModule.m_VoxelCubeUI.updateRendSliderValues();
						}
						updateImage();
						updateViewOperations();
					}
				});
				// Clearing the fields marks the load as finished; the next call then skips the
				// liveness check and the pause entirely.
				m_RendererRunnable = null;
				m_RendererRunnableThread = null;
			}
		};

		// The thread name carries a date-time string. If creating or starting it fails, the error
		// and all stack traces are logged and the pending flag is cleared so later loads are not
		// held back by it.
		try
		{
			m_RendererRunnableThread = new Thread(m_RendererRunnable,
					"RendererThread " + RxTimeTools.getDateTimeString());
			m_RendererRunnableThread.start();
		}
		catch(final Throwable ex)
		{
			ex.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Failed to create RendererThread", ex);
			RxLogWriter.writeAllStackTraces();
			m_InSetImageToRenderer = false;
		}
	}

	/**
	 * Adds a further image to the renderer under an id with its pixel size in millimetres. It
	 * reuses m_RendererFactor and m_TextureQuality from the last setImageToRenderer call instead
	 * of choosing new ones, and it refuses to start while a previous worker is alive.
	 */
	public void addImageToRenderer(RawImage image, final double pixelSize_mm, final int id)
	{
		m_InSetImageToRenderer = true;
		final RawImage rawImage = image;

		if (m_RendererRunnableThread != null)
		{
			try {
                if (m_RendererRunnableThread.isAlive()) {
                    System.out.println("VoxelCubeUI:setImageToRenderer:previous thread still running, returning...");
                    m_InSetImageToRenderer = false;
                    return;
                }
            } catch (Throwable ex) {
            }
			// Runs whenever an earlier thread object exists and is not alive, including after the
			// liveness check throws.
			try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
		}

		m_RendererRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					long currT = System.nanoTime();
					// No wait cursor is set here, yet the cursor is still reset to the default on
					// both success and failure.
					addImage(rawImage, m_RendererFactor, m_TextureQuality, pixelSize_mm, id);
					m_InSetImageToRenderer = false;
					updateImage();
					System.out.println("VoxelCubeUI:setImageToRenderer:thread:end:"+(System.nanoTime()-currT)/(1000*1000));
					AbstractRenderingPanel.this.setCursor(null);
				}
				catch(final Throwable ex)
				{
					AbstractRenderingPanel.this.setCursor(null);
					ex.printStackTrace(System.out);
					m_InSetImageToRenderer = false;
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							String msg = ResImg3D.MSG_FAILED_TO_SET_IMG_TO_RENDERER + "\n\n" + ex;
							RxLogWriter.writeLogMsg(msg, false);
							JOptionPane.showMessageDialog(AbstractRenderingPanel.this, msg, null, JOptionPane.ERROR_MESSAGE);
						}
					});
					m_RendererRunnable = null;
					m_RendererRunnableThread = null;
					return;
				}

				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
					}
				});
				m_RendererRunnable = null;
				m_RendererRunnableThread = null;
			}
		};

		try
		{
			m_RendererRunnableThread = new Thread(m_RendererRunnable,
					"RendererThread " + RxTimeTools.getDateTimeString());
			m_RendererRunnableThread.start();
		}
		catch(final Throwable ex)
		{
			ex.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Failed to create RendererThread", ex);
			RxLogWriter.writeAllStackTraces();
			m_InSetImageToRenderer = false;
		}
	}

	/**
	 * Marks all six crop bounds as unset using -1.
	 */
	private void resetCropMinMax()
	{
		m_CropMinX = -1;
		m_CropMaxX = -1;
		m_CropMinY = -1;
		m_CropMaxY = -1;
		m_CropMinZ = -1;
		m_CropMaxZ = -1;
	}

	/**
	 * Returns m_CropRawImage as stored, or null after resetCropRawImage or when nothing has been
	 * assigned.
	 */
	public RawImage getCropRawImage()
	{
		return m_CropRawImage;
	}

	public void resetCropRawImage()
	{
		m_CropRawImage = null;
	}

	/**
	 * Maps a one-letter code to one active flag: E, S or J select the main state, P or C the pan
	 * state, T the TMJ state. Any other code leaves all three unchanged, and a null code throws
	 * NullPointerException.
	 */
	public void setGenerationState(String type)
	{
		if(type.equals("E") || type.equals("S") || type.equals("J")){
			m_GenerationState = true;
			m_GenerationStatePan = false;
			m_GenerationStateTMJ = false;
		}
		else if(type.equals("P") || type.equals("C")){
			m_GenerationState = false;
			m_GenerationStatePan = true;
			m_GenerationStateTMJ = false;
		}
		else if(type.equals("T")){
			m_GenerationState = false;
			m_GenerationStatePan = false;
			m_GenerationStateTMJ = true;
		}
	}

	/**
	 * Get current image visible in rendering panel as SnapShot
	 */
	public ProFaceImage getRenderingSnapshot()
	{
		return null;
	}
	
	/**
	 * No-op in the base class; subclasses that support pan, tilt and zoom override it.
	 */
	public void panTiltZoom(double deltaX, double deltaY, double zoomFactor)
	{
		
	}
}
