package torrotor.module;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.implant.ImplantLibrary;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.HidingPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.ui.RomexisToolBar;
import belsatec.ui.VolumesAnimatedPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.compare.AnnotationControllerCompare;
import torrotor.compare.CompareUI;
import torrotor.implant.PlanController;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.AnnotationControllerPan;
import torrotor.panoramic.AnnotationFactory;
import torrotor.panoramic.PanoramicUI;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.SliceFactory;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.tmj.AnnotationControllerTMJ;
import torrotor.tmj.SliceControllerTMJ;
import torrotor.tmj.TMJUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.res.ResResource;

import cyrerex.LAFConstants;
import ralradex.res.RxText;
import ralradex.types.RxProperties;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CImage;
import sellemex.typesg.Overlay;

/**
  * Romexis 3D Imaging main Module
  */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward
{
  public IRxApplication           m_App;
  public VoxelCubeUI              m_VoxelCubeUI;    
  public PanoramicUI              m_PanoramicUI;
  public SectionUI                m_SectionUI;
  public TMJUI                    m_TMJUI;
  public CompareUI                m_CompareUI;
  public SurfaceScanUI            m_SurfaceScanUI;
  public JawTrackingUI            m_JawTrackingUI;
  
  private JPanel                  m_MainPanel;
  private MyCardLayout            m_MainCardLayout; 
  
  public ImageController          m_ImageController;
  
  protected CrossCubeOrientation[]  m_ExplorerOrientations;
  protected CubeOrientation[]       m_PanoramicOrientations;
  
  protected RendererPanelRT       m_RendererPanel;
  protected JTabbedPane           m_TabbedPane;
  
  public AbstractUI               m_CurrentUI;

  public JPanel                   m_ToolBarPanel;

  private HidingPanel             m_HidingPanel;
  
  /**
   * Both are reset to 0 by the stitch button before onStitch is called.
   */
  private double                  m_MinStitchX = 1000;
  private double                  m_MinStitchY = 1000;
  
  public VolumePreview            m_VolumePreview;
  JPanel                          m_VolumePanel;
  JPanel                          m_NewMainPanel;

  /**
   * The feature flags are read only while createUI builds the tabs. Changing them afterwards adds
   * or removes no tab.
   */
  protected boolean               m_PanoramicEnabled = false;
  protected boolean               m_SectionalEnabled = false;
  protected boolean               m_ImplantEnabled = false;
  protected boolean               m_TMJEnabled = true;
  protected boolean               m_SurfaceScanEnabled = true;
  protected boolean               m_CompareEnabled = false;
  protected boolean               m_ProFaceEnabled = false;
  protected boolean               m_JawTrackingEnabled = false;
  
  /**
   * These indices must match the order in which tabs are added below. Optional tabs are added only
   * when their flag is set, so each index holds only when every earlier optional tab is present.
   * With m_PanoramicEnabled false, the cross-section tab takes position 2.
   */
  protected int                   m_PanoramicIndex = 2;
  protected int                   m_SectionIndex = 3;
  protected int                   m_TMJIndex = 4;
  protected int                   m_CompareIndex = 5;
  protected int                   m_SurfaceScanIndex = 6;
  protected int                   m_JawTrackingIndex = 7;
  
  /**
   * Read only in createUI. When false, no CubeRenderer or RendererPanelRT is built, and null is
   * handed to PlanController, ActionController and VoxelCubeUI.
   */
  public boolean m_RenderingEnabled = false;
  
  ActionController 							  m_ActionController;
  private PlanController         m_PlanController;
  private JawTrackingController   m_JawTrackingController;
  private ImplantLibrary          m_ImplantLibrary;
  private SliceFactory            m_SliceFactory;
  private AnnotationFactory       m_AnnotationFactory;
  
  private JPanel m_BlackModeBuffer;

  public boolean LEAP_AUTORUN_ENABLED = false;


	/**
	 * CardLayout offers no way to ask which card is visible, so show() records the name.
	 * getCurrentCard() returns null before the first show(), and cards reached through next(),
	 * previous(), first() or last() are not recorded.
	 */
	class MyCardLayout extends CardLayout
	{
		String card;
		public MyCardLayout()
		{
			super();
		}
		
		@Override
		public void show( Container c, String s )
		{
			super.show( c, s );
			// A null name throws NullPointerException here, after the layout has already switched.
			this.card = new String(s);
		}

		public String getCurrentCard()
		{
			return this.card;
		}
	};

  
  boolean m_CreateUIDone = false;
  @Override
  public void createUI()
  {
    // The Leap start is the first step, before any component exists.
    if (LEAP_AUTORUN_ENABLED)
      startLeap(false);
    
    
    setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

    // Must run before line 189, which adds m_ToolBarPanel.
    createToolBar();
    
    JPanel leapPanel = createComboPanel();
    leapPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
    leapPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
    
    add( m_ToolBarPanel, BorderLayout.NORTH );

    fillButtonArrays();
    
    m_TabbedPane = new JTabbedPane(SwingConstants.LEFT);
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
    }
    
    m_TabbedPane.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

    // m_ImageController must already be set when createUI runs.
    m_ExplorerOrientations = m_ImageController.getExplorerOrientations();
    m_PanoramicOrientations = m_ImageController.getPanoramicOrientations();

    // The one-letter keys tie each slice controller to its annotation controller and to the
    // mode-change listeners below. The same letter must be used in all three places.
    SliceController explorerSliceController = new SliceController(m_ImageController, true, "E");
    SliceControllerTMJ explorerSliceController_TMJ = new SliceControllerTMJ(m_ImageController);
    SliceControllerPan explorerSliceController_Panoramic = new SliceControllerPan(m_ImageController, "P", m_App.getMainFrame(), false);
    SliceControllerPan explorerSliceController_CrossSection = new SliceControllerPan(m_ImageController, "C", m_App.getMainFrame(), false);
    SliceController explorerSliceController_Compare = new SliceController(m_ImageController, true, "M");
    m_SliceFactory = new SliceFactory();
    m_SliceFactory.addSliceController("E", explorerSliceController);
    m_SliceFactory.addSliceController("T", explorerSliceController_TMJ);
    m_SliceFactory.addSliceController("P", explorerSliceController_Panoramic);
    m_SliceFactory.addSliceController("C", explorerSliceController_CrossSection);
    m_SliceFactory.addSliceController("M", explorerSliceController_Compare);
        
    AnnotationController explorerAnnotationController = new AnnotationController(m_ImageController, explorerSliceController, "E");
    AnnotationControllerCompare explorerAnnotationController_Compare = new AnnotationControllerCompare(m_ImageController, explorerSliceController_Compare, "M");    
    AnnotationControllerPan explorerAnnotationController_Panoramic = new AnnotationControllerPan(m_ImageController, explorerSliceController_Panoramic, "P");
    AnnotationControllerPan explorerAnnotationController_CrossSection = new AnnotationControllerPan(m_ImageController, explorerSliceController_CrossSection, "C");
    AnnotationControllerTMJ explorerAnnotationController_TMJ = new AnnotationControllerTMJ(m_ImageController, explorerSliceController_TMJ, "T");
    // "S" and "J" have no slice controller of their own. They share the panoramic ("P") slice
    // controller.
    AnnotationControllerPan explorerAnnotationController_Surface = new AnnotationControllerPan(m_ImageController, explorerSliceController_Panoramic, "S");
    AnnotationControllerPan explorerAnnotationController_JawMotion = new AnnotationControllerPan(m_ImageController, explorerSliceController_Panoramic, "J");
    
    m_AnnotationFactory = new AnnotationFactory();
    m_AnnotationFactory.addAnnotationController("E", explorerAnnotationController);
    m_AnnotationFactory.addAnnotationController("P", explorerAnnotationController_Panoramic);
    m_AnnotationFactory.addAnnotationController("C", explorerAnnotationController_CrossSection);
    m_AnnotationFactory.addAnnotationController("T", explorerAnnotationController_TMJ);
    m_AnnotationFactory.addAnnotationController("S", explorerAnnotationController_Surface);
    m_AnnotationFactory.addAnnotationController("M", explorerAnnotationController_Compare);
    m_AnnotationFactory.addAnnotationController("J", explorerAnnotationController_JawMotion);
    
    m_PlanController = new PlanController(this.m_ImageController, this.m_RenderingEnabled);
    m_JawTrackingController = new JawTrackingController(this.m_ImageController);
    m_ImplantLibrary = new ImplantLibrary(m_ImageController);
    m_ActionController = new ActionController(m_ImageController, m_SliceFactory, m_AnnotationFactory, m_PlanController, m_JawTrackingController, m_ImplantLibrary);

    // Only the "P", "C" and "T" annotation controllers receive mode changes.
    m_ActionController.addModeChangeListener("P", explorerAnnotationController_Panoramic);
    m_ActionController.addModeChangeListener("C", explorerAnnotationController_CrossSection);
    m_ActionController.addModeChangeListener("T", explorerAnnotationController_TMJ);
    

    CubeRenderer cubeRenderer = null;
    
    if (this.m_RenderingEnabled)
    {
      cubeRenderer = new CubeRenderer( this.m_ImageController, m_ActionController, 1, null, null);
      m_RendererPanel = new RendererPanelRT(this, this.m_ImageController, cubeRenderer, true);
      addModuleChangeListener(m_RendererPanel);
    }
    
    m_PlanController.setCubeRenderer(cubeRenderer);
    m_ActionController.setRendererPanel(m_RendererPanel);

    m_VoxelCubeUI = new VoxelCubeUI(m_App.getMainFrame(), this.m_RenderingEnabled, m_RendererPanel, this, m_ImageController, m_ActionController, m_PlanController);
    
    addModuleChangeListener( m_VoxelCubeUI );
    m_ImageController.addImageChangeListener( m_VoxelCubeUI );

    JPanel explorerPanel = PanelFactory.createEmptyPanel( 1 );
    explorerPanel.setLayout( new BorderLayout());
    
    explorerPanel.add( m_VoxelCubeUI);
    explorerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_VoxelCubeUI.setOpaque(false);
    
    m_TabbedPane.addChangeListener( new ChangeListener(){
      public void stateChanged( ChangeEvent e )
      {
        int index = m_TabbedPane.getSelectedIndex();
        
        // m_CurrentUI still holds the previously shown UI here. This turns the deviation map off
        // when the surface scan tab is left or reselected.
        if (m_SurfaceScanInitDone == true)
          if (m_CurrentUI == m_SurfaceScanUI)
            m_SurfaceScanUI.turnOffDeviationMap();

        // The first switch away from the Volumes tab (0) starts the CBCT initialization and
        // returns early. setSelectedIndex fires this listener again, synchronously, before
        // m_GoToAfterCBCTInit is stored. The remembered index is the tab to show once
        // initialization finishes.
        if (index > 0 && m_CBCTInitDone == false)
        {
          initCBCTPanels(index, false);
          if (index > 1)
          {
        	  if (index != m_SurfaceScanIndex || index != m_JawTrackingIndex)
        		  m_TabbedPane.setSelectedIndex(1);
            m_GoToAfterCBCTInit = index;
          }
          return;
        }
        
        // While initialization runs, only Volumes (0) and Explorer (1) may be shown. Any later tab
        // is redirected to Explorer and remembered in m_GoToAfterCBCTInit.
        if (m_CBCTInitInProgress == true)
        {
          System.out.println("Img3DModule:CBCTInitInProgress");
          if (index > 1)
          {
            m_TabbedPane.setSelectedIndex(1);
            m_GoToAfterCBCTInit = index;
          }
          return;
        }

        if (m_CBCTInitDone == false && index == 0)
        {
          enableExplorerButtons(true);
          enableImagingButtons(false);
        }

        if (m_CBCTInitDone == false && index == 1)
        {
          enableExplorerButtons(true);
          enableImagingButtons(m_ImageController.imageAvailable());
          
          initCBCTPanels(index, false);
        }
        
        if (m_CBCTInitDone == false && index > 1 && index < m_SurfaceScanIndex)
        {
          m_TabbedPane.setSelectedIndex(1);
          
          initCBCTPanels(index, true);
        }

        if (m_SurfaceScanInitDone == false && index == m_SurfaceScanIndex && m_SurfaceScanEnabled == true)
        {
          m_TabbedPane.setSelectedIndex(m_SurfaceScanIndex);
          initSurfaceScanPanel(index);
          enableExplorerButtons(false);
          enableImagingButtons(false);
          enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
        }

        if (m_JawTrackingInitDone == false && index == m_JawTrackingIndex && m_JawTrackingEnabled == true)
        {
          m_TabbedPane.setSelectedIndex(m_JawTrackingIndex);
          initJawTrackingPanel(index);
          enableExplorerButtons(false);
          enableImagingButtons(false);
          enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);
        }
        
        if (index == 0 || index == 1)
          m_CurrentUI = m_VoxelCubeUI;
        
        if (m_CBCTInitDone == true 
            && index != m_SurfaceScanIndex 
            && index != m_JawTrackingIndex)
        {
          if (index == 0)
          {
            enableImagingButtons(false);

            enableExplorerButtons(true);            
          }
          else if (index == 1)
          {
            enableImagingButtons(m_ImageController.imageAvailable());
            
            enableExplorerButtons(true);
          }
          else
          {
            // Without an image, selection is moved back to Explorer. That nested event runs first,
            // and this call still continues with the old index.
            if( !m_ImageController.imageAvailable() )
              m_TabbedPane.setSelectedIndex(1);
            
            if (index == m_PanoramicIndex && m_PanoramicEnabled)
            {
              m_CurrentUI = m_PanoramicUI;
              
              enableImagingButtons(m_ImageController.imageAvailable());

              enableExplorerButtons(false);
            }
            else if( index == m_SectionIndex && m_SectionalEnabled )
            {
              m_CurrentUI = m_SectionUI;
              
              enableImagingButtons(m_ImageController.imageAvailable());

              enableExplorerButtons(false);
            }
            else if( index == m_TMJIndex && m_TMJEnabled )
            {
              m_CurrentUI = m_TMJUI;
              
              enableImagingButtons(m_ImageController.imageAvailable());

              enableExplorerButtons(false);
            }
            else if( index == m_CompareIndex && m_CompareEnabled )
            {
              m_CurrentUI = m_CompareUI;
              
              enableImagingButtons(m_ImageController.imageAvailable());
              
              enableExplorerButtons(false);
              
              enableCompareButtons(true);
            }
          }
        }

        if (m_SurfaceScanInitDone == true && index == m_SurfaceScanIndex && m_SurfaceScanEnabled == true)
        {
          m_CurrentUI = m_SurfaceScanUI;

          enableImagingButtons(false);

          enableExplorerButtons(false);

          // show the ProFace scan of the image's overlays when no scan is shown yet
          if (m_ImageController != null && m_ImageController.imageAvailable())
          {
            LinkedList<Overlay> overlays = m_ImageController.getOverlays();

            if (overlays != null && !overlays.isEmpty()) 
            {
              for (Overlay overlay : overlays) 
              {
                if (overlay != null && overlay.getType() == 1) 
                {
                  CImage pfImage = m_ImageController.getProFaceCImage(overlay);
                  if (pfImage != null && m_SurfaceScanUI.getCurrentScan() == null) 
                  {
                    m_SurfaceScanUI.setCImage(pfImage);
                    break;
                  }
                }
              }
            }
          }
          enableProFaceButtons(m_SurfaceScanUI.getCurrentScan() != null);
        }
        
        if (m_JawTrackingInitDone == true && index == m_JawTrackingIndex && m_JawTrackingEnabled == true)
        {
          m_CurrentUI = m_JawTrackingUI;

          enableImagingButtons(false);

          enableExplorerButtons(false);

          enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);

        }
        
        // m_CurrentUI is never null here, because line 469 assigns it before any tab is added. The
        // first addTab already fires this listener.
        if (m_CBCTInitDone == true || m_SurfaceScanInitDone == true)
        {  
          fireModuleChangeEvent( 3, m_CurrentUI.getUIKey());    
        }
      }
    });

    m_MainPanel = PanelFactory.createEmptyPanel( 1 );
    
    // The classic look shows the tabbed pane. The new look uses the card layout with the cards
    // "VOLS" and "EXPL" added at the end of createUI. There the tabbed pane is created but never
    // added to m_MainPanel.
    if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
      m_MainPanel.setLayout( new BorderLayout() );
      m_MainPanel.add( m_TabbedPane );
    }
    else 
    {
    	m_MainCardLayout = new MyCardLayout();
    	m_MainPanel.setLayout(m_MainCardLayout);
    }
    
    m_MainPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

    // volume list
    m_VolumePanel = PanelFactory.createEmptyPanel(1);
    m_VolumePreview = new VolumePreview(this);
    m_VolumePreview.addVolumeList(m_VolumePanel);
    
    // Must stay before the first addTab. Adding the first tab selects it and fires the change
    // listener, and the key dispatcher also dereferences m_CurrentUI.
    m_CurrentUI = m_VoxelCubeUI;
    
    if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
      
      m_TabbedPane.addTab(ResImg3D.L_VOLUMES, m_VolumePanel);
      m_TabbedPane.addTab( ResImg3D.L_EXPLORER, explorerPanel );
      m_CurrentUI = m_VoxelCubeUI;

      // placeholders for the tabs that are initialized on first use
      class EPanel extends JPanel
      {
        public EPanel()
        {
          super();
          setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
          setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
          add(new JLabel(ResImg3D.MSG_NO_IMAGE_LOADED));
        }

        @Override
        public void setVisible(boolean b)
        {
          super.setVisible(b);

          try
          {
            if (getComponentCount() > 0)
            {
              Component comp = getComponent(0);
              if (comp != null)
                comp.setVisible(b);
            }
          }
          catch (Exception e)
          {
            e.printStackTrace(System.out);
          }
        }
      }

      if( m_PanoramicEnabled && !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) )
      {
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))
          m_TabbedPane.addTab( ResImg3D.L_CURVED_REFORMAT, new EPanel() );
        else
          m_TabbedPane.addTab( m_App.isInSmallYMode() ? RxText.L_PANO : ResImg3D.L_PANORAMIC, new EPanel() );
      }

      if( m_SectionalEnabled || m_ImplantEnabled )
        m_TabbedPane.addTab( m_ImplantEnabled ? ResImg.L_IMPLANT : ResImg3D.L_CROSS_SECTION, new EPanel() );

      if ( m_TMJEnabled )
        m_TabbedPane.addTab ( ResImg3D.L_TMJ, new EPanel() );
      
      if( m_CompareEnabled )
        m_TabbedPane.addTab( ResImg3D.L_SUPERIMPOSE, new EPanel() );
      
      if ( m_SurfaceScanEnabled)
      {
        if ( m_ProFaceEnabled)
          m_TabbedPane.addTab( m_App.isInSmallYMode() ? ResImg3D.L_PROFACE : ResImg3D.L_PROFACE_SURFACE, new EPanel());
        else
          m_TabbedPane.addTab( ResImg3D.L_SURFACE, new EPanel());
      }
      
      if (m_JawTrackingEnabled)
      {
        m_TabbedPane.addTab( m_JawTrackingEnabled ? (m_App.isInSmallYMode() ? ResImg3D.L_JAW_MOTION : ResImg3D.L_JAW_MOTION) : ResImg3D.L_JAW_MOTION, new EPanel());
      }

    }

    // spacer bar for black mode, hidden at start
    if (FadeBoxPanel.m_BlackMode)
    {
      m_BlackModeBuffer = PanelFactory.createEmptyPanel(1);
      m_BlackModeBuffer.setOpaque(false);
      m_BlackModeBuffer.add(Box.createRigidArea(new Dimension(36, 36)));
      add(m_BlackModeBuffer, BorderLayout.NORTH);
      setBackground(new Color(0x69, 0xA2, 0xD2));
      
      m_BlackModeBuffer.setVisible(false);
    }
    
    add( m_MainPanel, BorderLayout.CENTER );
    
    addComponentListener( new ModuleAdapter() );

    // This dispatcher is installed on the global KeyboardFocusManager and is never removed, so it
    // sees every key event in the application. Each branch checks m_MainPanel.isShowing() so keys
    // only act while this module is on screen. Returning true consumes the event; returning false
    // lets normal dispatch go on.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher(){
      public boolean dispatchKeyEvent(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_DELETE && e.getID() == KeyEvent.KEY_PRESSED)
        {
          if (m_MainPanel.isShowing())
          {
            m_CurrentUI.deleteCurrent(); 
            
            // consume the key event
            return true;
          }
        }
        if (((e.getKeyCode() == KeyEvent.VK_UP) || (e.getKeyCode() == KeyEvent.VK_DOWN)) && (e.getID() == KeyEvent.KEY_PRESSED)) {
          if (m_MainPanel.isShowing())
          {
            if (m_CurrentUI.scrollObjectBrowser(e.getKeyCode()))
              return true;
          }
        }
        if (e.getKeyCode() == KeyEvent.VK_F8)
        {
          if (m_MainPanel.isShowing())
          {
            if (m_CurrentUI.equals(m_CompareUI))
            {
              m_CurrentUI.pressedFB();
              return true;
            }
          }
        }
        // ALT events are consumed even when m_MainPanel is not showing, so this applies to the
        // whole application once createUI has run.
        if (e.getKeyCode() == KeyEvent.VK_ALT)
        {
          return true;
        }
        
        // Ctrl and Shift presses and releases are forwarded to the current UI but not consumed
        // (false), so focused components still receive them.
        int[] specialKeys = {KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT};
        
        if (m_MainPanel.isShowing())
        {
          int keyCode = e.getKeyCode();
          int keyID = e.getID();

          if ((keyID == KeyEvent.KEY_PRESSED) || (keyID == KeyEvent.KEY_RELEASED))
          {
            for (int i = 0; i < specialKeys.length; i++)
            {
              if (specialKeys[i] == keyCode)
              {
                switch (keyID)
                {
                case KeyEvent.KEY_PRESSED:
                  m_CurrentUI.keyPressed(keyCode);
                  return false;
                case KeyEvent.KEY_RELEASED:
                  m_CurrentUI.keyReleased(keyCode);
                  return false;
                }
              }
            }
          }
        }
        return false;
      }
    });
    
    if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
    {
        // --------------- CAPTURE --------------------
        AbstractAction aaCapture = new AbstractAction(){
      
          @Override
          public void actionPerformed(ActionEvent e)
          {
            System.out.println("CLICKID:"+e.getID());
            // The ids tested here line up with the index k handed to each PseudoButtonPanel below.
            if (e.getID()==0) onCaptureCBCT(false,false,null,false);
            if (e.getID()==1) onCaptureCBCT(false,false,null,true);
            if (e.getID()==2) {
            }
          }
        };
        
        final JPanel captureButtonsPanel = PanelFactory.createEmptyPanel(1);
        captureButtonsPanel.setOpaque(false);
        final String[] captureTitles = {ResImg.L_TB_3DH_CAPTURE, ResImg3D.L_IMPRESSION_CAPTURE };
        final String[] captureTooltips = {ResImg3D.TIP_CAPTURE, ResImg3D.TIP_IMPRESSION_CAPTURE };
        final Icon[] captureIcons = {ResImg3D.loadIcon("i_xpan.png"), ResImg3D.loadIcon("i_ximpression.png")};
      
        JPanel[] captureBoxes = new JPanel[captureTitles.length];
        PseudoButtonPanel captureButtons[] = new PseudoButtonPanel[captureTitles.length];

        int k = 0;
        for (JPanel p: captureBoxes)
        {
          captureButtons[k] = new PseudoButtonPanel(null, k, aaCapture, 
                  captureIcons[k], captureTitles[k], captureTooltips[k]);
          k++;
        }
        // All three button groups take their maximum height from the first capture button. The
        // 9999 width lets them stretch across the panel.
        Dimension preferredSize = captureButtons[0].getPreferredSize();
        preferredSize.width = 9999; // let the buttons stretch horizontally
        
        for (PseudoButtonPanel b : captureButtons)
        {
          b.setMaximumSize(preferredSize);
        }

        for (PseudoButtonPanel b: captureButtons)
        {
          captureButtonsPanel.add(b);
        }
        // --------------- CAPTURE END --------------------
        // --------------- PROCESS BUTTONS --------------------
        final JPanel svgPanelStitch = PanelFactory.createEmptyPanel(1);
        svgPanelStitch.setOpaque(false);
        final AbstractAction aaStitch = new AbstractAction(){
          
          @Override
          public void actionPerformed(ActionEvent e)
          {
            System.out.println("CLICKID:"+e.getID());
            if (e.getID()==0) onCaptureCBCT(false,true,null,false);
            if (e.getID()==1) 
            { 
              // The stitch minimums start at 1000 and are reset to 0 before a stitch started from
              // this button.
              m_MinStitchX=0;
              m_MinStitchY=0;
              onStitch(null,false);
            }
          }
        };
      
        
        final String[] stitchTitles = {ResImg.L_TB_3DH_ARTEFACT_REMOVAL, ResImg.L_TB_3DH_STITCHING};
        final String[] stitchTooltips = {ResImg3D.TIP_ARTEFACT_REMOVAL, ResImg3D.TIP_STITCHING};
        final Icon[] processIcons = {ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("i_stitch.png")};
        final JPanel[] processBoxes = new JPanel[stitchTitles.length];
        final PseudoButtonPanel processButtons[] = new PseudoButtonPanel[stitchTitles.length];
        
        k = 0;
        for (JPanel p: processBoxes)
        {
          processButtons[k] = new PseudoButtonPanel(null, k, aaStitch, 
                  processIcons[k], stitchTitles[k], stitchTooltips[k]);
          k++;
        }
      
        preferredSize = captureButtons[0].getPreferredSize();
        preferredSize.width = 9999; // let the buttons stretch horizontally
        
        for (PseudoButtonPanel b : processButtons)
        {
          b.setMaximumSize(preferredSize);
        }
        
        // Add
        for (PseudoButtonPanel b: processButtons)
        {
          svgPanelStitch.add(b);
        }        
        // --------------- PROCESS BUTTONS  END --------------------
        
        // --------------- IMPORT --------------------
    
        final JPanel importPanel = PanelFactory.createEmptyPanel(1);
        importPanel.setOpaque(false);
        
        final AbstractAction aa3DImport = new AbstractAction(){
      
          @Override
          public void actionPerformed(ActionEvent e)
          {
            System.out.println("CLICKID:"+e.getID());
            if (e.getID()==0) onImport3DFiles();
            if (e.getID()==1)
            {
            	if (m_ImageController.getCImage() != null)
            	{
            		setIndex(1);
            		onImportIOS(e);
            	}
            	else 
            	{
            		// Polls every 500 ms until getCImage() is non-null, with no upper limit and
            		// ignoring interrupts. The import is then run on the event dispatch thread.
            		if (m_VolumePreview.openSelectedImage())            		
            		{
            			// wait for the selected volume to load, then start the import
            			new Thread(new Runnable()
            			{

							@Override
							public void run()
							{
								do
								{
						        try
						        {
						          Thread.sleep(500);
						        }
						        catch(InterruptedException ie) {
						        }
								} while(m_ImageController.getCImage() == null);
								SwingUtilities.invokeLater(new Runnable() {

									@Override
									public void run()
									{
				            		onImportIOS(e);
									}
								});
							}
            			}).start();

            		}
            		else
            		{
                  JOptionPane.showMessageDialog(Img3DModule.this, 
                          ResImg3D.L_GUIDE_ORDER_SEND_NO_VOLUME, 
                          ResImg3D.L_IOS_IMPORT, 
                          JOptionPane.WARNING_MESSAGE);
            		}
            	}
            }
          }
        };

        final String[] importTitles = {ResImg3D.L_3D_IMPORT, ResImg3D.L_IOS_IMPORT};
        final String[] importTooltips = {ResImg3D.TIP_3D_IMPORT, ResImg3D.TIP_IOS_IMPORT};
        final Icon[] importIcons = {ResImg.loadIcon("icon_import_proface.png"), ResImg3D.loadIcon("i_imp_planscan.png")};
      
        final JPanel[] importBoxes = new JPanel[importTitles.length];
        final PseudoButtonPanel importButtons[] = new PseudoButtonPanel[importTitles.length];

        k = 0;
        for (JPanel p: importBoxes)
        {
          importButtons[k] = new PseudoButtonPanel(null, k, aa3DImport, 
                   importIcons[k], importTitles[k], importTooltips[k]);
          k++;
        }
      
        preferredSize = captureButtons[0].getPreferredSize();
        preferredSize.width = 9999; // let the buttons stretch horizontally
        
        for (PseudoButtonPanel b : importButtons)
        {
          b.setMaximumSize(preferredSize);
        }

        for (PseudoButtonPanel b: importButtons)
        {
          importPanel.add(b);
        }
    
        if (FadeBoxPanel.m_BlackMode)
        {
          m_VolumePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        }
        else
        {
          Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
          m_VolumePanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, RoundedBorder.createRoundedBorder(16, 6.f, LAFConstants.TAB_BLUE, LAFConstants.TAB_BLUE)));
        }
        
        // comps, altComps, alternateBoxes, can_maximize, titles, helps and icons are parallel
        // arrays of four sections. Only the fourth (volume list) has an alternate view and can be
        // maximized.
        JComponent[] comps = new JComponent[] { captureButtonsPanel, svgPanelStitch, importPanel, m_VolumePanel };
        m_VolumePanel.setBackground(LAFConstants.TAB_BLUE);

        JComponent[] altComps = new JComponent[] { null, null, null, m_VolumePanel };
        
        VolumesAnimatedPanel volAnimatedPanel = new VolumesAnimatedPanel(1);
        
        final JPanel maxPreviewBox = PanelFactory.createEmptyPanel(0);
        maxPreviewBox.setOpaque(false);
        AbstractAction aaOpenHidden = new AbstractAction(){
          @Override
          public void actionPerformed(ActionEvent e)
          {
        	  if (!m_VolumePreview.openSelectedImage()) {
                  JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.TIP_SELECT_VOLUME, ResImg.L_VIEW_SELECTED, JOptionPane.WARNING_MESSAGE);
        	  }
          }};
      
            PseudoButtonPanel maxPreview = new PseudoButtonPanel(null, 0, aaOpenHidden, ResBase.loadIcon("i_open_file.png"), ResImg.L_VIEW_SELECTED, ResImg.T_OPEN_CURRENTLY_SELECTED, false);
            maxPreviewBox.add(maxPreview);

            JPanel[] alternateBoxes = new JPanel[] { null, null, null, maxPreviewBox };

            FadeBoxPanel fadeBoxPanel = new FadeBoxPanel(m_App, ResApp.TIP_IMG3D, comps, altComps, volAnimatedPanel, alternateBoxes);
        
            fadeBoxPanel.m_FadePercent = 0.7f;
            fadeBoxPanel.comps = new int[] { 16, 1 };
            fadeBoxPanel.can_maximize = new boolean[] { false, false, false, true };
            fadeBoxPanel.titles = new String[] { ResImg3D.L_CAPTURE_NEW_IMAGES, ResImg3D.L_PROCESS_EXISTING_VOLUMES, ResImg3D.L_IMPORT_3D_IMAGES, ResImg3D.L_PATIENTS_3D_IMAGES };
            fadeBoxPanel.helps = new String[] { null, null, null, ResImg3D.T_DOUBLE_CLICK_3D_TO_OPEN };
            fadeBoxPanel.icons = new ImageIcon[] { ResResource.loadIcon("new_xray.png"), ResResource.loadIcon("new_xray_plus.png"), ResResource.loadIcon("import_images.png"), ResResource.loadIcon("browse_images.png") };

            m_NewMainPanel = fadeBoxPanel;
        
           m_MainPanel.add(m_NewMainPanel, "VOLS");
           m_MainPanel.add(explorerPanel, "EXPL");

           m_ToolBarPanel.setOpaque(true);
           m_ToolBarPanel.setBackground(FadeBoxPanel.m_ToolBarColor);
           m_HidingPanel = new HidingPanel( m_App, m_ToolBarPanel, this, RomexisToolBar.TOOLBAR_3DIMAGING_HORIZONTAL );
           
    }
    
  
    // Set only after every component and listener has been created.
    m_CreateUIDone = true;
    

    // size the current UI after the pending UI events
    SwingUtilities.invokeLater( new Runnable(){        
      public void run()
      {
        if( m_CurrentUI != null )
        {
          m_CurrentUI.setSizes();
        }
      }     
    });
  }
  
  
  /**
   * Defaults to 1, the Explorer tab. Volatile because it is written and read outside a single
   * method call.
   */
  public volatile int m_GoToAfterCBCTInit = 1;
  public boolean m_CBCTInitDone = false;
  public volatile boolean m_CBCTInitInProgress = false;
  
  public boolean m_SurfaceScanInitDone = false;
  
  public boolean m_JawTrackingInitDone = false;
 
}
