/*
 * Turns a volume into panoramic images in three ways: a plain slice sampled along a list of
 * points, an autofocus image, or a ray-traced render through PanoramaRenderer. doSlice picks the
 * way from the render mode. It first gets data, taking a cached copy when the options still match,
 * or else building new data and storing it with setSliceBuffer. It then turns that data into a
 * BufferedImage and hands the image to the observer. Shared state links the steps: one current
 * buffer per data type, an optional SliceCache, and m_SharpenBuffer, the filtered copy that the
 * image builders actually draw. regenerateAsync feeds a queue that a single SlicerThread worker
 * drains one request at a time.
 */
package torrotor.panoramic;

import static torrotor.panoramic.VolumeSliceData.VolumeSliceDataType.AUTOFOCUS;
import static torrotor.panoramic.VolumeSliceData.VolumeSliceDataType.RENDERED;
import static torrotor.panoramic.VolumeSliceData.VolumeSliceDataType.RENDERED_PREVIEW;
import static torrotor.panoramic.VolumeSliceData.VolumeSliceDataType.SLICE;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Timer;

import torrotor.module.ImageController;
import torrotor.panoramic.VolumeSliceData.VolumeSliceDataType;
import torrotor.renderer.PanoramaRenderer;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RendererRendParams;
import torrotor.surfacescan.ProFaceImageControl;
import torrotor.ui.SimpleStoppable;
import torrotor.ui.SliceSharpen;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.VoxelCube;

import sellemex.tools.ImageTools;

public class PanoramicPanelSlicer {



		/**
		 * doSlice calls this without a null check, so it must be set before any slicing runs.
		 */
		private PanoramicPanelSlicerObserver m_Observer;
		private SliceControllerPan m_SliceController;
		private ImageController m_ImageController;

		/**
		 * Optional; while null, each lookup falls back to the per-type buffer fields below.
		 */
		protected SliceCache m_sliceCache = null;

		/**
		 * The newest data built for SLICE, AUTOFOCUS and RENDERED; RENDERED_PREVIEW data has no
		 * field and is only kept in the cache.
		 */
		private VolumeSliceData m_VolSliceBuffer;
		private VolumeSliceData m_VolAutofocusBuffer;
		private VolumeSliceData m_VolRenderedBuffer;

		protected PanoramicAutofocus m_panAutofocus = null;
		protected PanoramaRenderer m_Renderer = null;
		/**
		 * Fair binary semaphore that a worker holds for its whole run, so a new worker cannot
		 * slice until the previous one has released it.
		 */
		private Semaphore m_RegenBusy = new Semaphore(1, true);

		/**
		 * Raw data behind the last image built by getSliceAsImage, returned by getSliceBuffer();
		 * every clearSliceBuffer call resets it.
		 */
		private short m_SliceBuffer[];
		/**
		 * Working copy of the slice data that noise reduction and sharpening write into and that
		 * the image builders read from; it is set to null when cached data is returned so
		 * getSliceAsImage copies it again from that data.
		 */
		private short m_SharpenBuffer[];
		/**
		 * Sharpen mode last applied to m_SharpenBuffer; MIN_VALUE means none, which forces the
		 * next getSliceAsImage to sharpen.
		 */
		private int m_LastSharpen = Integer.MIN_VALUE;

		private String m_Id;

		/**
		 * Pending requests shared with the worker; regenerateAsync clears it before offering, so
		 * usually only the newest request waits.
		 */
		BlockingQueue<VolumeSlicerParams> m_Queue = new LinkedBlockingQueue<VolumeSlicerParams>();
		SlicerThread m_SlicerThread;


		/**
		 * Built once by createAutoLevelsLookup; createBufferedImage16 builds it only while it is
		 * null, while createBufferedImage24 rebuilds it on each call.
		 */
		private short m_LookupTable[];
		private int m_RGBLookupTable[];
		/**
		 * Static, so worker numbers are unique across all instances.
		 */
		private static AtomicInteger SlicerThreadCounter = new AtomicInteger(0);

		public PanoramicPanelSlicer(SliceControllerPan pSliceController, ImageController pImageController)
		{
			m_SliceController = pSliceController;
			m_ImageController = pImageController;

			m_panAutofocus = new PanoramicAutofocus(m_SliceController, m_ImageController);
			m_Renderer = new PanoramaRenderer();
			m_Renderer.loadRendPresets();
		}

		public void setId(String pId)
		{
			m_Id = pId;
		}

		public void setObserver(PanoramicPanelSlicerObserver pObserver)
		{
			m_Observer = pObserver;
		}

		/**
		 * Returns SLICE data, reused from the cache unless m_dataInvalid is set. Otherwise it
		 * samples the volume along m_panPnts between MinZ and MaxZ: width is the number of points
		 * and height is MaxZ - MinZ, so 500 points over Z 100..400 give a 500x300 buffer of 150000
		 * shorts.
		 */
		public VolumeSliceData getSliceAsData(VolumeSlicerParams pVolSlicerParams)
		{
			long tBeg = System.currentTimeMillis();
			VolumeSlicerOptions tSliceOpts = pVolSlicerParams.m_slicerOpts;
			ArrayList tPanPnts = pVolSlicerParams.m_panPnts;
			// Interpolation stays on only while thickness divided by pixel size is below 3997; for
			// example thickness 10 with pixel size 0.1 gives 100, so it is kept.
			boolean interpolate = tSliceOpts.m_interpolate && (double)tSliceOpts.m_Thickness / tSliceOpts.m_PixelSize_mm < 3997;
			int newWidth = tPanPnts.size();
			int newHeight = tSliceOpts.m_MaxZ - tSliceOpts.m_MinZ;
			int minZ = tSliceOpts.m_MinZ;
			int maxZ = tSliceOpts.m_MaxZ;
			int thickness = tSliceOpts.m_Thickness;
			VolumeSliceData tSliceBufferCached = null;

			// if data is not invalid, just return cached
			tSliceBufferCached = pVolSlicerParams.m_slicerOpts.m_dataInvalid ? null : getSliceBufferCached(tSliceOpts, SLICE);
			if( tSliceBufferCached != null && tSliceBufferCached.m_Data != null ){
				// Forces getSliceAsImage to copy the sharpen buffer again from this cached data
				// instead of reusing the copy of another slice.
				m_SharpenBuffer = null;
				return tSliceBufferCached;
			}
			// fetch new data
			clearSliceBuffer(SLICE);

			VolumeSliceData volSliceData = new VolumeSliceData(tSliceOpts);
			volSliceData.m_Type = SLICE;
			volSliceData.m_Options.m_Width = newWidth;
			volSliceData.m_Options.m_Height = newHeight;
			// clearArray reallocates only when the array is null or the wrong size, then
			// zero-fills it before getPanoramicPixels writes into it in place.
			volSliceData.m_Data = clearArray(volSliceData.m_Data, newWidth * newHeight);

			long tBeg2 = System.currentTimeMillis();
			m_ImageController.getPanoramicPixels(tPanPnts, true, minZ, maxZ, thickness, interpolate, volSliceData.m_Data);

			System.out.println("    getSliceAsData  getPanoramicPixels done in " + ((System.currentTimeMillis()-tBeg2)/1000d) + " sec "+"\n");

			if (volSliceData.m_Data == null)
			{
				System.out.println("[" + m_Id + "] getPanoramicPixels ret null");
				m_SharpenBuffer = null;
				return null;
			}

			// Resets the sharpen state and seeds the sharpen buffer with the raw pixels; that
			// buffer is scratch for noise reduction and later the source for display.
			m_LastSharpen = Integer.MIN_VALUE;
			m_SharpenBuffer = PanoramicPanelSlicer.clearArray(m_SharpenBuffer, newWidth * newHeight);
			System.arraycopy(volSliceData.m_Data, 0, m_SharpenBuffer, 0, m_SharpenBuffer.length);
			volSliceData.m_Data = getNoiseReductionImage(volSliceData.m_Data, m_SharpenBuffer, newWidth, newHeight);

			// Puts the result in the cache and in the SLICE field, so a later call with matching
			// options skips the sampling.
			setSliceBuffer(volSliceData);

			System.out.println("getSliceAsData  done in " + ((System.currentTimeMillis()-tBeg)/1000d) + " sec "+"\n");

			return volSliceData;
		}

		/**
		 * Same cache-or-build flow for AUTOFOCUS, but the pixels come from PanoramicAutofocus, run
		 * over spline points computed from the slice and their rotated copies. It works on a clone
		 * of the caller's options.
		 */
		public VolumeSliceData getSliceAsDataAutofocus(VolumeSlicerParams pVolSlicerParams)
		{
			VolumeSliceData tSliceBufferCached = null;
			VolumeSlicerOptions tPrmOpt = pVolSlicerParams.m_slicerOpts;
			VolumeSlicerOptions tSliceOpts = tPrmOpt.clone();

			// if data is not invalid, just return cached
			tSliceBufferCached = pVolSlicerParams.m_slicerOpts.m_dataInvalid ? null : getSliceBufferCached(tPrmOpt, AUTOFOCUS);
			if( tSliceBufferCached != null && tSliceBufferCached.m_Data != null ){
				m_SharpenBuffer = null;
				return tSliceBufferCached;
			}

			// fetch new data
			clearSliceBuffer(AUTOFOCUS);

			int minZ = tSliceOpts.m_MinZ;
			int maxZ = tSliceOpts.m_MaxZ;
			double thickness = tSliceOpts.m_Thickness;

			VolumeSliceData volSliceData = new VolumeSliceData(tSliceOpts);
			volSliceData.m_Type = AUTOFOCUS;

			System.out.println("[" + m_Id + "] Autofocusmode: on, getPanoramicAutofocusImage()");


			ArrayList pnts = m_SliceController.calcVec3Spline3D(tSliceOpts.m_Slice);
			ArrayList pnts_zoomed = m_SliceController.getRendRotatedVec3Spline3D(pnts);

			volSliceData.m_Data = m_panAutofocus.getPanoramicAutofocusImage(pnts, pnts_zoomed, minZ, maxZ, thickness, true);
			// The size is read only after the image call, because the autofocus object reports it
			// and it is not derived from the options.
			int[] tAutofocusImageSize = m_panAutofocus.getPanoramicAutofocusImageSize();
			int newWidth = tAutofocusImageSize[0];
			int newHeight = tAutofocusImageSize[1];
			if (volSliceData.m_Data == null)
			{
				System.out.println("[" + m_Id + "] m_SliceBuffer is null");
				m_SharpenBuffer = null;
				return null;
			}

			m_LastSharpen = Integer.MIN_VALUE;
			m_SharpenBuffer = PanoramicPanelSlicer.clearArray(m_SharpenBuffer, newWidth * newHeight);
			System.arraycopy(volSliceData.m_Data, 0, m_SharpenBuffer, 0, m_SharpenBuffer.length);
			volSliceData.m_Data = getNoiseReductionImage(volSliceData.m_Data, m_SharpenBuffer, newWidth, newHeight);

			// When panoramic sharpening is on, the full sharpen writes into m_SharpenBuffer, which
			// is the buffer getSliceAsImage draws.
			if (m_SliceController.getPanoramicSharpen())
			{
				SliceSharpen.sharpenSliceFull(volSliceData.m_Data, m_SharpenBuffer, newWidth, newHeight);

			}
			// Width and height are stored only after they are known from the autofocus call.
			volSliceData.m_Options.m_Width = newWidth;
			volSliceData.m_Options.m_Height = newHeight;

			setSliceBuffer(volSliceData);

			System.out.println(" getSliceAsDataRendered - data.m_Options.m_Height"  + volSliceData.m_Options.m_Height);
			return volSliceData;
		}

		/**
		 * Builds the 2D input for the renderer: one row per Z level and points times thickness
		 * columns, so 400 points, thickness 5 and Z 0..200 give 200 rows of 2000 samples. The type
		 * is RENDERED when interpolating and RENDERED_PREVIEW otherwise, and the cache check looks
		 * at m_Data2 instead of m_Data.
		 */
		public VolumeSliceData getSliceAsDataRendered(VolumeSlicerParams pVolSlicerParams)
		{
			VolumeSliceData tSliceBufferCached = null;
			VolumeSlicerOptions tPrmOpt = pVolSlicerParams.m_slicerOpts;
			VolumeSlicerOptions tSliceOpts = tPrmOpt.clone();
			VolumeSliceDataType dataType = tSliceOpts.m_interpolate ? RENDERED : RENDERED_PREVIEW;

			tSliceBufferCached = getSliceBufferCached(tPrmOpt, dataType);

			// if data is not invalid, just return cached
			if (pVolSlicerParams.m_slicerOpts.m_dataInvalid ? false : (tSliceBufferCached != null && tSliceBufferCached.m_Data2 != null))
			{
			    System.out.println("");
			    // Marking cached data valid lets getSliceAsImageRend take the cheaper update path
			    // instead of loading the data into the renderer again.
			    tSliceBufferCached.m_Options.m_dataInvalid = false;
			    return tSliceBufferCached;
			}

			// Sets the flag on the caller's own options, not on the clone.
			tPrmOpt.m_dataInvalid = true;

			System.out.println("[" + m_Id + "]    PanoramicPanel - fetching new PanoramicSliceBuffer");

			clearSliceBuffer(dataType);

			VolumeSliceData volSliceData = new VolumeSliceData(tSliceOpts);
			volSliceData.m_Type = dataType;

			// New data starts out invalid, so getSliceAsImageRend does a full render with setData.
			volSliceData.m_Options.m_dataInvalid = true;

			int newHeight = pVolSlicerParams.m_slicerOpts.m_MaxZ - pVolSlicerParams.m_slicerOpts.m_MinZ;
			int panthickness = pVolSlicerParams.m_panPnts.size() * pVolSlicerParams.m_slicerOpts.m_Thickness;
			volSliceData.m_Data2 = PanoramicPanelSlicer.clearArray(volSliceData.m_Data2, newHeight, panthickness);

			// The fill checks the request's stoppable, so a cancel can leave m_Data2 only partly
			// filled.
			VolumeSlicer.getPanoramicPixelsForRender(pVolSlicerParams.m_panPnts, m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ(), tSliceOpts.m_Thickness, tSliceOpts.m_MinZ, tSliceOpts.m_MaxZ, m_ImageController.getData(), volSliceData.m_Data2, pVolSlicerParams.m_Stop);


			// Stores the data only if the request was not stopped, so partial buffers never reach
			// the cache.
			if (pVolSlicerParams.m_Stop.isRun())
			{
				setSliceBuffer(volSliceData);
			}

			m_LastSharpen = Integer.MIN_VALUE;
			return volSliceData;
		}


		/**
		 * Turns slice data into an image, drawing m_SharpenBuffer rather than m_Data. With
		 * interpolation on, it runs the full sharpen on every call when panoramic sharpen is set;
		 * otherwise it runs the controller's sharpen mode only when that mode differs from the
		 * last one applied. It returns null for null arguments or null data.
		 */
		public BufferedImage getSliceAsImage(VolumeSliceData pVolSliceData, SliceViewOptions pImageOpts)
		{
			BufferedImage tSliceImage = null;

			if (pVolSliceData ==null || pImageOpts == null) return null;

			// Fetch data
			short tSliceBuffer[] = pVolSliceData.m_Data;

			if(tSliceBuffer != null) {
			    long tBeg = System.currentTimeMillis();
			int newHeight = pVolSliceData.m_Options.m_Height;
			int newWidth = pVolSliceData.m_Options.m_Width;

			// A null sharpen buffer, for example after a cache hit, is rebuilt from the data so
			// the image shows this slice.
			if( m_SharpenBuffer == null ){
				m_LastSharpen = Integer.MIN_VALUE;
				m_SharpenBuffer = PanoramicPanelSlicer.clearArray( m_SharpenBuffer, newWidth*newHeight);
				System.arraycopy(pVolSliceData.m_Data, 0, m_SharpenBuffer, 0, m_SharpenBuffer.length);
			}

			if (pVolSliceData.m_Options.m_interpolate)
			{

				if (m_SliceController.getPanoramicSharpen()){
					SliceSharpen.sharpenSliceFull(pVolSliceData.m_Data, m_SharpenBuffer, newWidth, newHeight);
				}



				else
				{
					int laxisMode = m_SliceController.m_ImageController.getSharpen();
					// Skips sharpening again with the same mode; the MIN_VALUE reset after each
					// fetch forces one pass on new data.
					if (m_LastSharpen != laxisMode)
					{
						SliceSharpen.sharpenSlice(laxisMode, pVolSliceData.m_Data, m_SharpenBuffer, newWidth, newHeight);
						m_LastSharpen = laxisMode;
					}
				}
			}



			// Create image
			if (pVolSliceData.m_Options.m_halfData) {
				// Half data rounds the height up, for example 301 rows become (int)(150.5 + 0.5) =
				// 151, and the image then covers only that many rows of the buffer.
				newHeight = (int)(((double)newHeight/2d) + 0.5);
			}

			if (pVolSliceData.m_Options.m_getShorts) {
				tSliceImage = createBufferedImage16(m_SharpenBuffer, newWidth, newHeight);
			} else {
				tSliceImage = createBufferedImage24(m_SharpenBuffer, newWidth, newHeight);
			}

			m_SliceBuffer = pVolSliceData.m_Data;
			// Marks the data as shown, so it counts as valid from now on.
			pVolSliceData.m_Options.m_dataInvalid = false;

			System.out.println("getSliceAsImage  done in " + ((System.currentTimeMillis()-tBeg)/1000d) + " sec "+"\n");
			}

			return tSliceImage;
		}

		/**
		 * Returns null if the request was stopped before starting. It uses the update-only path
		 * when the renderer is initialised, the data is not a preview and it is not invalid (as
		 * for a cache hit); otherwise it loads the data and renders it in full.
		 */
		public BufferedImage getSliceAsImageRend(VolumeSliceData pVolSliceData, SliceViewOptions tImageOpts, RendererRendParams pRendParams, SimpleStoppable pStop)
		{
			BufferedImage tSliceImage = null;
			if (pStop.isRun()) {
				if( m_Renderer.isInitDone() && pVolSliceData.m_Type != RENDERED_PREVIEW && pVolSliceData.m_Options.m_dataInvalid == false){
					tSliceImage = getUpdatedRenderedImage(false, tImageOpts, pRendParams, pStop);
				}else{
					tSliceImage = getRenderedImage(pVolSliceData, tImageOpts, pRendParams, pStop);
				}
			}

			return tSliceImage;
		}

		public void addCachedSlice(VolumeSliceData pVolSliceData)
		{
			if (m_sliceCache != null)
				m_sliceCache.addCachedSlice(pVolSliceData);
		}

		public VolumeSliceData getCachedSlice(VolumeSlicerOptions pSliceOpts, VolumeSliceDataType pSliceRendered)
		{
			VolumeSliceData tProjData = null;
			if (m_sliceCache != null)
				tProjData = m_sliceCache.getCachedSlice(pSliceOpts, pSliceRendered);
			return tProjData;
		}

		/**
		 * Checks the cache first, then the per-type field; RENDERED_PREVIEW has no field, so a
		 * cache miss for it gives null.
		 */
		public VolumeSliceData getSliceBuffer(VolumeSlicerOptions pSliceOpts, VolumeSliceDataType pSliceRendered)
		{
			VolumeSliceData tProjData = getCachedSlice(pSliceOpts ,pSliceRendered);
			if (tProjData != null)
				return tProjData;

			// not found in cache, return buffered value
			switch( pSliceRendered){
				case SLICE:      tProjData= m_VolSliceBuffer;break;
				case AUTOFOCUS:  tProjData= m_VolAutofocusBuffer;break;
				case RENDERED:   tProjData= m_VolRenderedBuffer;  break;
			}
			return tProjData;
		}

		/**
		 * Accepts a buffer only when its options pass isGood against the requested options;
		 * otherwise it returns null so the caller rebuilds.
		 */
		public VolumeSliceData getSliceBufferCached(VolumeSlicerOptions pSliceOpts, VolumeSliceDataType pSliceRendered)
		{
			VolumeSliceData tProjData = getSliceBuffer(pSliceOpts, pSliceRendered);
			if (tProjData != null)
			{	boolean isGood = tProjData.m_Options.isGood(pSliceOpts);
			
				if(isGood){
					return tProjData;
				}else{
					return null;
				}
			}
			return null;
		}

		/**
		 * Adds the data to the cache, then clears the previous buffer of the same type with
		 * clear() before storing the new one.
		 */
		public void setSliceBuffer(VolumeSliceData pVolSliceData)
		{
			addCachedSlice(pVolSliceData);
			clearSliceBuffer(pVolSliceData.m_Type);
			switch( pVolSliceData.m_Type){
				case SLICE:      m_VolSliceBuffer	     = pVolSliceData;break;
				case AUTOFOCUS:  m_VolAutofocusBuffer    = pVolSliceData;break;
				case RENDERED:   m_VolRenderedBuffer     = pVolSliceData;  break;
			}
		}

		/**
		 * Resets m_SliceBuffer for any type, and calls clear() on the old data before dropping it.
		 */
		public void clearSliceBuffer(VolumeSliceDataType pSliceRendered)
		{
			m_SliceBuffer = null;
			switch( pSliceRendered){
				case SLICE:      if( m_VolSliceBuffer != null ){m_VolSliceBuffer.clear();m_VolSliceBuffer = null;}break;
				case AUTOFOCUS:  if( m_VolAutofocusBuffer != null ){m_VolAutofocusBuffer.clear();m_VolAutofocusBuffer= null;}break;
				case RENDERED:   if( m_VolRenderedBuffer != null ){m_VolRenderedBuffer.clear();m_VolRenderedBuffer= null;}  break;
			}
		}

		public void clearRenderPreset()
		{
			m_Renderer.loadRendPresets();
		}

		/**
		 * The preset index is the render mode's ordinal minus 2, so ordinal 3 selects preset 1.
		 * View attributes then override preset values, skipping any that are null, NaN, infinite,
		 * not above Double.MIN_VALUE (which excludes zero and negatives) or not below
		 * Double.MAX_VALUE.
		 */
		public RendererRendParams getRenderImagePreset(SliceViewOptions imageOpts)
		{
			RendererRendParams ret = new RendererRendParams();
			int mode = imageOpts.getRenderMode().ordinal();
			ret.m_preset = m_Renderer.getPreset(mode-2);
			ret.m_rendMode = mode;

			for (int opt : SliceViewOptions.RENDERING_SLICEVIEWOPTS)
			{
				Double val = imageOpts.getViewAttrib(opt);
				if (val == null) continue;
				else if (val.isNaN() || val.isInfinite()) continue;
				else if (val <= Double.MIN_VALUE || val >= Double.MAX_VALUE) continue;
				// Only option ids 51, 52, 48 and 49 change the preset; any other id is ignored.
				switch (opt)
				{
					case 51:
						ret.m_preset.setThreshold(val.intValue());
						break;
					case 52:
						ret.m_preset.setTransparency(val.intValue());
						break;
					case 48:
						ret.m_preset.setBrightness(val.intValue());
						break;
					case 49:
						ret.m_preset.setContrast(val.intValue());
						break;
				}
			}
			return ret;
		}

		private void debugPanel(String pMessage)
		{
			System.out.println("[" + m_Id + "]" + " PPSlicer :");
		}

		/**
		 * Full render: it resets the renderer, writes sizes and Z range from the data's options
		 * into the caller's params object, loads m_Data2, then calls render() before update() and
		 * reads the image.
		 */
		public BufferedImage getRenderedImage(VolumeSliceData pVolSliceData, SliceViewOptions pImageOpts, RendererRendParams pRendParams, SimpleStoppable pStop)
		{
			BufferedImage ret = null;
			m_Renderer.resetRayTracingPanel();
			RendererRendParams rendParams = pRendParams;
			rendParams.m_sizeX = pVolSliceData.m_Options.m_SizeX;
			rendParams.m_sizeY = pVolSliceData.m_Options.m_SizeY;
			rendParams.m_sizeZ = pVolSliceData.m_Options.m_Height;
			rendParams.m_maxZ = pVolSliceData.m_Options.m_MaxZ;
			rendParams.m_minZ = pVolSliceData.m_Options.m_MinZ;
			rendParams.m_pixelSize = pVolSliceData.m_Options.m_PixelSize_mm;
			rendParams.m_preview = pVolSliceData.m_Type == RENDERED_PREVIEW;
			rendParams.m_panthickness = 0;
			rendParams.m_panWidth = pVolSliceData.m_Options.m_Width;
			m_Renderer.updatePreset(rendParams);
			m_Renderer.setData(pVolSliceData.m_Data2);
			m_Renderer.setParams(rendParams);
			m_Renderer.setStoppable(pStop);
			m_Renderer.render();
			m_Renderer.update();
			String renderParams = String.format("getRenderedImage (%d,%d,%d) min=%d,max=%d, pixelSize=%f, preview=%b, panWidth=%d rendMode=%d",
					rendParams.m_sizeX, rendParams.m_sizeY, rendParams.m_sizeZ,
					rendParams.m_minZ, rendParams.m_maxZ, rendParams.m_pixelSize,
					rendParams.m_preview, rendParams.m_panWidth,
					rendParams.m_rendMode
					);
			System.out.println("getRenderedImage: " + renderParams);
			ret = m_Renderer.getRenderedImage();

			return ret;
		}

		/**
		 * Reuses the data already loaded in the renderer and only applies new params; passing a
		 * null stoppable keeps the one set earlier.
		 */
		public BufferedImage getUpdatedRenderedImage(boolean isPreview, SliceViewOptions pImageOpts, RendererRendParams pRendParams, SimpleStoppable pStop)
		{
			BufferedImage ret = null;

				RendererRendParams rendParams = pRendParams;
				rendParams.m_preview = isPreview;
				m_Renderer.updatePreset(rendParams);
				m_Renderer.setParams(rendParams);
				if (pStop != null) m_Renderer.setStoppable(pStop);
				m_Renderer.update();
				ret = m_Renderer.getRenderedImage();

			return ret;
		}

		/**
		 * When noise reduction is on, it runs the filter and then averages each sample with the
		 * matching sharpen-buffer sample, both read as unsigned 16 bits, so 1000 and 1200 give
		 * 1100; when it is off, the input comes back unchanged.
		 */
		private short[] getNoiseReductionImage(short pSliceBuffer[], short pSharpenBuffer[], int width, int height)
		{
			if (m_SliceController.getPanoramicNoiseReduction())
			{
				ProFaceImageControl.noiseFilterShort(pSliceBuffer, pSharpenBuffer, width, height, 40, 3, 1);
				for(int i=0; i<pSliceBuffer.length; i++)
				{
					int tCurValue = (pSliceBuffer[i]&0xffff);
					int tSrcValue = (pSharpenBuffer[i]&0xffff);
					pSliceBuffer[i] =  (short)((tCurValue + tSrcValue)/2);
				}
			}
			return pSliceBuffer;
		}

		/**
		 * Builds a 12-bit grayscale image. With auto levels, each sample passes through
		 * m_LookupTable and then through a reverse LUT made from gamma, window and level; the
		 * auto-levels table is built only on first use, so later slices reuse those levels.
		 */
		private BufferedImage createBufferedImage16(short[] pSliceBuffer, int width, int height)
		{

			short[] lut = null;
			if (m_SliceController.getPanoramicAutoLevels())
			{
				lut = RendererPanelRT.createReverseLUT(m_ImageController.getGammaValue(), m_ImageController.getWindowValue(), m_ImageController.getLevelValue());
				if (m_LookupTable == null) createAutoLevelsLookup(pSliceBuffer);
			}

			BufferedImage image = ImageTools.createGrayscaleImage(width, height, 12);
			short[] pixels = ImageTools.getArray16(image);

			for (int i = pixels.length; --i >= 0;)
			{
				if (m_SliceController.getPanoramicAutoLevels())
				{
					pixels[i] = lut[m_LookupTable[pSliceBuffer[i]]];
				}
				else {
					pixels[i] = pSliceBuffer[i];
				}

			}
			System.out.format("createBufferedImage16() image %dx%d\n", image.getWidth(), image.getHeight());
			return image;

		}

		/**
		 * Builds an ARGB image through an int lookup. Each sample is clamped to [0, length-1]
		 * before indexing, so a negative short maps to entry 0; with the auto-levels table, 5000
		 * maps to white because entries from 4096 up are white.
		 */
		public BufferedImage createBufferedImage24(short[] pSliceBuffer, int width, int height)
		{
			System.out.println("PP:createBufferedImage24");
			BufferedImage ret = null;

			int autoLvlsLookup[] = null;
			if (m_SliceController.getPanoramicAutoLevels()) autoLvlsLookup = createAutoLevelsLookup(pSliceBuffer);
			else
			{
				autoLvlsLookup = m_ImageController.getRGBLookupTable();
			}

			ret = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

			int pixels[] = ImageTools.getArray24(ret);

			for (int i = 0; i < pSliceBuffer.length && i < pixels.length; i++)
			{
				int val = pSliceBuffer[i];
				val = val < 0 ? 0 : val;
				val = val >= autoLvlsLookup.length-1 ? autoLvlsLookup.length-1 : val;
				pixels[i] = autoLvlsLookup[val];
			}

			System.out.format("createBufferedImage24() image %dx%d\n", ret.getWidth(), ret.getHeight());
			return ret;
		}

		/**
		 * Builds a histogram of unsigned samples up to 3000, counting zeros apart. It scans down
		 * from 3000 until the top 0.1% of the non-zero samples is reached, and up from 1 until the
		 * bottom 1% is reached. Those become the cuts, and gamma is their span over 3000, clamped
		 * to [0.8, 1]; for example cuts 200 and 2600 give 0.8.
		 */
		private int[] createAutoLevelsLookup(short[] pSliceBuffer)
		{
			int minCut = 1;
			int maxCut = 3000;
			double gammaVal = 0.9;
			int histo[] = new int[4096];
			int max = 0;
			for (int i = 0; i < pSliceBuffer.length; i++)
			{


				int value = (pSliceBuffer[i]&0xffff);
				if (value <= maxCut)
				{
					histo[value]++;
					max++;
				}
			}
			// number of non-zero values in the histogram range
			int total = max - histo[0];
			// Max
			int sum = 0;
			max = total / 1000;
			int i = maxCut;
			// If the sum never reaches the target, the loop ends at 100, so the upper cut is never
			// below 100.
			for (; i > 100; i--)
			{
				sum += histo[i];
				if (sum >= max) break;
			}
			maxCut = i;
			System.out.println("MAX:"+maxCut);

			// Min
			sum = 0;
			max = total / 100;
			i = minCut;
			// If the target is not met, the lower cut ends at 3500, which still lies inside the
			// 4096-entry histogram.
			for (; i < 3500; i++)
			{
				sum += histo[i];
				if (sum >= max) break;
			}
			minCut = i;
			System.out.println("MIN:"+minCut);

			// Gamma
			gammaVal = (double)(maxCut-minCut) / 3000;
			gammaVal = gammaVal > 1 ? 1 : gammaVal;

			gammaVal = gammaVal < 0.8 ? 0.8 : gammaVal;
			System.out.println("GAMMA:" + gammaVal);

			// Lookup
			if (m_LookupTable == null) m_LookupTable = new short[32768];
			if (m_RGBLookupTable == null) m_RGBLookupTable = new int[32768];

			VoxelCube.calcLut16(m_LookupTable, 4095, true, minCut, maxCut, gammaVal);

			for (int lutI = 0; lutI < 4096; lutI++)
			{
				int val = (int)m_LookupTable[lutI];
				// Dividing by 16 and masking to 8 bits gives the grey level, for example a LUT
				// value of 2048 becomes grey 128.
				val = val / 0x10;
				val = val & 0xff;
				Color c = new Color(val, val, val);
				m_RGBLookupTable[lutI] = c.getRGB();
			}
			int white = Color.WHITE.getRGB();

			for (int lutI = 4096; lutI < 32768 && lutI < m_RGBLookupTable.length; lutI++)
			{
				m_RGBLookupTable[lutI] = white;
			}

			return m_RGBLookupTable;
		}


		/**
		 * Allocates only when the array is null or its length differs; otherwise the old contents
		 * stay, which clearArray then zeroes.
		 */
		public static short[] reallocArray(short[] array, int sz){
			if( array == null || array.length != sz ){
				array = new short[sz];
			}
			return array;
		}
		private static short[][] reallocArray(short[][] array, int dim1, int dim2){
			if( array == null || array.length != dim1 || array[0].length != dim2){
				array = new short[dim1][dim2];
			}
			return array;
		}

		public static short[] clearArray(short[] array, int sz){
			short[] ret = reallocArray(array,sz);
			Arrays.fill(ret,0, ret.length, (short)0);
			return ret;
		}
		public static short[][] clearArray(short[][] array, int dim1, int dim2){
			short[][] ret = reallocArray(array, dim1, dim2);
			for( int i=0; i< ret.length; i++){
				Arrays.fill(ret[i], 0, ret[i].length, (short)0);
			}
			return ret;
		}

		/**
		 * Drops all three typed buffers and empties the shared cache, so the next request has to
		 * rebuild.
		 */
		public void clearSliceBuffers() {
			clearSliceBuffer(SLICE);
			clearSliceBuffer(AUTOFOCUS);
			clearSliceBuffer(RENDERED);

			if( m_sliceCache != null ){
				m_sliceCache.clearSliceCache();
			}
		}

		public short[] getSliceBuffer()
		{
			return m_SliceBuffer;
		}


		/**
		 * Autofocus and no-render modes produce plain slice images; every other mode goes through
		 * the renderer. The observer gets the image only if it is non-null and the request was not
		 * stopped, so a cancelled request never replaces the shown image.
		 */
		public void doSlice(VolumeSlicerParams pVolSlicerParams){
			BufferedImage img = null;
			switch( pVolSlicerParams.m_ImageOpts.getRenderMode()){
				case REND_AUTOFOCUS:
					img = getSliceAsImage(getSliceAsDataAutofocus(pVolSlicerParams), pVolSlicerParams.m_ImageOpts);
					break;
				case REND_NOREND:
					img = getSliceAsImage(getSliceAsData(pVolSlicerParams), pVolSlicerParams.m_ImageOpts);
					break;
				default:
					img = getSliceAsImageRend(getSliceAsDataRendered(pVolSlicerParams), pVolSlicerParams.m_ImageOpts, pVolSlicerParams.m_RendOpts, pVolSlicerParams.m_Stop);
					break;
			}
			if( img != null && pVolSlicerParams.m_Stop.isRun()){
				m_Observer.setLastImage(img);
			}
		}

		public void regenerateSync(VolumeSlicerParams pVolSlicerParams){	doSlice(pVolSlicerParams); }

		/**
		 * If a worker exists and is not DONE, this empties the queue and stops the worker's
		 * current task, and the worker then takes the new request. Otherwise it disposes of any
		 * finished worker and starts a new one on the same queue. Only the thread handling is
		 * synchronized; the offer happens outside the lock.
		 */
		public void regenerateAsync(VolumeSlicerParams pVolSlicerParams)
		{
			synchronized(this) {
				if (m_SlicerThread != null && !(m_SlicerThread == null || m_SlicerThread.getState()==SlicerThread.DONE)) {
					m_Queue.clear();
					m_SlicerThread.stopStask();
				} else {
					if (m_SlicerThread != null) {
						m_SlicerThread.clear();
						m_SlicerThread = null;
					}
					m_SlicerThread = new SlicerThread();
					m_SlicerThread.setQueue(m_Queue);
					m_SlicerThread.setId(m_Id);
					m_SlicerThread.startThread();
					m_Queue.clear();
				}
			}

			try {
				m_Queue.offer(pVolSlicerParams);
			} catch (Exception e) {
			}
		}

		public void setSliceCache(SliceCache pSliceCache)
		{
			m_sliceCache = pSliceCache;
		}



		/**
		 * Wraps the worker thread. Its state is PENDING while it waits in getNext, STARTED while
		 * it slices and DONE once its loop ends; an idle timer shuts it down.
		 */
		final class SlicerThread
		{
			/**
			 * Idle timeout in milliseconds, 60 seconds.
			 */
			private static final int SLICER_SHUTDOWNTIME = 60000;
			BlockingQueue<VolumeSlicerParams> m_Queue;
			private SimpleStoppable m_Stop;
			private Thread m_Thread;
			private int m_ThreadNumber = SlicerThreadCounter.getAndIncrement();
			private String m_Id = new String("SlicerThread (" + m_ThreadNumber + ") ");
			public static final int PENDING = 0;
			public static final int STARTED = 1;
			public static final int DONE = 2;
			private int m_State = PENDING;
			private Timer m_ShutdownTimer;
			public void setState(int pState) { m_State = pState; }
			private SlicerThread() {}
			/**
			 * Blocks until a request arrives, then restarts the stoppable so a stop aimed at the
			 * previous request does not cancel this one. An interrupt makes it return null, which
			 * ends the worker's inner loop.
			 */
			private final synchronized VolumeSlicerParams getNext()
			{
				VolumeSlicerParams result=null;
				setState(PENDING);

				try {
					result = m_Queue.take();
					m_Stop.restart();
				} catch (InterruptedException e) {};
				return result;
			}

			public Thread createThread(){
				Thread ret = new Thread() {
					public void run()
					{
						try
						{
							m_RegenBusy.acquire();

							// The inner finally always sets DONE, so in practice this outer loop
							// body runs once.
							while (SlicerThread.this.getState() != DONE)
							{
								try
								{
									VolumeSlicerParams vslParams = null;
									while ((vslParams = getNext()) != null)
									{
										setState(STARTED);
										// Each request restarts the idle timer.
										m_ShutdownTimer.restart();

										if (this.isInterrupted())
											break;

										// Giving each request the worker's stoppable lets
										// stopStask cancel the slice in progress.
										vslParams.m_Stop=m_Stop;
										doSlice(vslParams);
										vslParams.clear();
										vslParams = null;
									}
								}
								catch (Exception e)
								{
									System.out.println(m_Id + "  EXCEPTION: " + e);
									e.printStackTrace();
								}
								finally
								{
									System.out.println(m_Id + "  FINALLY RELEASE m_RegenBusy");
									setState(DONE);
									m_ShutdownTimer.stop();
									m_ShutdownTimer = null;
								}
							}
						}
						catch (Exception e)
						{
						}
						finally
						{
							setState(DONE);
						}

						// Released only after the loop ends, which lets the next worker acquire it
						// and start slicing.
						m_RegenBusy.release();
					};
				};
				ret.setName("PanoramicPanelSlicer-" + m_Id);
				return ret;
			}
			/**
			 * Creates the non-repeating Swing timer and the stoppable before starting the thread.
			 * When the timer fires on the event thread, a PENDING worker is stopped and
			 * interrupted so its blocked take ends, a STARTED worker gets the timer restarted, and
			 * a DONE worker has the timer stopped.
			 */
			public synchronized void startThread()
			{
				m_ShutdownTimer = new Timer(SLICER_SHUTDOWNTIME, new ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						if (getState() == PENDING)
						{
							if (m_Stop != null) m_Stop.stop();
							try
							{
								if (m_Thread != null) m_Thread.interrupt();
							} catch (Exception e2){}
						}
						else if (getState() == STARTED)
						{
							m_ShutdownTimer.restart();
						}
						else {
							m_ShutdownTimer.stop();
						}
					}
				});
				m_ShutdownTimer.setRepeats(false);
				m_ShutdownTimer.start();

				m_Stop = SimpleStoppable.create();
				m_Thread = createThread();
				m_Thread.start();
			}
			/**
			 * Cancels only the current request; the worker keeps running and takes the next one.
			 */
			public void stopStask()
			{
				if (m_Stop != null) m_Stop.stop();
			}
			public void setId(String pId)
			{
				m_Id = "[" + pId + "]  SlicerThread (" + m_ThreadNumber + ") ";
			}
			public int getState(){ return m_State; }
			public synchronized void setQueue(BlockingQueue<VolumeSlicerParams> pQueue){ m_Queue=pQueue; }
			/**
			 * Interrupts the thread and drops the thread, queue and timer references, so this
			 * wrapper cannot be reused.
			 */
			public void clear()
			{
				try
				{
					if (m_Thread != null) m_Thread.interrupt();
				} catch (Exception e){}
				m_Thread = null;
				m_Queue = null;
				if (m_ShutdownTimer != null)
				{
					m_ShutdownTimer.stop();
					m_ShutdownTimer = null;
				}
			}
			/**
			 * Has the same effect as clear().
			 */
			public void interrupt() {
				try
				{
					if (m_Thread != null) m_Thread.interrupt();
				} catch (Exception e){}
				m_Thread = null;
				m_Queue = null;
				if (m_ShutdownTimer != null)
				{
					m_ShutdownTimer.stop();
					m_ShutdownTimer = null;
				}
			}
		}
	}
