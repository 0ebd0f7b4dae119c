package torrotor.surfacescan;

import com.taltalor.jicp.IFittingReporter;
import com.taltalor.jicp.JICP;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Locale;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisSplitPaneUI;
import sellemex.types.SurfaceModel;

public class SurfaceScanUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener, IFittingReporter  {
  protected JPanel m_BufferPanelLeft, m_BufferPanelRight, m_UpperPanel,
  m_LowerLeftPanel, m_LowerRightPanel, m_RendControlsPanel, m_RendLabelPanel;
  protected PropertyChangeListener m_LowerPanelListener;
  protected JPanel m_GeneralControlsPanel, m_GeneralControlsLabelPanel;
  protected JPanel m_AdjustPanel, m_AdjustLabelPanel;
  protected JPanel m_ROIControlsPanel, m_ROIControlsLabelPanel;
  protected JPanel m_TrimControlsPanel, m_TrimControlsLabelPanel;
  protected JPanel m_RendModeControlsPanel, m_RendModeControlsLabelPanel;
  protected JPanel m_MeasurementControlsPanel, m_MeasurementControlsLabelPanel;
  protected JPanel m_FittingControlsPanel, m_FittingControlsLabelPanel;
  protected JToggleButton m_MoveButton, m_ROIButton, m_ShowMeasButton, m_MeasureButton, m_AngleMeasureButton, m_2SurfaceMeasButton, m_SelectMeasButton;

  private VirtualUniverse m_Universe = null;
  private Locale m_Locale;
  private PMCanvas3D m_Canvas;
  private View m_View;
  private DirectionalLight m_Light1;
  private BranchGroup m_Scene;
  private Background m_Background;
  private boolean m_calibrating = false;
  private JTree m_OBTree;
  private ObjectBrowserModel m_OBModel;
  private Runnable m_OBTreeUpdater;
  JPanel m_ChkBoxPanel;
  JLabel m_ChkBoxLabel;
  int m_MainImageId = 0;
  JToggleButton[] m_ModeButtons = null;
  JICP m_JICP = null;
  Component m_OldGlassPane = null;
  ProgressMonitor m_ProgressMonitor = null;

  private TransformGroup m_VpTG;
  private CameraView m_MainCamera = null; // main camera
  private CameraView m_Camera1 = null;
  private CameraView m_Camera2 = null;
  private CameraView m_Camera3 = null;
  private CameraView m_Camera4 = null;

  class CheckRenderer implements TreeCellRenderer {
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      if (value instanceof ControllableShape3D) {
        ControllableShape3D shape = (ControllableShape3D) value;
        JPanel chkBoxPanel = (JPanel) shape.getAttachedObject();
        return chkBoxPanel;
      }
      else {
        return m_ChkBoxPanel;
      }
    }
  }

  private void createGUI() {
    m_DrawArrowButton = new JToggleButton();
    m_DrawTextButton = new JToggleButton();
    m_DrawRectButton = new JToggleButton();
    m_DrawEllipseButton = new JToggleButton();

    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    //Find Main Monitor for 3D-Viewer
    int monIndex = 0;
    Point p = m_Img3DModule.m_App.getMainFrame().getLocationOnScreen();
    p.x = p.x+100; p.y = p.y+100;  //point just inside the upper left corner of MainFrame
    boolean m_containsPoint = false;
    // The search point sits 100 px inside the main frame's upper left corner, so the point used is
    // within the frame rather than on its edge. The labeled break leaves both loops at once, so
    // monIndex stays at the index of the matching device.
    deviceLoop:
    for (GraphicsDevice vc : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
      for (GraphicsConfiguration vcf : vc.getConfigurations()) {
        if (vcf.getBounds().contains(p)) {
          m_containsPoint = true;
          break deviceLoop;
        }
      }
      monIndex++;
    }
    // If no configuration of any device contains the point, monIndex would equal the device count,
    // so it falls back to the first monitor.
    if (!m_containsPoint) {
        monIndex = 0;
    }
    System.out.println("SurfaceScanUI:createGUI:MainFrame running on monitor:"+monIndex);


    m_Universe = new VirtualUniverse();
    m_Locale = new Locale(m_Universe);
    // Only the main camera is created with true. All five cameras are placed on the same monitor
    // index found above.
    m_MainCamera = new CameraView(true, monIndex);
    m_VpTG = m_MainCamera.getViewPlatformTransformGroup();

    m_View = m_MainCamera.getView();


    m_Camera1 = new CameraView(false, monIndex);
    m_Camera2 = new CameraView(false, monIndex);
    m_Camera3 = new CameraView(false, monIndex);
    m_Camera4 = new CameraView(false, monIndex);

    m_Canvas = m_MainCamera.getCanvas3D();
    m_Scene = new BranchGroup();
    createSceneGraph(m_Scene);
    m_Canvas.addModeChangeListener(this);

    // This runs after createSceneGraph, so the canvas gets m_Scene, m_Light1 and m_Background as
    // they stand once the scene graph has been built.
    m_Canvas.setUniverse(m_Scene, m_Light1, m_Background, m_Universe, m_View, m_Locale, m_VpTG);

    // Adding a branch graph to the Locale makes it live. The camera roots are attached before the
    // scene branch, and the scene is attached only after the canvas has been given its references.
    m_Locale.addBranchGraph(m_MainCamera.getRootBG());
    m_Locale.addBranchGraph(m_Camera1.getRootBG());
    m_Locale.addBranchGraph(m_Camera2.getRootBG());
    m_Locale.addBranchGraph(m_Camera3.getRootBG());
    m_Locale.addBranchGraph(m_Camera4.getRootBG());
    m_Locale.addBranchGraph(m_Scene);

    ///////////
    // build panel for everything but control panel

    m_UpperPanel = new JPanel();
    m_UpperPanel.setLayout(new BorderLayout());
    // A zero minimum and maximum size lets the vertical split pane's divider move freely over the
    // canvas area.
    m_UpperPanel.setMaximumSize(new Dimension(0, 0));
    m_UpperPanel.setMinimumSize(new Dimension(0, 0));
    JPanel m_RendPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_RendPanel.setBackground(new Color(255, 255, 255));
    if(UITools.isMac()){
        JPanel rendPart2 = new JPanel();
        rendPart2.setLayout(new BoxLayout(rendPart2, BoxLayout.Y_AXIS));
        // The strut is 20*5+4 = 104 px, or 20*4-6 = 74 px in small Y mode.
        int verticalSpace = 20*5+4;
        if(UITools.isInSmallYMode()){
          verticalSpace = 20*4-6;
        }
        m_RendPanel.add(Box.createVerticalStrut(verticalSpace));
      }

    m_UpperPanel.add(m_Canvas);
    m_UpperPanel.setBackground(new Color(250, 251, 253));

    m_LowerLeftPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_LowerLeftPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_LowerRightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_LowerRightPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    //////////////////////
    // build control panel

    m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_ControlPanel.setMaximumSize(new Dimension(100, 9999));
    setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    RoundedBorder border = new RoundedBorder(10, 1.5f, LAFConstants.DARK_BLUE);
    Border outerBorder = BorderFactory.createEmptyBorder(0, 4, 0, 3);
    m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outerBorder, border));
    m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    // general control box

    m_GeneralControlsPanel = createGeneralControlsPanel();
    // Each expandable section uses a fixed index (0 to 7) in m_PanelFiFo. The index passed to
    // close and open in the listener must match the one given to addElement for that section.
    m_GeneralControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_GENERAL, true);
    m_GeneralControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_GeneralControlsPanel.isVisible()) {
          // Pressing the header closes an open section and opens a closed one. The object browser
          // is resized afterwards because the space left for it changes.
          m_PanelFiFo.close(0);
        }
        else {
          m_PanelFiFo.open(0);
        }
        updateObjectBrowserSize();
      }
    });

    // The section is registered with index 0. This must be the same index the header listener
    // above uses.
    m_PanelFiFo.addElement(0, m_GeneralControlsPanel, m_GeneralControlsLabelPanel, 18, false);
    m_GeneralControlsPanel.setVisible(true);
    m_ControlPanel.add(m_GeneralControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_GeneralControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // adjust images box
    m_AdjustPanel = createAdjustPanel();

    m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_IMAGE_PROCESSING, true);
    m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_AdjustPanel.isVisible()) {
          m_PanelFiFo.close(1);
        }
        else {
          m_PanelFiFo.open(1);
        }
        updateObjectBrowserSize();
      }
    });
    m_PanelFiFo.addElement(1, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
    m_AdjustPanel.setVisible(true);
    m_ControlPanel.add(m_AdjustLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_AdjustPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));
    ////////////////////////////////
    // Window Slider Change Listener
    m_WindowSliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent event) {
        JSlider source = (JSlider) event.getSource();
        // Only the selected shape (or the only shape) is affected, and only if its user data is a
        // SurfaceModel. The sliders are synced to that model's image, and its texture is refreshed
        // only when it belongs to the main image.
        ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (cs != null && cs.getUserData() != null  && cs.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel)cs.getUserData();
          setSliders(sm.getSurfaceParams().getImageID());
          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            // The second argument tells updateProfaceTexture which slider changed: 1 for window, 2
            // for level, 3 for sharpen.
            updateProfaceTexture(cs, 1);
          }
        }
      }
    };

    m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

    ////////////////////////////////
    // Level Slider Change Listener
    m_LevelSliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent event) {
        JSlider source = (JSlider) event.getSource();
        ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (cs != null && cs.getUserData() != null  && cs.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel)cs.getUserData();
          setSliders(sm.getSurfaceParams().getImageID());
          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            updateProfaceTexture(cs, 2);
          }
        }
      }
    };
    m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

    ////////////////////////////////
    // Sharpen Slider Change Listener
    m_SharpenSliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged( ChangeEvent event ) {
        JSlider source = (JSlider)event.getSource();
        ControllableShape3D cs = ControllableShape3D.getSelectedOrOnlyShape(m_Scene);
        if (cs != null && cs.getUserData() != null  && cs.getUserData() instanceof SurfaceModel) {
          SurfaceModel sm = (SurfaceModel)cs.getUserData();
          setSliders(sm.getSurfaceParams().getImageID());
          if (sm.getSurfaceParams().getImageID() == m_MainImageId) {
            updateProfaceTexture(cs, 3);
          }
        }
      }
    };
    m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

    // This applies the sliders' starting values once, since the listeners only fire on later
    // changes.
    setWindow(m_WindowSlider.getValue());

    setLevel(m_LevelSlider.getValue());

    setSharpen(m_SharpenSlider.getValue());
    //////////////////////////////////////
    // Rendering Mode controls panel

    m_RendModeControlsPanel = createRendModeControlsPanel();
    m_RendModeControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_REND_MODE, true);
    m_RendModeControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_RendModeControlsPanel.isVisible()) {
          m_PanelFiFo.close(2);
        }
        else {
          m_PanelFiFo.open(2);
        }
        updateObjectBrowserSize();
      }
    });
    m_PanelFiFo.addElement(2, m_RendModeControlsPanel, m_RendModeControlsLabelPanel, 18, false);
    m_RendModeControlsPanel.setVisible(true);
    m_ControlPanel.add(m_RendModeControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_RendModeControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

// region of interest controls
    m_ROIControlsPanel = createROIControlsPanel();
    m_ROIControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_ROI, true);
    m_ROIControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_ROIControlsPanel.isVisible()) {
          m_PanelFiFo.close(3);
        }
        else {
          m_PanelFiFo.open(3);
        }
        updateObjectBrowserSize();
      }
    });

    m_PanelFiFo.addElement(3, m_ROIControlsPanel, m_ROIControlsLabelPanel, 18, false);
    m_ROIControlsPanel.setVisible(true);
    m_ControlPanel.add(m_ROIControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_ROIControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // trim controls
    m_TrimControlsPanel = createTrimControlsPanel();
    m_TrimControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_TRIM, true);
    m_TrimControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_TrimControlsPanel.isVisible()) {
          m_PanelFiFo.close(4);
        }
        else {
          m_PanelFiFo.open(4);
        }
        updateObjectBrowserSize();
      }
    });
    m_PanelFiFo.addElement(4, m_TrimControlsPanel, m_TrimControlsLabelPanel, 18, false);
    m_TrimControlsPanel.setVisible(true);
    m_ControlPanel.add(m_TrimControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_TrimControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // Measurement controls
    m_MeasurementControlsPanel = createMeasurementControlsPanel();
    m_MeasurementControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_MEAS, true);
    m_MeasurementControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_MeasurementControlsPanel.isVisible()) {
          m_PanelFiFo.close(5);
        }
        else {
          m_PanelFiFo.open(5);
        }
        updateObjectBrowserSize();
      }
    });
    m_PanelFiFo.addElement(5, m_MeasurementControlsPanel, m_MeasurementControlsLabelPanel, 18, false);
    m_MeasurementControlsPanel.setVisible(true);
    m_ControlPanel.add(m_MeasurementControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_MeasurementControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    // Fitting controls
    m_FittingControlsPanel = createFittingControlsPanel();
    m_FittingControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_FITTING, true);
    m_FittingControlsLabelPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent event) {
        if (SurfaceScanUI.this.m_FittingControlsPanel.isVisible()) {
          m_PanelFiFo.close(6);
        }
        else {
          m_PanelFiFo.open(6);
        }
        updateObjectBrowserSize();
      }
    });
    m_PanelFiFo.addElement(6, m_FittingControlsPanel, m_FittingControlsLabelPanel, 18, false);
    m_FittingControlsPanel.setVisible(true);
    m_ControlPanel.add(m_FittingControlsLabelPanel);
    m_ControlPanel.add(Box.createVerticalStrut(8));
    m_ControlPanel.add(m_FittingControlsPanel);
    m_ControlPanel.add(Box.createVerticalStrut(10));

    if (m_RendererPanel != null && m_RendereringEnabled) {

      // rend mode label panel

      m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_CBVT_REND, false);

      // rendering controls
      m_RendControlsPanel = createRendCntlPanel(false);
      m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
      m_RendControlsPanel.add(m_RendSettingsSelectionPanel, 0);
      m_RendControlsPanel.add(Box.createVerticalStrut(2), 1);

      m_RendLabelPanel.addMouseListener(new MouseAdapter() {
        // This flag tracks the section's open state on its own. It flips on every press, even when
        // the section was not opened because no image was available.
        boolean isVisible = false;

        @Override
        public void mousePressed(MouseEvent event) {
          if (isVisible) {
            m_PanelFiFo.close(7);
          }
          else {
            // The rendering section opens only when an image is loaded.
            if (m_ImageController.imageAvailable()) {
              m_PanelFiFo.open(7);
            }
          }
          SurfaceScanUI.this.updateObjectBrowserSize();
          isVisible = !isVisible;
        }
      });

      m_PanelFiFo.addElement(7, m_RendControlsPanel, m_RendLabelPanel, 18,false);
      // Unlike the other sections, the rendering controls start hidden, which matches isVisible
      // starting as false.
      m_RendControlsPanel.setVisible(false);

      m_ControlPanel.add(m_RendLabelPanel);
      m_ControlPanel.add(Box.createVerticalStrut(8));
      m_ControlPanel.add(m_RendControlsPanel);
      m_ControlPanel.add(Box.createVerticalStrut(10));
    }

    // The object browser group takes index 8, the next one after the expandable sections 0 to 7.
    addObjectBrowserGroup(8);

    /////////////////////////////
    // build panel for lower left part with object browser on it

    m_LowerLeftPanel = new JPanel();
    m_LowerLeftPanel.setLayout(new GridLayout(1, 3));
    m_LowerLeftPanel.setBackground(Color.BLACK);
    m_LowerLeftPanel.setPreferredSize(  new Dimension( m_Img3DModule.m_VoxelCubeUI.getCenterPanelWidth()/2,300));

    m_OBModel = new ObjectBrowserModel();
    m_OBTree = new JTree(m_OBModel);
    m_OBTree.addTreeSelectionListener(new TreeSelectionListener() {

      LinkedList<ControllableShape3D> controlledShapes = new LinkedList<ControllableShape3D>();

      @Override
      public void valueChanged(TreeSelectionEvent event) {
      }
    });
    m_OBTree.setBackground(Color.BLACK);
    m_OBTreeUpdater = new Runnable() {
      @Override
      public void run() {
          // The tree is not refreshed while calibration is running.
          if (!m_calibrating)
              m_OBTree.updateUI();
      }
    };
    m_ChkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_ChkBoxPanel.setPreferredSize(new Dimension(125,24));
    m_ChkBoxLabel = new JLabel(" " + ResImg3D.L_IMAGES.toUpperCase());
    m_ChkBoxLabel.setForeground(Color.WHITE);
    m_ChkBoxPanel.setBackground(Color.BLACK);
    m_ChkBoxPanel.add(m_ChkBoxLabel);



    m_LowerLeftPanel.add(m_OBTree);

    if (m_RendereringEnabled) {
      try {
        // This probe checks whether Java3D can be loaded. Catching Throwable also covers
        // class-loading errors, and the renderer is registered as an image listener only if the
        // probe succeeds.
        Class.forName("javax.media.j3d.Canvas3D");
        m_ImageController.addImageChangeListener(m_RendererPanel);
      }
      catch (Throwable e) {
        System.out.println("Java3D Init Error");
        e.printStackTrace(System.out);
      }
    }


    if (m_RendererPanel != null) {
    m_ActionRestore = new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent event) {
        // A negative previous location means nothing has been saved yet, so defaults are taken
        // from the current size. For example, a 1000x800 center panel gives a center divider of
        // 320, an upper location of 500 and a lower location of 714.
        if (m_PrevCenterLocation < 0) {
          m_PrevCenterLocation = (int) (m_CenterPanel.getHeight() / 2.5);
          m_PrevUpperLocation = (m_CenterPanel.getWidth() / 2);
          m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
        }
        m_IsMaximized = false;
        // The renderer canvas is square, using the smaller of the two free extents minus 30 px.
        // With the numbers above, 1000-714-30 = 256 and 800-320-30 = 450, so the side is 256.
        int rendSize = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
        int rendSize2 = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
        if (rendSize > rendSize2) {
          rendSize = rendSize2;
        }
        m_RendererPanel.setCanvasSize(new Dimension(rendSize, rendSize));
        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
        m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
        m_RendererPanel.setIsMaximized(false);
      }

    };

    m_ActionMaxR = new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent event) {
        // Divider positions are saved only on the first maximize. A repeated call then cannot
        // overwrite them with the minimized positions, so restore goes back to the layout from
        // before maximizing.
        if (m_IsMaximized == false) {
          m_IsMaximized = true;
          m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
          m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
          m_CenterPanel.setDividerLocation(m_MinCenterLocation);
          m_LowerPanel.setDividerLocation(m_MinLowerLocation);
          m_RendererPanel.setIsMaximized(true);
          m_RendererPanel.setVisible(true);
          // When maximized, the square canvas takes the full center height minus 8 px.
          int rendSize = m_CenterPanel.getHeight() - 8;
          m_RendererPanel.setCanvasSize(new Dimension(rendSize, rendSize));
        }
      }
    };

  }
    m_LowerRightPanel.setBackground( Color.BLACK );
    if (m_RendererPanel != null) {
      m_LowerRightPanel = createRendPanel(false);
    }

    // The static black flag is turned on only while these split panes are created, then set back
    // to its earlier value so later split panes are not affected.
    boolean oldBlack = RomexisSplitPaneUI.m_Black;
    RomexisSplitPaneUI.m_Black = true;
    m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                  m_LowerLeftPanel,
                                  m_LowerRightPanel);

    m_LowerPanelListener = new PropertyChangeListener(){

      @Override
      public void propertyChange(PropertyChangeEvent evt) {
      }
    };

    m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);

    // A zero size for the right component leaves the lower divider free to move across its whole
    // range.
    m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
    m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
    m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);
    if(!UITools.isMac()){
      m_CenterPanel.setContinuousLayout(false);
    }

    RomexisSplitPaneUI.m_Black = oldBlack;
    m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    m_CenterPanel.setOneTouchExpandable(true);
    Dimension workingSpace = UITools.getUsableScreenSize(m_Img3DModule.getAppFrame());
    // The center divider starts at half the usable screen height, not at the panel's own height,
    // which is not known yet.
    m_CenterPanel.setDividerLocation((int) (1.0 * workingSpace.getHeight() / 2));
    m_CenterPanel.setDividerSize(m_DividerSize);

    /////////////////
    // extreme left edge buffer panel

    m_BufferPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_BufferPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    //////////////////
    // extreme right edge buffer panel

    m_BufferPanelRight = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_BufferPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

    //////////////////////////
    // build full window

    add(m_BufferPanelLeft);
    m_RendPanel.add(m_CenterPanel);
    add(m_RendPanel);

    add(m_BufferPanelRight);
    add(m_ControlPanel);

    int maxSize = m_Img3DModule.getMaxSize().height;
    m_PanelFiFo.setMaxSize(maxSize);
    // The order of this array fixes the index of each mode button.
    m_ModeButtons = new JToggleButton[] {m_MoveButton, m_ROIButton,m_ShowMeasButton,m_MeasureButton,m_AngleMeasureButton,m_2SurfaceMeasButton, m_SelectMeasButton};
     m_OBTree.setCellRenderer(new CheckRenderer());
     m_OBTree.setCellEditor(new CheckEditor());
    m_OBTree.setEditable(true);
    // The frame's glass pane catches mouse presses while fitting runs. A press made after the
    // progress monitor has been cancelled cancels the running fitting and hides the glass pane
    // again.
    m_OldGlassPane = getMainFrame().getGlassPane();
 m_OldGlassPane.addMouseListener( new MouseAdapter()
 {
  @Override
  public void mousePressed( MouseEvent e )
  {
   m_OldGlassPane.setVisible( true );
   m_OldGlassPane.validate();
   if ( m_ProgressMonitor != null && m_ProgressMonitor.isCanceled() && m_JICP != null)
   {
	    m_JICP.cancel();
	    m_OldGlassPane.setVisible( false );
	    return;
	}
   }
   }
  );


    setVisible(true);
  }

}
