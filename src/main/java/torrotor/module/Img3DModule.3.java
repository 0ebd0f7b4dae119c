package torrotor.module;
import java.awt.Cursor;
import java.util.LinkedList;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxImagingModule;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.HidingPanel;
import belsatec.uikit.RxPanel;
import torrotor.compare.CompareUI;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.PanoramicUI;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.VoxelCubeUI;
import vallanix.res.ResResource;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CImage;
import sellemex.typesg.Overlay;

/**
 * Top-level panel of the 3D imaging module. It holds one card per view in m_MainPanel and switches
 * between them through setIndex.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward {
	
	/**
	 * User interfaces
	 */
	public VoxelCubeUI m_VoxelCubeUI;
	public PanoramicUI m_PanoramicUI;
	public SectionUI m_SectionUI;
	public TMJUI m_TMJUI;
	public CompareUI m_CompareUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public JawTrackingUI m_JawTrackingUI;
	
	/**
	 * Main panel
	 */
	private JPanel m_MainPanel;
	private MyCardLayout m_MainCardLayout;
	
	/**
	 * Image controlling class
	 */
	public ImageController m_ImageController;
	
	/**
	 * Current UI
	 */
	public AbstractUI m_CurrentUI;
	private HidingPanel m_HidingPanel;
	
	protected boolean m_SurfaceScanEnabled 	= true;
	
	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);		
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	protected boolean m_PanoramicEnabled 	= false;	
	
	protected boolean m_SectionalEnabled 	= false;
	
	protected boolean m_ImplantEnabled 	= false;
	
	protected boolean m_TMJEnabled 			= true;
	
	protected boolean m_CompareEnabled 	= false;
	
	protected boolean m_ProFaceEnabled			= false;
	
	protected boolean m_JawTrackingEnabled = false;
	
	/**
	 * Indexes that setIndex and getIndex understand. Index 0 is the volumes list and has no field
	 * here.
	 */
	protected int m_ExplorerIndex = 1;
	protected int m_PanoramicIndex = 2;
	protected int m_SectionIndex = 3;
	protected int m_TMJIndex = 4;
	protected int m_CompareIndex = 5;
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	
	private JPanel m_BlackModeBuffer;
	
	/**
	 * Switches to the view for the given index. The view changes only if that view is enabled and
	 * the needed data is loaded. Otherwise m_CurrentUI stays the same, but the hiding panel is
	 * still shown and the module change event is still sent for the current UI.
	 */
	public void setIndex(int index)
	{
		//init availability of image and surface scan
		boolean imgAvail = false;
		boolean scAvail = false;
		this.setCursor(WAIT_CURSOR);
		// A surface scan is counted only when no image is loaded. So scAvail is never true while
		// imgAvail is true.
		if(m_ImageController.getCImage() != null)
		{
			imgAvail = true;
		}
		else if(m_SurfaceScanUI != null && m_SurfaceScanUI.getCurrentScan() != null)
		{
			scAvail = true;
		}

		// The current view can refuse the switch. The wait cursor set above must be reset here,
		// because the deferred reset at the end is never reached.
		if (!m_CurrentUI.canChangeModule())
		{
			this.setCursor(DEFAULT_CURSOR);
			return;
		}
		//show the hiding panel; the jaw tracking view hides it again
		{
			m_HidingPanel.setVisible(true);
		}
		// The volumes list needs no data. With neither an image nor a scan, its label text and
		// icon are left empty.
		if (index == 0)
		{
			m_ModuleLabel.setText((imgAvail || scAvail) ? ResImg3D.L_VOLUMES : "");
			m_ModuleLabel.setIcon((imgAvail || scAvail) ? ResResource.loadIcon("volumes_list_24.png"):null);
			enableExplorerButtons(true);
			enableImagingButtons(false);
			m_CurrentUI = m_VoxelCubeUI;
			m_MainCardLayout.show(m_MainPanel, "VOLS");
			// The black mode buffer is hidden only for the volumes list. Every other view shows
			// it.
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(false);
			}
		}
		else if (index == 1 && imgAvail)
		{
			m_ModuleLabel.setText(ResImg3D.L_EXPLORER);
			m_ModuleLabel.setIcon(ResResource.loadIcon("explorer_24.png"));
			enableExplorerButtons(true);
			enableImagingButtons(m_ImageController.getCImage() != null);
			m_CurrentUI = m_VoxelCubeUI;
			m_MainCardLayout.show(m_MainPanel, "EXPL");
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		else if (index == this.m_PanoramicIndex && m_PanoramicEnabled && imgAvail)
		{
			m_ModuleLabel.setText(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue() ? 
					ResImg3D.L_CURVED_REF : ResImg3D.L_PANORAMIC);
			m_ModuleLabel.setIcon(ResResource.loadIcon("panoramic_24.png"));
			m_CurrentUI = m_PanoramicUI; 
			enableImagingButtons(m_ImageController.getCImage() != null);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "PANO");
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}			
		else if (index == this.m_SectionIndex && m_SectionalEnabled && imgAvail)
		{
			m_ModuleLabel.setText(m_ImplantEnabled ? ResImg3D.L_IMPLANTS : ResImg3D.L_CROSS_SECTION);
			m_ModuleLabel.setIcon(ResResource.loadIcon("implant_24.png"));
			m_CurrentUI = m_SectionUI;
			enableImagingButtons(m_ImageController.getCImage() != null);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "SECT");
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		else if (index == this.m_SectionIndex && m_ImplantEnabled && imgAvail)
		{
			m_ModuleLabel.setText(ResImg3D.L_IMPLANTS);
			m_ModuleLabel.setIcon(ResResource.loadIcon("implant_24.png"));
			m_CurrentUI = m_SectionUI;
			enableImagingButtons(m_ImageController.getCImage() != null);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "IMPL");
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		else if (index == this.m_TMJIndex && m_TMJEnabled && imgAvail)
		{
			m_ModuleLabel.setText(ResImg3D.L_TMJ);
			m_ModuleLabel.setIcon(ResResource.loadIcon("tmj_24.png"));
			m_CurrentUI = m_TMJUI;
			enableImagingButtons(m_ImageController.getCImage() != null);
			enableExplorerButtons(false);
			m_MainCardLayout.show(m_MainPanel, "TMJ");
			
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		else if (index == this.m_CompareIndex && m_CompareEnabled && imgAvail)
		{
			m_ModuleLabel.setText("Superimpose");
			m_ModuleLabel.setIcon(ResResource.loadIcon("superimpose_24.png"));
			m_CurrentUI = m_CompareUI;
			enableImagingButtons(m_ImageController.getCImage() != null);
			enableExplorerButtons(false);
			enableCompareButtons(true);
			m_MainCardLayout.show(m_MainPanel, "COM");
			
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
			
			// When no second image is loaded, it is imported on a new thread so that this call
			// does not wait for it.
			if (!m_ImageController.imageAvailable(1))
			{
				try
				{
		            Thread imreadT = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString())
		            {
		            	@Override
		            	public void run() 
		            	{
		            		m_CompareUI.importVolume();
		            	}
		            };

		            // Runs one priority step below the caller, but never below
		            // Thread.MIN_PRIORITY.
		            imreadT.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
		            imreadT.start();		            	                    		                    
		        }
		        catch (Throwable th)
		        {
		        }
			}
		}
		else if (index == m_SurfaceScanIndex && m_SurfaceScanEnabled
				&& (imgAvail || scAvail))
		{
			m_ModuleLabel.setText(m_ProFaceEnabled? ResImg3D.L_PROFACE : ResImg3D.L_SURFACE);
			m_ModuleLabel.setIcon(ResResource.loadIcon("proface_24.png"));
			// The surface scan panel is built only on first use. m_SurfaceScanInitDone marks that
			// it has been built.
			if (!m_SurfaceScanInitDone)
			{
				initSurfaceScanPanel(index);
			}
			m_CurrentUI 			= m_SurfaceScanUI;
			enableExplorerButtons(false);
			enableImagingButtons(false);
			//need to update the proface image here
			if ( (m_ImageController.getCImage() != null) && (m_ImageController != null) )
			{
				LinkedList<Overlay> lTmpOvlList = m_ImageController.getOverlays();
				if ( (lTmpOvlList != null) && (lTmpOvlList.isEmpty() == false) )
				{
					for (Overlay temp : lTmpOvlList )
					{
						// Only overlays of type 1 are used. The first one that yields a ProFace
						// image becomes the target, and only while no scan is loaded.
						if (  (temp == null) || (temp.getType() != 1) )
							continue;
						CImage tempProfaceImage = m_ImageController.getProFaceCImage(temp);
						if ( (tempProfaceImage != null) && (m_SurfaceScanUI.getCurrentScan() == null))
						{
							m_SurfaceScanUI.setCImage(tempProfaceImage);// set this image as target image
							break;	
						}
					}
				}
			}
			enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
			m_MainCardLayout.show(m_MainPanel, "SURF");
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		else if (index == m_JawTrackingIndex && m_JawTrackingEnabled && imgAvail)
		{
			// This undoes the setVisible(true) done for every switch above.
			m_HidingPanel.setVisible(false);
			m_ModuleLabel.setText("Jaw Motion");
			m_ModuleLabel.setIcon(ResResource.loadIcon("jawtracking_24.png"));
			if(!m_JawTrackingInitDone)
			{
				initJawTrackingPanel(index);
			}
			m_CurrentUI = m_JawTrackingUI;
			enableExplorerButtons(false);
			enableImagingButtons(false);
			enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);
			m_MainCardLayout.show(m_MainPanel, "JAW");
			
			if(FadeBoxPanel.m_BlackMode)
			{
				m_BlackModeBuffer.setVisible(true);
			}
		}
		
		fireModuleChangeEvent(3, m_CurrentUI.getUIKey());
		
		// The cursor is reset only after events already queued have been handled, so the wait
		// cursor stays on while the new card is laid out.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Img3DModule.this.setCursor(DEFAULT_CURSOR);
			}
		}); 
		
	} 

	/**
	 * Maps a UI key to a view index. An unmatched key gives 1, the explorer. m_JawTrackingIndex is
	 * never returned.
	 */
	public int getIndex(String key)
	{
		if (Constant3D.keyOfExplorer(key))
			return m_ExplorerIndex;
		if (Constant3D.keyOfPanoramic(key))
			return m_PanoramicIndex;
		if (Constant3D.keyOfCrossSec(key))
			return m_SectionIndex;
		if (Constant3D.keyOfTMJ(key))
			return m_TMJIndex;
		if (Constant3D.keyOfCompare(key))
			return m_CompareIndex;
		if (Constant3D.keyOfSurfaceScan(key))
			return m_SurfaceScanIndex;
		return 1;
	}
	
	/*
	 * Flag, initialization 
	 */
	boolean m_CreateUIDone = false;
	
	@Override
	public boolean createUIDone()
	{
		return m_CreateUIDone;
	}

	JButton m_ModuleLabel;
	
	public boolean m_SurfaceScanInitDone = false;
	
	public boolean m_JawTrackingInitDone = false;

}
