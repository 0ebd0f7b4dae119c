/*
 * Renders the loaded volume with the ray-tracing panel from one of four side directions and saves
 * that rendering as a new 2D grayscale image. The constructor saves the panel's render settings
 * and the proface overlay states. It builds the view buttons, the half-volume crop boxes, the
 * contrast modes and a mouse window adjustment, and each of these feeds either a 4096-entry lookup
 * table or the panel's pan and crop before repainting. When overlays exist, the overridden paint
 * shows a slice scroll bar and moves a textured plane through the volume along z. onOK renders a
 * 1024 by 1024 image off the event thread, blends it with the gray buffer through the table and
 * hands it to the module, while onCancel and the save's final step put the saved settings back and
 * release the universe built on the shared canvas.
 */
package torrotor.ui;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import belsatec.uikit.ButtonFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.TexturePlane;
import torrotor.renderer.Worker;
import torrotor.renderer.attributes.TexturePlaneAttr;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.types.RxProperties;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

public class CephDialog extends RxDialog
{
  /**
   * The four direction toggles share one ButtonGroup, and each listener calls changeView with the
   * code that sets that direction's pan angle.
   */
  private JToggleButton m_ButtonVFront, m_ButtonVBack, m_ButtonVLeft, m_ButtonVRight;
  private ActionListener m_FrontVListener, m_BackVListener, m_RightVListener, m_LeftVListener;
  private RayTracingPanel m_RayTracingPanel;
  /**
   * Window lookup tables of 0x1000 shorts, indexed by a 12-bit gray value 0..4095 and holding the
   * displayed value. m_LookupTable is the one handed to the panel, while in this class
   * m_LogLookupTable is only allocated and released.
   */
  protected short[] m_LookupTable, m_LogLookupTable;
  private JCheckBox m_ShowRulers;
  /**
   * When true, mouse drags rebuild the table with the logarithmic curve instead of calcLut16. The
   * render-mode box sets it.
   */
  private boolean m_LogMode = false;
  /**
   * Display window bounds in 12-bit gray values. The constructor and the mode box overwrite these
   * field defaults before they are used.
   */
  private int m_MinVal = 200, m_MaxVal = 2200;
  /**
   * m_Gamma feeds calcLut16. m_Step scales each increment of the logarithmic table during drags
   * and is set from the data range by the mode box.
   */
  private double m_Gamma = 0.5, m_Step = 1.0;
  private CImage m_CImage;
  private Img3DModule m_Module;
  private ImageController m_ImageController;
  /**
   * Panel settings captured before the constructor overrides them, and written back on cancel and
   * after a save.
   */
  private int m_OldDivisor;
  private int m_OldRendQual;
  private int m_OldVoxelTraceCount;
  private RendererPanelRT m_RendPanel;
  private JScrollBar m_ScrollBar;
  private JCheckBox m_ShowProfile;
  private TexturePlane m_TexturePlane;
  private TexturePlaneAttr m_Attr;
  /**
   * Geometry of the textured slice plane: its corner in millimetres and in voxels, plus its two
   * edge vectors. Only the corner z changes later, driven by the scroll bar.
   */
  private Vec3 m_CornerInMM, m_CornerInVoxels, m_Height, m_Width;
  private CubeRenderer m_CubeRenderer;
  private boolean m_ProfileVisible = false;
  private boolean m_IsOverlay = false;
  private Canvas3D m_Canvas;
  private SimpleUniverse m_Universe;
  /**
   * One Canvas3D kept in a static field and reused by every dialog instance. Each dialog still
   * builds its own SimpleUniverse on it.
   */
  private static Canvas3D RenderInit_canvas_ceph = null;
  /**
   * Enabled state and transparency of each overlay before the dialog forced them, keyed by overlay
   * ID, so that onOK and onCancel can restore them.
   */
  private HashMap<Integer, Integer> m_OverlayVisible = new HashMap<Integer, Integer>();
  private HashMap<Integer, Double> m_OverlayTransparency = new HashMap<Integer, Double>();
  /**
   * Overlays handed to the renderer panel whenever the profile display is toggled.
   */
  private LinkedList<Overlay> m_Overlays = new LinkedList<Overlay>();

  public CephDialog(Img3DModule module, ImageController imageController, Frame parent, String title, boolean modal)
  {
    super(parent, title, modal, true);

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

    JPanel imgpanel = new JPanel();
    imgpanel.setLayout(new BorderLayout());
    imgpanel.setBackground(Color.BLACK);
    panel.add(imgpanel);

    m_Module = module;
    m_ImageController = imageController;
    m_CImage = m_ImageController.getCImage();
    int sizeX = m_ImageController.getSizeX(), sizeY = m_ImageController.getSizeY(), sizeZ = m_ImageController.getSizeZ();
    double pixelSizeMM = m_ImageController.getPixelSizeMM();
    m_ImageController.getCImage().getAttrib(250);

    // create the shared canvas
    if (RenderInit_canvas_ceph == null) {
      // Picks the best configuration for the Java 3D template among the current device's
      // configurations. This runs only while the static canvas is still null.
      GraphicsConfigTemplate3D gct = new GraphicsConfigTemplate3D();
      GraphicsConfiguration config = gct.getBestConfiguration(UITools.getCurrentGraphicsDevice().getConfigurations());
      RenderInit_canvas_ceph = new Canvas3D(config);
    }
    m_Canvas = RenderInit_canvas_ceph;
    // A fresh universe is built per dialog. clear and onCancel call cleanup on it and null both
    // fields.
    m_Universe = new SimpleUniverse(m_Canvas);
    
    // For each proface element, the overlay's current state is remembered and the overlay is then
    // forced to enabled state 3. Any element at all turns on overlay mode, which adds the profile
    // checkbox and uses the slice scroll bar.
    HashMap profaceElements = m_ImageController.getProfaceElements();
    if (profaceElements != null && profaceElements.size() > 0) {
    	for (Iterator it=profaceElements.keySet().iterator(); it.hasNext();){
    		Integer key = (Integer)it.next();
    		ProfaceObjectBrowserGroup.ProfaceElement element = (ProfaceObjectBrowserGroup.ProfaceElement)profaceElements.get(key);
    		Overlay overlay = element.getOverlay();
    		m_OverlayVisible.put(overlay.getOverlayID(), overlay.getEnabled());
    		m_OverlayTransparency.put(overlay.getOverlayID(), overlay.getTransparency());
    		m_Overlays.add(overlay);
    		overlay.setEnabled(3);
    		m_IsOverlay = true;
    	}
    }
    CubeRenderer cubeRenderer = new CubeRenderer(m_ImageController, 1, m_Canvas, m_Universe, false);
    // The anonymous subclass extends paint so that every repaint brings the profile view and the
    // ruler drawing in line with the checkboxes.
    m_RendPanel = new RendererPanelRT(module, imageController, cubeRenderer, false) {
      @Override
      public void paint (Graphics g)
	{
	  super.paint(g);
	  
	  // The profile toggle is handled as an edge through m_ProfileVisible, so the scroll bar,
	  // overlay display and profile setup change once per switch rather than on every paint.
	  if (m_IsOverlay){
		  if (CephDialog.this.m_ShowProfile.isSelected()){
			  if (!CephDialog.this.m_ProfileVisible){
				  CephDialog.this.m_ProfileVisible = true;
				  CephDialog.this.m_ScrollBar.setVisible(true);
				  m_RendPanel.setShowOverlaysInVirtualCeph(CephDialog.this.m_Overlays, true);
				  m_RendPanel.onShowProfile(true);
				  m_RendPanel.update();
			  }
			  
			  // While the profile shows, the plane follows the scroll bar on every paint. A slice
			  // value of 200 with 0.2 mm voxels puts the corner at z = 40 mm and 200 voxels.
			  CephDialog.this.m_CornerInMM.z = CephDialog.this.m_ScrollBar.getValue() * imageController.getPixelSizeMM();
			  CephDialog.this.m_CornerInVoxels.z = CephDialog.this.m_ScrollBar.getValue();
	  		  CephDialog.this.m_Attr.set(CephDialog.this.m_CornerInMM, CephDialog.this.m_CornerInVoxels, CephDialog.this.m_Height, CephDialog.this.m_Width);
	  		  CephDialog.this.m_TexturePlane.setValues(CephDialog.this.m_Attr);
	  		  m_RayTracingPanel.updateJava3D();
		  }
		  
		  if (!CephDialog.this.m_ShowProfile.isSelected()){
			  if (CephDialog.this.m_ProfileVisible){
				  CephDialog.this.m_ProfileVisible = false;
				  CephDialog.this.m_ScrollBar.setVisible(false);
				  m_RendPanel.setShowOverlaysInVirtualCeph(CephDialog.this.m_Overlays, false);
				  m_RendPanel.onShowProfile(false);
				  m_RayTracingPanel.updateJava3D();
			  }
		  }
	  }
	  
	  // Rulers are switched only during full-quality paints, so fast preview frames leave the
	  // ruler state as it was.
	  if (!m_RayTracingPanel.m_FastRendering) {
		  if (CephDialog.this.m_ShowRulers.isSelected())
			  m_RayTracingPanel.setUpdateRulers(true);
		  else
			  m_RayTracingPanel.setUpdateRulers(false);
	  }
	}
    };
    m_RayTracingPanel = m_RendPanel.getRayTracingPanel();
    ToolTipManager.sharedInstance().registerComponent(m_RayTracingPanel);
    if (!UITools.isMac()) m_RayTracingPanel.setToolTipText(ResImg3D.TIP_CEPH_HELP); 
    if (!m_IsOverlay)
    	m_RayTracingPanel.setUpdateJava3D(false);
    m_TexturePlane = m_RayTracingPanel.get3DPanel().getTexturePlane();
    m_Attr = m_RayTracingPanel.get3DPanel().getTextureAttr();
    m_CubeRenderer = m_RendPanel.getCubeRenderer();
    m_CubeRenderer.setCephDialog(true);
    
    // The panel's settings are kept so they can be put back. Divisor 3 is then forced, and the
    // quality comes from the module's local settings with a default of 2.
    m_OldDivisor = m_RayTracingPanel.m_Divisor;
    m_OldRendQual = m_RayTracingPanel.m_RendQual;
    m_OldVoxelTraceCount = m_RayTracingPanel.getVoxelTraceCount();
    m_RayTracingPanel.m_Divisor = 3;
    m_RayTracingPanel.m_RendQual = module.m_CLocalSettings.getIntVal(
      13, 2);
    
    // Quality 0 turns off the preview pass and uses divisor 1 instead of 3.
    if (m_RayTracingPanel.m_RendQual == 0) {
      m_RayTracingPanel.m_DoPreview = false;
      m_RayTracingPanel.m_Divisor = 1;
    }
    else m_RayTracingPanel.m_DoPreview = true;

    m_RayTracingPanel.m_UseJ3DRendering = true;
    m_RayTracingPanel.m_NeedToTrace = true;

    imgpanel.add(m_RendPanel, BorderLayout.CENTER);
    
    // Slice selector along z, with range 0..sizeZ and starting at the middle. It stays hidden
    // until the profile is shown. A change only triggers a repaint, and the overridden paint reads
    // the value.
    m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
    m_ScrollBar.setBlockIncrement(1);
    m_ScrollBar.setMaximum(sizeZ);
    m_ScrollBar.setMinimum(0);
    m_ScrollBar.setValue(sizeZ/2);
    m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
    m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
    m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
    m_ScrollBar.setBackground(Color.BLACK);
    this.setBackground(Color.BLACK);
    AdjustmentListener scroll_listener = new AdjustmentListener(){
    	
    	@Override
		public void adjustmentValueChanged(AdjustmentEvent e){
            CephDialog.this.repaint();
        }
    };
    m_ScrollBar.addAdjustmentListener(scroll_listener);
    m_ScrollBar.setVisible(false);
    imgpanel.add(m_ScrollBar, BorderLayout.EAST);
    
    // The plane's corner sits at minus the full volume size in x and y, and its edges span three
    // times the volume extent. For sizeX 500 and 0.2 mm voxels, the corner x is -100 mm and the
    // width is 300 mm.
    m_CornerInMM = new Vec3(-sizeX*imageController.getPixelSizeMM(), -sizeY*pixelSizeMM, m_ScrollBar.getValue()*pixelSizeMM);
    m_CornerInVoxels = new Vec3(-sizeX, -sizeY, m_ScrollBar.getValue());
    m_Height = new Vec3(0.0f, sizeY*pixelSizeMM*3, 0.0f);
    m_Width = new Vec3(sizeX*pixelSizeMM*3, 0.0f, 0.0f);
    
    m_Attr.set(m_CornerInMM, m_CornerInVoxels, m_Height, m_Width);
	m_TexturePlane.setValues(m_Attr);
	m_TexturePlane.setTexture(m_ImageController.getNewCubeOrientation(0, false), m_CubeRenderer, sizeX, sizeY, sizeZ, pixelSizeMM);
    
    // Two control points running from black to white give the pseudo-colour table a plain gray
    // ramp.
    Point2D[] controlPointsLUT = new Point2D[] {
      new Point2D.Double(0, 10), new Point2D.Double(1, 10)
    };
    Color[] colors = new Color[] {
      new Color(0, 0, 0), new Color(255, 255, 255)
    };

    m_RayTracingPanel.setRendMode(1);
    m_RayTracingPanel.setVoxelTraceCount(28);
    m_RayTracingPanel.setThreshold(50);
    m_RayTracingPanel.setIsCephDialog(true);
    m_RayTracingPanel.repaint();
    
    // The tables have 0x1000 entries so any 12-bit value 0..4095 can index them. The null checks
    // keep a table that already exists.
    if (m_LookupTable == null)
      m_LookupTable = new short[0x1000];
    if (m_LogLookupTable == null)
      m_LogLookupTable = new short[0x1000];
    
    m_RendPanel.setImage(m_CImage.getRawImage(), 1, 1, false);
    m_RayTracingPanel.updatePseudoLUT(0, controlPointsLUT, colors);
    m_CubeRenderer.setImageParameters(
      m_CImage.getRawImage().getHeight(), 
      m_CImage.getRawImage().getWidth(), 
      m_CImage.getRawImage().getNumFrames(),
      1, 1, m_ImageController.getPixelSizeMM());
    m_RendPanel.setCanvasSize(new Dimension(500, 500));
    // The starting window 0x1a2..0x912 with gamma 0.5 uses the same values as render mode 0.
    // changeView(2) matches the right-view button that is selected below.
    m_MinVal = 0x1a2;
    m_MaxVal = 0x912;
    VoxelCube.calcLut16(m_LookupTable, 0xfff, true, m_MinVal, m_MaxVal, m_Gamma);
    m_RayTracingPanel.m_LUT = m_LookupTable;
    changeView(2);

    ImageIcon iconv1 = ResImg3D.loadIcon("i_view_front.png");
    ImageIcon iconv2 = ResImg3D.loadIcon("i_view_front_s.png");
    ImageIcon iconv3 = ResImg3D.loadIcon("i_view_front_h.png");
    String iconv4 = null;
    m_ButtonVFront = (JToggleButton) ButtonFactory.createButton(iconv1, iconv2, iconv3, iconv4, true);
    m_FrontVListener = new ActionListener() { public void actionPerformed (ActionEvent ev)
      {
        changeView(1);
      }
    };
    m_ButtonVFront.addActionListener(m_FrontVListener);

    iconv1 = ResImg3D.loadIcon("i_view_back.png");
    iconv2 = ResImg3D.loadIcon("i_view_back_s.png");
    iconv3 = ResImg3D.loadIcon("i_view_back_h.png");
    iconv4 = null;
    m_ButtonVBack = (JToggleButton) ButtonFactory.createButton(iconv1, iconv2, iconv3, iconv4, true);
    m_BackVListener = new ActionListener() { public void actionPerformed (ActionEvent ev)
      {
        changeView(3);
      }
    };
    m_ButtonVBack.addActionListener(m_BackVListener);

    iconv1 = ResImg3D.loadIcon("i_view_left.png");
    iconv2 = ResImg3D.loadIcon("i_view_left_s.png");
    iconv3 = ResImg3D.loadIcon("i_view_left_h.png");
    iconv4 = null;
    m_ButtonVLeft = (JToggleButton) ButtonFactory.createButton(iconv1, iconv2, iconv3, iconv4, true);
    m_ButtonVLeft.setAlignmentY(0.0f);
    m_LeftVListener = new ActionListener() { public void actionPerformed (ActionEvent ev)
      {
        changeView(0);
      }
    };
    m_ButtonVLeft.addActionListener(m_LeftVListener);

    iconv1 = ResImg3D.loadIcon("i_view_right.png");
    iconv2 = ResImg3D.loadIcon("i_view_right_s.png");
    iconv3 = ResImg3D.loadIcon("i_view_right_h.png");
    iconv4 = null;
    m_ButtonVRight = (JToggleButton) ButtonFactory.createButton(iconv1, iconv2, iconv3, iconv4, true);
    m_ButtonVRight.setAlignmentY(0.0f);
    m_RightVListener = new ActionListener() { public void actionPerformed (ActionEvent ev)
      {
        changeView(2);
      }
    };
    m_ButtonVRight.addActionListener(m_RightVListener);

    m_ButtonVFront.setAlignmentX(0.5f);
    m_ButtonVBack.setAlignmentX(0.5f);
    m_ButtonVLeft.setAlignmentX(0.5f);
    m_ButtonVRight.setAlignmentX(0.5f);
    JPanel views = new JPanel();
    views.setLayout(new BoxLayout(views, BoxLayout.Y_AXIS));
    JLabel label = new JLabel(ResImg3D.L_CEPH_DIRECTION);
    label.setAlignmentX(0.5f);
    views.add(label);
    views.add(Box.createVerticalStrut(4));
    views.add(m_ButtonVFront);
    views.add(m_ButtonVBack);
    views.add(m_ButtonVLeft);
    views.add(m_ButtonVRight);

    ButtonGroup group = new ButtonGroup();
    group.add(m_ButtonVFront);
    group.add(m_ButtonVBack);
    group.add(m_ButtonVLeft);
    group.add(m_ButtonVRight);
    m_ButtonVRight.setSelected(true);

    panel.add(Box.createHorizontalStrut(4));
    panel.add(views);

    JPanel cubes = new JPanel();
    cubes.setLayout(new BoxLayout(cubes, BoxLayout.Y_AXIS));

    JPanel cubesl1 = new JPanel();
    cubesl1.setLayout(new BoxLayout(cubesl1, BoxLayout.X_AXIS));
    JPanel cubesl2 = new JPanel();
    cubesl2.setLayout(new BoxLayout(cubesl2, BoxLayout.X_AXIS));

    JCheckBox ckb1 = new JCheckBox();
    JCheckBox ckb2 = new JCheckBox();
    JCheckBox ckb3 = new JCheckBox();
    JCheckBox ckb4 = new JCheckBox();

    cubesl1.add(ckb1);
    cubesl1.add(ckb2);
    cubesl2.add(ckb3);
    cubesl2.add(ckb4);

    JCheckBox frontrb = new JCheckBox(ResImg3D.L_CEPH_FRONT);
    JCheckBox backrb = new JCheckBox(ResImg3D.L_CEPH_BACK);
    JCheckBox leftrb = new JCheckBox(ResImg3D.L_CEPH_LEFT);
    JCheckBox rightrb = new JCheckBox(ResImg3D.L_CEPH_RIGHT);
    cubes.add(new JLabel(" " + ResImg3D.L_CEPH_SET_CROP));
    cubes.add(frontrb);
    cubes.add(backrb);
    cubes.add(leftrb);
    cubes.add(rightrb);

    // The four crop boxes act as a choice of one of four. Selecting a box deselects the others and
    // crops the traced volume to one half; deselecting it restores the full volume. setSelected
    // fires no action events, so the other boxes' handlers do not run and only this crop applies.
    // Only this handler defers its work with invokeLater.
    frontrb.addActionListener(new ActionListener() { public void actionPerformed (final ActionEvent event)
      {
        SwingUtilities.invokeLater(new Runnable()
	  {
	    @Override
	    public void run ()
	    {
	      if (frontrb.isSelected()) {
		backrb.setSelected(false);
		leftrb.setSelected(false);
		rightrb.setSelected(false);
		// Front keeps y from sizeY/2 to sizeY, so with sizeY 400 that is rows 200..400, while x
		// and z stay whole.
		m_RayTracingPanel.setCrop(0, m_ImageController.getSizeX(), 
		  m_ImageController.getSizeY() / 2, m_ImageController.getSizeY(), 
		  0, m_ImageController.getSizeZ());
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.repaint();
	      }
	      else {
		m_RayTracingPanel.setCrop(0, m_ImageController.getSizeX(), 
		  0, m_ImageController.getSizeY(), 
		  0, m_ImageController.getSizeZ());
		m_RayTracingPanel.m_NeedToTrace = true;
		m_RayTracingPanel.repaint();
	      }
	    }
	  });
      }
    });
    backrb.addActionListener(new ActionListener() { public void actionPerformed (ActionEvent ev)
      {
	if (backrb.isSelected()) {
	  frontrb.setSelected(false);
	  leftrb.setSelected(false);
	  rightrb.setSelected(false);
	  // Back keeps the other y half, 0..sizeY/2.
	  m_RayTracingPanel.setCrop(0, m_ImageController.getSizeX(), 
	    0, m_ImageController.getSizeY() / 2, 
	    0, m_ImageController.getSizeZ());
	  m_RayTracingPanel.m_NeedToTrace = true;
	  m_RayTracingPanel.repaint();
	}
	else {
	  m_RayTracingPanel.setCrop(0, m_ImageController.getSizeX(), 
	    0, m_ImageController.getSizeY(), 
	    0, m_ImageController.getSizeZ());
	  m_RayTracingPanel.m_NeedToTrace = true;
	  m_RayTracingPanel.repaint();
	}
      }
    });
     rightrb.addActionListener(new ActionListener() { public void actionPerformed (ActionEvent ev)
      {
	if (rightrb.isSelected()) {
	  frontrb.setSelected(false);
	  backrb.setSelected(false);
	  leftrb.setSelected(false);
	  // Right keeps x from 0 to sizeX/2.
	  m_RayTracingPanel.setCrop(0, m_ImageController.getSizeX() / 2, 
	    0, m_ImageController.getSizeY(), 
	    0, m_ImageController.getSizeZ());
	  m_RayTracingPanel.m_NeedToTrace = true;
	  m_RayTracingPanel.repaint();
	}
	else {
	  m_RayTracingPanel.setCrop(0, m_ImageController.getSizeX(), 
	    0, m_ImageController.getSizeY(), 
	    0, m_ImageController.getSizeZ());
	  m_RayTracingPanel.m_NeedToTrace = true;
	  m_RayTracingPanel.repaint();
	}
      }
    });
    leftrb.addActionListener(new ActionListener() { public void actionPerformed (ActionEvent ev)
      {
	if (leftrb.isSelected()) {
	  frontrb.setSelected(false);
	  backrb.setSelected(false);
	  rightrb.setSelected(false);
	  // Left keeps x from sizeX/2 to sizeX.
	  m_RayTracingPanel.setCrop(m_ImageController.getSizeX() / 2, 
	    m_ImageController.getSizeX(), 0, m_ImageController.getSizeY(), 
	    0, m_ImageController.getSizeZ());
	  m_RayTracingPanel.m_NeedToTrace = true;
	  m_RayTracingPanel.repaint();
	}
	else {
	  m_RayTracingPanel.setCrop(0, m_ImageController.getSizeX(), 
	    0, m_ImageController.getSizeY(), 
	    0, m_ImageController.getSizeZ());
	  m_RayTracingPanel.m_NeedToTrace = true;
	  m_RayTracingPanel.repaint();
	}
      }
    });

    cubes.setAlignmentX(0.5f);
    views.add(Box.createVerticalStrut(16));
    views.add(cubes);

    views.add(Box.createVerticalGlue());

    // Ctrl/Shift + drag changes brightness (horizontal) and contrast (vertical)
    class ContrastBrightnessAdapter extends MouseAdapter
    {
      /**
       * Previous drag point. It is null after a press or release, so the first drag event of a
       * gesture only records a start point and changes nothing.
       */
      Point last = null;

      @Override
      public void mouseDragged (MouseEvent e)
      {
        // Only a Ctrl or Shift drag with a button other than the right one adjusts the window.
        if (!e.isControlDown() && !e.isShiftDown())
          return;
        if (SwingUtilities.isRightMouseButton(e))
          return;
        if (last == null) {
          last = e.getPoint();
          return;
        }
        // Moving up raises deltaY and narrows the window, and moving left raises deltaX and lowers
        // its centre, each by 5 gray values per pixel. From 418..2322 (spread 1904, mid 1370), a
        // drag of 10 pixels up and 10 left gives spread 1854 and mid 1320, so the window becomes
        // 393..2247.
        int deltaX = last.x - e.getPoint().x;
        int deltaY = last.y - e.getPoint().y;
        last = e.getPoint();
        int spread = m_MaxVal - m_MinVal;
        int mid = m_MinVal + (spread / 2);
        spread -= deltaY * 5;
        mid -= deltaX * 5;
        // Spread is floored at 500, and the centre is then shifted so that both ends stay in
        // 0..4095. With spread 500, a mid of 4000 becomes 3845.
        if (spread < 500)
          spread = 500;
        if (mid + (spread / 2) > 4095) {
          mid = 4095 - (spread / 2);
        }
        if (mid - (spread / 2) < 0) {
          mid = (spread / 2);
        }
        // Integer halving makes an odd spread lose one: a spread of 1855 comes back as
        // mid-927..mid+927.
        m_MinVal = mid - spread / 2;
        m_MaxVal = mid + spread / 2;
        // The log curve is rebuilt from scratch on each drag event, using the m_Step value set by
        // the mode box.
        if (m_LogMode) {
          // calculate logarithmic
          double max = 0x1000 - 1;
          double log = Math.log(max);

          double[] diffCurve = new double[0x1000];
          double lastVal = 0.0;
          // diffCurve[i] holds the step between consecutive points of log(i)/log(4095)*4095. That
          // curve rises fast at low i and flattens toward 4095, so its steps shrink as i grows.
          for (int i = 0; i <= max; i++) {
            double newVal = (Math.log(i) / log) * max;
            diffCurve[i] = newVal - lastVal;
            lastVal = newVal;
          }

          // calculate the lookup table
          double val = 0.0;
          // Entries up to m_MinVal stay 0. Above it, the table adds steps read from the reversed
          // curve, so small steps come first and large ones last, each scaled by m_Step and
          // log(max-min). Each entry stores the clamped sum before its own step is added.
          log = Math.log(m_MaxVal - m_MinVal);
          for (int i = 0; i <= max; i++) {
            if (val < 0.0)
              val = 0.0;
            if (val > 4095.0)
              val = 4095.0;
            m_LookupTable[i] = (short) val;
            if (i > m_MinVal) {
              if (diffCurve.length - 1 - i >= 0)
                val += diffCurve[diffCurve.length - 1 - i] * m_Step * log;
            }
          }
        }
        else {
          VoxelCube.calcLut16(m_LookupTable, 0xfff, true, m_MinVal, m_MaxVal, m_Gamma);
        }
        // Installs the rebuilt table without retracing the volume.
        setLookupTable(m_LookupTable);
      }

      @Override
      public void mouseReleased (MouseEvent e)
      {
        last = null;
      }

      @Override
      public void mousePressed (MouseEvent e)
      {
        last = null;
      }
    }
    ContrastBrightnessAdapter adapter = new ContrastBrightnessAdapter();
    // The adapter is registered for both motion and button events because press and release reset
    // the start point.
    m_RayTracingPanel.addMouseMotionListener(adapter);
    m_RayTracingPanel.addMouseListener(adapter);

    JPanel right = new JPanel();
    right.setLayout(new BoxLayout(right, BoxLayout.X_AXIS));

    // Mode indices: 0 is the fixed window with gamma 0.5, 1 is a linear window over the data, and
    // 2 is a logarithmic window over the data.
    final JComboBox rendmodes = new JComboBox(new String[] {ResImg3D.L_CEPH_DEFAULT, 
                                                    ResImg3D.L_CEPH_FLAT, 
						    ResImg3D.L_CEPH_LOG});
    rendmodes.addActionListener(new ActionListener() { public void actionPerformed (ActionEvent ev)
      {
	if (ev.getSource() instanceof JComboBox) {
	  // The gray buffer exists only after a paint, so one paint is forced into a throwaway 200 by
	  // 200 image first.
	  if (m_RayTracingPanel.m_GrayBuffer == null) {
	    Graphics2D g = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB).createGraphics();
	    m_RayTracingPanel.paint(g);
	    g.dispose();
	  }
	  JComboBox cb = (JComboBox) ev.getSource();
	  int min = 0xfff;
	  int max = 0;
	  int ptval = 0;
	  // min becomes the smallest nonzero sample and max the largest, both read as unsigned 16-bit
	  // values. Zero samples are skipped.
	  for (int i = 0; i < m_RayTracingPanel.m_GrayBuffer.length;i++){
	    ptval = m_RayTracingPanel.m_GrayBuffer[i];
	    ptval = ptval & 0xFFFF;
	    if (ptval < min && ptval > 0)
	      min = ptval;
	    if (ptval > max)
	      max = ptval;
	  }
	  if (max > 0xfff) max = 0xfff;
	  // scale stretches the data range onto 0..4095. For min 100 and max 2100 it is 4095/2000 =
	  // 2.0475. Only the log mode uses it.
	  double scale = (double) 0xfff / (max - min);

	  int ind = cb.getSelectedIndex();

	  // Mode 0 restores the starting window whatever the data holds.
	  if (ind == 0) {
	    m_MinVal = 0x1a2;
	    m_MaxVal = 0x912;
	    m_Gamma = 0.5;
	    m_LogMode = false;
	    VoxelCube.calcLut16(m_LookupTable, 0xfff, true, m_MinVal, m_MaxVal, m_Gamma);
	    setLookupTable(m_LookupTable);
	  }
	  // Mode 1 fits the window exactly to the data range, with a straight gamma of 1.
	  if (ind == 1) {
	    m_MinVal = min;
	    m_MaxVal = max;
	    m_Gamma = 1.0;
	    m_LogMode = false;
	    VoxelCube.calcLut16(m_LookupTable, 0xfff, true, m_MinVal, m_MaxVal, m_Gamma);
	    setLookupTable(m_LookupTable);
	  }
	  // Mode 2 stores scale in m_Step so that later Ctrl or Shift drags build the same kind of
	  // curve.
	  if (ind == 2) {
	    m_Gamma = 1.0;
	    m_Step = scale;
	    m_LogMode = true;
	    double max2 = 0x1000 - 1;
	    double log = Math.log(max2);
	    m_MinVal = min;
	    m_MaxVal = max;

	    // calculate the user values, the difference between the current pixel and the next one
	    double[] diffCurve = new double[0x1000];
	    double lastVal = 0.0;
	    for (int i = 0; i <= max2; i++) {
	      double newVal = (Math.log(i) / log) * max2;
	      diffCurve[i] = newVal - lastVal;
	      lastVal = newVal;
	    }

	    // calculate the lookup table
	    double val = 0.0;
	    // Same construction as in the drag handler, here using the data minimum and scale.
	    log = Math.log(max - min);
	    for (int i = 0; i <= max2; i++) {
	      if (val < 0.0)
		val = 0.0;
	      if (val > 4095.0)
		val = 4095.0;
	      m_LookupTable[i] = (short) val;
	      if (i > min) {
		if (diffCurve.length - 1 - i >= 0)
		  val += diffCurve[diffCurve.length - 1 - i] * scale * log;
	      }
	    }
	    setLookupTable(m_LookupTable);
	  }
	}
      }
    });

    // The ruler and profile boxes only trigger a repaint, and the overridden paint reads their
    // state.
    m_ShowRulers = new JCheckBox(ResImg3D.L_RULERS);
    m_ShowRulers.addActionListener(new ActionListener() { public void actionPerformed (ActionEvent ev)
      {
        repaint();
      }
    });
    
    if (m_IsOverlay){
    	m_ShowProfile = new JCheckBox(ResImg3D.L_SHOWPROFACE);
    	m_ShowProfile.addActionListener(new ActionListener() { public void actionPerformed (ActionEvent ev){
        	repaint();
    	}});
    }

    right.add(rendmodes);
    right.add(Box.createHorizontalGlue());
    right.add(m_ShowRulers);
    if (m_IsOverlay){
    	right.add(m_ShowProfile);
    }

    // The image panel is 500 square plus the height of the control row below it, matching the 500
    // by 500 canvas size set above.
    Dimension d = new Dimension(500, 500 + right.getMinimumSize().height);
    imgpanel.setPreferredSize(d);
    imgpanel.setSize(d);

    imgpanel.add(right, BorderLayout.SOUTH);

    JPanel panels = new JPanel();
    panels.setLayout(new BoxLayout(panels, BoxLayout.Y_AXIS));
    panels.add(Box.createVerticalStrut(8));
    panels.add(panel);
    add(panels);
    setHelpText(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.MSG_TRANSILU_HELP : ResImg3D.MSG_CEPH_HELP);
    this.addOkCancelPanel();
    // OK is relabelled Save because onOK writes the rendering out as a new image.
    m_ButtonOK.setText(RxText.L_SAVE);
    this.pack();

    m_RayTracingPanel.setThreshold(50);
    
    // Deferred so that the log mode's listener runs after the dialog is built and packed.
    // setSelectedIndex fires the combo box's action listener, which reads the panel's gray buffer.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run ()
      {
	rendmodes.setSelectedIndex(2);
      }
    });
  }
  
  /**
   * Releases the dialog's rendering resources. Live worker threads are stopped and both worker
   * arrays have their slots nulled, and any exception from that step is ignored so that the
   * canvas, universe, listeners and buffers are still released. Afterwards the panel field is
   * null, which changeView checks for.
   */
  public void clear() {
	  try {
	    Thread[] workers = m_RayTracingPanel.getWorkerThreads();
	    Worker[] workerobjects = m_RayTracingPanel.getWorkers();
	    int max = workers.length;
	    for (int i = 0; i < max; i++) {
	      Thread worker = workers[i];
	      if (worker.isAlive()) {
		System.out.println("CephDialog:clear:stopping worker threads");
		worker.stop();
	      }
	      workers[i] = null;
	      workerobjects[i] = null;
	    }
	  } catch (Exception e) {
	  }
	  remove(m_Canvas);
	  m_Universe.cleanup();
	  m_Canvas = null;
	  m_Universe = null;
	    
	  // The panel's own mouse and key listeners are detached and nulled before its buffers are
	  // cleared.
	  m_RayTracingPanel.removeMouseListener(m_RayTracingPanel.m_PanelMouseListener);
	  m_RayTracingPanel.removeMouseMotionListener(m_RayTracingPanel.m_PanelMouseListener);
	  m_RayTracingPanel.removeMouseWheelListener(m_RayTracingPanel.m_PanelMouseListener);
	  m_RayTracingPanel.removeKeyListener(m_RayTracingPanel.m_PanelKeyListener);
	  m_RayTracingPanel.m_PanelMouseListener = null;
	  m_RayTracingPanel.m_PanelKeyListener = null;
	  m_RayTracingPanel.clearBuffers();
	  m_RayTracingPanel = null;
	  m_LookupTable = null;
	  m_LogLookupTable = null;
	  m_CImage = null;
	  m_Module = null;
	}

  
  /**
   * Applies a gamma curve through an index table. Each entry lut[0..lutSize] names a slot in
   * sourceLut that receives the curve value: slots below min get 0 and slots above max get
   * lutSize. lut needs lutSize+1 entries, and sourceLut must reach the largest index stored in
   * lut.
   */
  protected static void calcLutLut16(short[] lut, short[] sourceLut, int lutSize, boolean addOffset, int min, int max, double gamma)
  {
    int i;
    // max is capped at lutSize and min is kept below max. A gamma under 1e-4 counts as 1, and the
    // exponent used is its inverse.
    if (max > lutSize) max = lutSize;
    if (min >= max) min = max - 1;
    if (gamma < 1.0e-4) gamma = 1.0;
    gamma = 1.0/gamma;
    double range = (double)(max-min);
    double offset = (double)min;
    double delta = range;
    // With addOffset the output spans 0..lutSize whatever the window; without it, the output spans
    // min..max.
    if (addOffset) {
      offset = 0.0;
      delta = lutSize;
    }
    // cc scales range to the power of the exponent onto delta. With lutSize 4095, window 0..4095,
    // gamma 0.5 and addOffset, the exponent is 2 and cc = 1/4095, so color 2048 maps to
    // 2048*2048/4095 + 0.5, about 1024.75, which is stored as 1024.
    double cc = delta/Math.pow(range, gamma);

    int oldColor = 0;
    for (i=0; i<=lutSize; ++i) {
      int color = (int)lut[i];

      // When lut jumps by more than one, the skipped slots copy the previous slot. A step from 3
      // to 6 copies sourceLut[3] into slots 4 and 5 before slot 6 is computed.
      if (color - oldColor > 1)
        for (int k=oldColor+1; k<color; ++k) sourceLut[k] = sourceLut[oldColor];
      oldColor = color;

      if (color < min)
        sourceLut[color] = 0;
      else if (color > max)
        sourceLut[color] = (short)lutSize;
      else {
        double dcolor = cc*Math.pow((double)(color-min), gamma) + 0.5 + offset;
        if (dcolor < 0.0)
          dcolor = 0.0;
        else if (dcolor > lutSize)
          dcolor = (double)lutSize;
        sourceLut[color] = (short) dcolor;
      }
    }
  }

  /**
   * Turns the direction code into a pan angle: 1 is -90 degrees, 2 is 180, 3 is 90, and any other
   * code is 0. Tilt and roll are reset and the panel retraces. The buttons pass 1 for front, 3 for
   * back, 0 for left and 2 for right.
   */
  public void changeView (int angle)
  {
    double xAngle = 0;
    switch (angle) {
    case 1:
      xAngle = -90;
      break;
    case 2:
      xAngle = 180;
      break;
    case 3:
      xAngle = 90;
      break;
    }
    double yAngle = 0;
    double x = xAngle * Math.PI / 180;
    double y = yAngle * Math.PI / 180;

    // Once clear has nulled the panel, the call changes nothing.
    if (m_RayTracingPanel != null) {
      m_RayTracingPanel.setPan(x);
      m_RayTracingPanel.setTilt(0.0);
      m_RayTracingPanel.setRoll(0.0);
      m_RayTracingPanel.m_NeedToTrace = true;
      m_RayTracingPanel.repaint();
    }
  }

  /**
   * Sets a new lookup table.
   * 
   * @param lut
   *          the new lookup table
   */
  public void setLookupTable (short[] lut)
  {
    // The table is stored by reference, so later edits to m_LookupTable reach the panel. Clearing
    // the trace flag and setting the surface flag ask for a redraw through the new table without a
    // new trace.
    m_RayTracingPanel.m_LUT = lut;
    m_RayTracingPanel.m_NeedToTrace = false;
    m_RayTracingPanel.m_NeedToDrawSurface = true;
    m_RayTracingPanel.repaint();
  }

  @Override
  protected int getHelpCode ()
  {
    return 0;
  }

  @Override
  protected void onOK ()
  {
    // Puts every recorded overlay state back before saving. Overlays with no recorded entry are
    // left as they are.
    HashMap profaceElements = m_ImageController.getProfaceElements();
    if (profaceElements != null && profaceElements.size() > 0) {
    	for (Iterator it=profaceElements.keySet().iterator(); it.hasNext();){
    		Integer key = (Integer)it.next();
    		ProfaceObjectBrowserGroup.ProfaceElement element = (ProfaceObjectBrowserGroup.ProfaceElement)profaceElements.get(key);
    		Overlay overlay = element.getOverlay();
    		if (m_OverlayVisible.get(overlay.getOverlayID())!=null && m_OverlayTransparency.get(overlay.getOverlayID())!=null){
	    		overlay.setEnabled(m_OverlayVisible.get(overlay.getOverlayID()));
	    		overlay.setTransparency(m_OverlayTransparency.get(overlay.getOverlayID()));
    		}
    	}
    }

    // Popup delays of 0 show the monitor at once, and the monitor is then passed on to
    // process2DImage.
    final ProgressMonitor pm = new ProgressMonitor(this, ResImg3D.MSG_CEPH_GENERATING
      + "...", " ", 0, 100);
    pm.setMillisToDecideToPopup(0);
    pm.setMillisToPopup(0);
    pm.setProgress(0);

    Thread thread = new Thread(new Runnable()
    {
      public void run ()
      {
        try {
          // A short pause before rendering; an interrupt only ends it early.
          Thread.sleep(200);
        }
        catch (InterruptedException ie) {
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // We create now an 2D image in high quality
        int imgsize = 1024;
        // The output is a fixed 1024 by 1024 grayscale image with 12 bits per pixel, independent
        // of the on-screen panel size.
        BufferedImage img = ImageTools.createGrayscaleImage(
          imgsize, imgsize, 12);

        Graphics2D g = img.createGraphics();

        try {// render in the AWT thread
          // invokeAndWait runs the paint on the event thread, and this thread resumes only after
          // the image is drawn. Quality 3 and the forced size make the panel trace at the output
          // size, and the forced size is reset to 0 afterwards. Failures of the wait are ignored.
          SwingUtilities.invokeAndWait(new Runnable()
          {
            public void run ()
            {
              m_RayTracingPanel.m_RendQual = 3;
              m_RayTracingPanel.m_ForcedHeight = imgsize;
              m_RayTracingPanel.m_ForcedWidth = imgsize;
              m_RayTracingPanel.m_NeedToTrace = true;
              m_RayTracingPanel.m_FastRendering = false;
              m_RayTracingPanel.m_IsCephDialog = true;
              m_RayTracingPanel.m_NeedToUpdateRulers = false;
              m_RayTracingPanel.paint(g);
              m_RayTracingPanel.m_ForcedHeight = 0;
              m_RayTracingPanel.m_ForcedWidth = 0;
            }
          });
        }
        catch (InvocationTargetException e) {
        }
        catch (InterruptedException ei) {
        }
        
        // Blends the panel's gray buffer, mapped through the current table and clamped to 0..4095,
        // into the rendered pixels. Where both are nonzero the two are averaged, so 1000 and 2000
        // give 1500; a zero render takes the mapped gray, and a zero mapped gray keeps the render.
        // The loop stops at the shorter array.
        short[] cephImg = ImageTools.getArray16(img);
        int ptval = 0;
        for (int i = 0; i < cephImg.length && i<m_RayTracingPanel.m_GrayBuffer.length; i++) {
        	ptval = ((int)m_RayTracingPanel.m_GrayBuffer[i])&0xFFFF;
        	if (ptval < 0)
        		ptval = 0;
        	if (ptval > 0xFFF)
        		ptval = 0xFFF;
        	ptval = (int)m_LookupTable[ptval];
        	if (ptval < 0)
        		ptval = 0;
        	if (ptval > 0xFFF)
        		ptval = 0xFFF;
        	
        	if (cephImg[i] != 0){
	        	if (ptval != 0)
	        		cephImg[i] = (short) ((ptval + cephImg[i]) / 2);
	        	else
	        		cephImg[i] = (short) cephImg[i];
        	}
        	else
        		cephImg[i] = (short) ptval;
        }

        // Rulers are drawn on a 16-bit copy. Each 12-bit value is multiplied by 16 so that 4095
        // becomes 65520, the scales are painted in white, and the result is divided by 16 back
        // into img, where white 65535 gives 4095. Out-of-range values become the maximum, and both
        // copies happen only when the raster is DataBufferUShort.
        if (m_ShowRulers.isSelected()) {
          BufferedImage bi2 = new BufferedImage(imgsize, imgsize, BufferedImage.TYPE_USHORT_GRAY);
          short[] newpixels = ImageTools.getArray16(bi2);
          DataBuffer rasterbuf = img.getRaster().getDataBuffer();
          if (rasterbuf instanceof DataBufferUShort) {
            DataBufferUShort dbus = (DataBufferUShort) rasterbuf;
            short[] pixels = dbus.getData();
            int max = pixels.length;
            for (int i = 0; i < max; i++) {
              int cur = (pixels[i]) & 0xFFFF;
              cur = cur * 16;

              if (cur <= 0xFFFF && cur >= 0)
                newpixels[i] = (short) cur;
              else
                newpixels[i] = (short) -1;
            }
          }

          Graphics2D g2 = bi2.createGraphics();
          g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
          // Both scales use 1/m_TraceStepLen, the same step length that sets the saved pixel size
          // below.
          AbstractSlicePanel.paintScaleX(g2, 0, 0, imgsize, imgsize, 
            (1.0 / m_RayTracingPanel.m_TraceStepLen), Color.WHITE, false);
          AbstractSlicePanel.paintScaleY(g2, (int) (m_RayTracingPanel.m_TraceStepLen * imgsize),
            0, 0, imgsize, (1.0 / m_RayTracingPanel.m_TraceStepLen), Color.WHITE, false);

          DataBuffer rasterbuf2 = img.getRaster().getDataBuffer();
          if (rasterbuf2 instanceof DataBufferUShort) {
            DataBufferUShort dbus = (DataBufferUShort) rasterbuf2;
            short[] pixels = dbus.getData();
            int max = pixels.length;
            for (int i = 0; i < max; i++) {
              int cur = newpixels[i] & 0xFFFF;
              cur = cur / 16;

              if (cur <= 4095 && cur >= 0)
                pixels[i] = (short) cur;
              else
                pixels[i] = (short) 0xFFF;
            }
          }
        }

        // The new image copies the source image's info, attributes and parameters under image ID
        // 0, and attribute 8 is set to the source image's ID.
        ImageInfo info = new ImageInfo(m_CImage.getImageInfo());
        info.setImageID(0);
        CImage imagestub = new CImage(info, null);
        imagestub.setAttributes(m_CImage.cloneAttributes());
        imagestub.replaceAttribute(8, 
          m_CImage.getImageInfo().getImageID());

        // The pixel size is the trace step length times 1000, truncated to an int, so 0.25 gives
        // 250.
        info.setPixelSize((int) (m_RayTracingPanel.m_TraceStepLen * 1000));
        // copy image parameters
        imagestub.setImageParams(m_CImage.getImageParams());
        info.setImageType(2);
        info.setImageSubType(2);

        CDecodedImage decimage = new CDecodedImage(imagestub);
        decimage.setImage(img);
        LinkedList<CDecodedImage> limages = new LinkedList<CDecodedImage>();
        limages.add(decimage);
        // The single decoded image is handed to the module together with the progress monitor.
        m_Module.process2DImage(limages, true, pm, true, false, false);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        // Restoring the settings, clear and dispose happen back on the event thread once
        // processing ends.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run ()
          {
            // A Cancel during the save has already put the settings back and released the universe.
            if (m_Canvas == null)
              return;
            m_RayTracingPanel.m_Divisor = m_OldDivisor;
            m_RayTracingPanel.m_RendQual = m_OldRendQual;
            m_RayTracingPanel.setVoxelTraceCount(m_OldVoxelTraceCount);
            clear();
            dispose();
          }
        });
      }
    });
    thread.start();
  }
  
  @Override
  public void onCancel(){

	    // Cancel restores overlay states and panel settings as a finished save does, but it
	    // releases the canvas and universe itself instead of calling clear.
	    HashMap profaceElements = m_ImageController.getProfaceElements();
	    if (profaceElements != null && profaceElements.size() > 0) {
	    	for (Iterator it=profaceElements.keySet().iterator(); it.hasNext();){
	    		Integer key = (Integer)it.next();
	    		ProfaceObjectBrowserGroup.ProfaceElement element = (ProfaceObjectBrowserGroup.ProfaceElement)profaceElements.get(key);
	    		Overlay overlay = element.getOverlay();
	    		if (m_OverlayVisible.get(overlay.getOverlayID())!=null && m_OverlayTransparency.get(overlay.getOverlayID())!=null){
		    		overlay.setEnabled(m_OverlayVisible.get(overlay.getOverlayID()));
		    		overlay.setTransparency(m_OverlayTransparency.get(overlay.getOverlayID()));
	    		}
	    	}
	    }
	  m_RayTracingPanel.m_Divisor = m_OldDivisor;
      m_RayTracingPanel.m_RendQual = m_OldRendQual;
      m_RayTracingPanel.setVoxelTraceCount(m_OldVoxelTraceCount);
      remove(m_Canvas);
      m_Universe.cleanup();
      // A save still in progress then finds m_Canvas null in its final step and returns.
      m_Canvas = null;
      m_Universe = null;
      super.onCancel();
  }
}
