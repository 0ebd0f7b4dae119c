/*
 * Builds and drives the compare screen, which shows a master volume and a second volume either
 * overlaid or side by side, with a fixed-width control panel of collapsible sections on the right.
 * Controller events (module, slice, action mode and image changes) arrive through the listener
 * methods, which enable or reset controls, move the shared renderer panel between the two layouts
 * and resize panels through restorePanels. A session is saved by saveLastView as a type 11 view
 * with a type 12 sub view for the second volume, and setStoredValues reapplies it through setView.
 * Generation state is switched off while a view or reset is applied and switched back on at the
 * end. Cube index 0 is always the master and index 1 the compared volume, both in m_Orientations
 * and in every image controller call.
 */
package torrotor.compare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

import belsatec.res.img.ResImg;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.AnnotationObjectBrowserGroup;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.ProfaceObjectBrowserGroup;
import torrotor.ui.ReslicerDlg;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.ViewObjectBrowserGroup;
import torrotor.ui.VolumesObjectBrowserGroup;
import torrotor.ui.VoxelCubeUI;

import cyrerex.LAFConstants;

import ralradex.res.RxText;

import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CView3d;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * Holds two cube orientations in m_Orientations, index 0 for the master and 1 for the second
 * volume, linked to each other in the constructor. Display work is handed to m_OverlayPanel and
 * m_SideBySidePanel; only one of them is visible at a time and m_OverlayViewEnabled records which,
 * so every maximize, restore and print path branches on that flag.
 */
public class CompareUI extends AbstractUI implements IArtefactCtrl, ModuleChangeListener, SliceChangeListener, ActionModeChangeListener {
	/**
	 * Size of the panel area last passed to componentResized; restorePanels and the renderer
	 * sizing derive all panel sizes from these two values.
	 */
	int m_CenterPanelWidth = 0;
	int m_CenterPanelHeight = 0;
	private boolean m_IsRescaling;
	private OverlayPanel m_OverlayPanel;
	private SideBySidePanel m_SideBySidePanel;
	/**
	 * Guards restorePanels: while false a restore request is ignored. maximizeR, module switches
	 * and componentResized set it, and restorePanels clears it only when called with noAutoMax
	 * false.
	 */
	private boolean m_RestoringNeeded = true;

	private Action m_ActionQuickshot;
	private AbstractButton m_SoftResetButton;
    private AbstractButton m_3DFilterButton;

	private JToggleButton m_ResliceDlgButton;
	private JToggleButton m_OverlayViewButton;
	private JToggleButton m_SideBySideViewButton;

	private JToggleButton m_SagittalViewButton;
	private JToggleButton m_CoronalViewButton;
	private JToggleButton m_AxialViewButton;
	private JToggleButton m_EditDataButton;

	/**
	 * Start values for the two overlay sliders; they are applied again when a second volume is
	 * opened or cleared and in resetView.
	 */
	private static int m_MinThresholdDefault = 1;
	private static int m_OverlayTransparencyDefault = 123;
	/**
	 * Threshold slider range is 1 to 4095; its value reaches the image controller only through
	 * m_MinThresholdSliderChangeListener.
	 */
	protected final JSlider m_MinThresholdSlider = new JSlider(JSlider.HORIZONTAL, 
	                                                           1, 4095, m_MinThresholdDefault);
    protected final JLabel m_MinThresholdLabel = new JLabel(Integer.toString(m_MinThresholdDefault));
    protected ChangeListener m_MinThresholdSliderChangeListener;
    
	protected final JSlider m_OverlayTransparencySlider = new JSlider(JSlider.HORIZONTAL, 
	                                                                  0, 0xFF, m_OverlayTransparencyDefault);	
    /**
     * The label shows the transparency as a whole percentage of 255 with integer division, so the
     * default 123 gives 12300 / 255 = 48%.
     */
    protected final JLabel m_OverlayTransparencyLabel = new JLabel(Integer.toString(m_OverlayTransparencyDefault*100/0xFF) + "%");
    protected ChangeListener m_OverlayTransparencySliderChangeListener;

	private VolumesObjectBrowserGroup m_VolumesObjBGrp;
	private JPanel m_GeneralPanel;
	private JPanel m_GeneralLabelPanel;
	public boolean m_ReReconstruct;
	public boolean m_HUCorrection;
	private ReslicerDlg m_ReSlicerDlg;
	/**
	 * True while the overlay layout is shown; only the overlay and side-by-side switches in
	 * createGeneralButtons change it.
	 */
	private boolean m_OverlayViewEnabled = true;
	static Logger logger = Logger.getLogger(VoxelCubeUI.class);

	
	protected final static String REND_HARD_TISSUE_1 = "3D Rend: Hard Tissue Vol 1";
	protected final static String REND_HARD_TISSUE_2 = "3D Rend: Hard Tissue Vol 2";
	protected final static String REND_SOFT_TISSUE_1 = "3D Rend: Soft Tissue Vol 1";
	protected final static String REND_SOFT_TISSUE_2 = "3D Rend: Soft Tissue Vol 2";
	
	public int m_XOffset = 0;
	public int m_YOffset = 0;
	Dimension m_ModuleSize = null;
	private volatile boolean m_Looper = false;
	int times = 0;
	
	CDecodedImage m_PrintImage;

	/**
	 * The GUI is built before the orientations are linked, so each orientation learns its partner
	 * only after all panels and listeners exist.
	 */
	public CompareUI(JFrame a_FrameClient, boolean compareMode, RendererPanelRT rendererPanel, Img3DModule a_Img3DModule, ImageController moduleController, ActionController bodyController, PlanController planController) {
		super(a_FrameClient, moduleController.getCompareOrientations(), compareMode, rendererPanel, a_Img3DModule, moduleController, bodyController, planController);
		m_PanelFiFo = new PanelFiFo();

		create_GUI();

		// The link is set in both directions so a change on either cube orientation can reach the
		// other one.
		m_Orientations[0].setLinkedCubeOrientation(m_Orientations[1]);
		m_Orientations[1].setLinkedCubeOrientation(m_Orientations[0]);
	}

	@Override
	public String getUIKey() {
		// This key identifies the compare module in every controller call and is the module key
		// written into saved view attributes and view names.
		return "M";
	}

	public void addAnnotationListener(AnnotationChangeListener l) {
		m_Controller.addAnnotationChangeListener(getUIKey(), l);
	}

	/**
	 * Builds the whole layout: both display panels and the control panel side by side, the
	 * collapsible sections with their FiFo indices, the object browser, the slider listeners and
	 * the starting slider values. It works on inherited fields such as m_Controller,
	 * m_ImageController and m_RendererPanel, which must already be set.
	 */
	private void create_GUI() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// These two actions are handed to the renderer panel as its maximize and restore actions,
		// here and again on every module activation.
		m_ActionRestore = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				restorePanels(false, true);
			}
		};
		m_ActionMaxR = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				maximizeR();
			}
		};

		// Registered before any panel exists, so this UI receives slice and mode events from the
		// start.
		m_Controller.addSliceChangeListener(getUIKey(), this);
		m_Controller.addModeChangeListener(getUIKey(), this);

		// Renderer wiring only happens when rendering is enabled and the Java3D canvas class can
		// be loaded; any Throwable is printed and construction continues without the renderer
		// listeners.
		if (m_RendereringEnabled) {
			try {
				// test if Java3D is available
				Class.forName("javax.media.j3d.Canvas3D");

				m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
				m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
			} catch (Throwable t) {
				System.out.println("Java3D Init Error");
				t.printStackTrace(System.out);
			}
		}
		// The boolean (m_RendererPanel == null) tells both display panels whether a renderer
		// exists, next to the rendering-enabled flag.
		m_OverlayPanel = new OverlayPanel(this, m_ImageController, m_Controller, (m_RendererPanel == null), m_RendereringEnabled);
		m_SideBySidePanel = new SideBySidePanel(this, m_ImageController, m_Controller, (m_RendererPanel == null), m_RendereringEnabled);

		if (m_RendererPanel != null) {
			m_OverlayPanel.addRendererPanel(m_RendererPanel);
		}

		this.add(m_OverlayPanel);
		this.add(m_SideBySidePanel);
		m_OverlayPanel.setAlignmentX(0.0f);
		m_OverlayPanel.setAlignmentY(0.0f);
		m_SideBySidePanel.setAlignmentX(0.0f);
		m_SideBySidePanel.setAlignmentY(0.0f);
		// Overlay is the starting layout, matching the overlay switch that createGeneralButtons
		// creates in the selected state.
		m_OverlayPanel.setVisible(true);
		m_SideBySidePanel.setVisible(false);

		this.setBackground(Color.BLACK);

		/* creates control panel on right side */
		m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		//Control panel border
		RoundedBorder cpBorder = new RoundedBorder(10, 1.5f, LAFConstants.DARK_BLUE);
		Border pBorder = BorderFactory.createEmptyBorder(0, 3, 0, 2);
		CompoundBorder cpCompBorder = BorderFactory.createCompoundBorder(pBorder, cpBorder);
		m_ControlPanel.setBorder(cpCompBorder);

		this.add(m_ControlPanel);


		m_ControlPanel.setAlignmentX(0.f);
		m_ControlPanel.setAlignmentY(0.f);

		// A fixed width with a very tall preferred and maximum height lets the horizontal
		// BoxLayout stretch the control panel over the full height while keeping its width.
		m_ControlPanel.setPreferredSize(new Dimension(m_ControlPanelWidth, 9999));
		m_ControlPanel.setMaximumSize(new Dimension(m_ControlPanelWidth, 9999));
		m_ControlPanel.setOpaque(true);

		/* general panel */

		m_GeneralPanel = createGeneralPanel();

		m_GeneralLabelPanel = this.getExpandLabelPanel(ResImg3D.L_SUPERIMPOSE, true);
		// A press on the section header closes the section when it is open and opens it only if an
		// image is loaded; the object browser is then resized because the height left for it has
		// changed.
		m_GeneralLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (m_GeneralPanel.isVisible()) {
					m_PanelFiFo.close(0);
				} else {
					if (m_ImageController.imageAvailable())
						m_PanelFiFo.open(0);
				}
				updateObjectBrowserSize();
			}
		});

		// Sections are registered in the panel FiFo by index: 0 general, 1 adjust, 2 annotations,
		// 3 rendering (only with a renderer) and 4 object browser. The header listeners and
		// openDefaultPanels address them by these numbers, so a new section needs its own index.
		m_PanelFiFo.addElement(0, m_GeneralPanel, m_GeneralLabelPanel, 18, false);
		m_GeneralPanel.setVisible(false);
		m_ControlPanel.add(m_GeneralLabelPanel);
		m_ControlPanel.add(Box.createVerticalStrut(8));
		m_ControlPanel.add(m_GeneralPanel);
		m_ControlPanel.add(Box.createVerticalStrut(10));



		/* adjust panel */

		m_AdjustPanel = createAdjustPanel();

		m_AdjustLabelPanel = this.getExpandLabelPanel(ResImg3D.L_ADJUST, true);
		m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (m_AdjustPanel.isVisible()) {
					m_PanelFiFo.close(1);
				} else {
					if (m_ImageController.imageAvailable())
						m_PanelFiFo.open(1);
				}
				updateObjectBrowserSize();
			}
		});

		m_PanelFiFo.addElement(1, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
		m_AdjustPanel.setVisible(false);
		m_ControlPanel.add(m_AdjustLabelPanel);
		m_ControlPanel.add(Box.createVerticalStrut(8));
		m_ControlPanel.add(m_AdjustPanel);
		m_ControlPanel.add(Box.createVerticalStrut(10));

		m_AnnotationPanel = createAnnotationToolPanel();

		m_AnnotationLabelPanel = this.getExpandLabelPanel(ResImg.L_ANNOTATIONS, true);
		m_AnnotationLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (m_AnnotationPanel.isVisible()) {
					m_PanelFiFo.close(2);
				} else {
					if (m_ImageController.imageAvailable())
						m_PanelFiFo.open(2);
				}
				updateObjectBrowserSize();
			}
		});

		m_PanelFiFo.addElement(2, m_AnnotationPanel, m_AnnotationLabelPanel, 18, false);
		m_AnnotationPanel.setVisible(false);
		m_ControlPanel.add(m_AnnotationLabelPanel);
		m_ControlPanel.add(Box.createVerticalStrut(8));
		m_ControlPanel.add(m_AnnotationPanel);
		m_ControlPanel.add(Box.createVerticalStrut(10));

		// The rendering section exists only with a renderer; several rendering toggles are created
		// by createRendCntlPanel but hidden on this screen.
		if (m_RendererPanel != null) {
			m_RendLabelPanel = this.getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);
			m_RendPanel = createRendCntlPanel(false);
			m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
			m_PerspectiveButton.setVisible(false);
			m_SmoothingButton.setVisible(false);
			m_RendSoftTissueButton.setVisible(false);
			m_RendOutlineButton.setVisible(false);
			m_RendColorButton.setVisible(false);
			m_DistanceBlurButton.setVisible(false);

			m_RendLabelPanel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (m_RendPanel.isVisible()) {
						m_PanelFiFo.close(3);
					} else {
						if (m_ImageController.imageAvailable())
							m_PanelFiFo.open(3);
					}
					updateObjectBrowserSize();
				}
			});

			m_PanelFiFo.addElement(3, m_RendPanel, m_RendLabelPanel, 18, false);
			m_RendPanel.setVisible(false);
			m_ControlPanel.add(m_RendLabelPanel);
			m_ControlPanel.add(Box.createVerticalStrut(8));
			m_ControlPanel.add(m_RendPanel);
			m_ControlPanel.add(Box.createVerticalStrut(10));
		}
		// The object browser takes index 4 whether or not the rendering section took index 3.
		addObjectBrowserGroup(4);

		// Each slider listener reads the new value through its label update method, combines it
		// with the controller's other current value where needed, and then calls
		// lookupTableChanged so the displayed images follow.
		m_WindowSliderChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				int newWindow = updateWindowLabel();
				int level = m_ImageController.getLevelValue();
				m_ImageController.updateLookupTable(newWindow, level);
				m_ImageController.lookupTableChanged();
			}
		};
		m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

		m_LevelSliderChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				int newLevel = updateLevelLabel();
				int window = m_ImageController.getWindowValue();
				m_ImageController.updateLookupTable(window, newLevel);
				m_ImageController.lookupTableChanged();
			}
		};
		m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

		m_SharpenSliderChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				int newSharpen = updateSharpenLabel();
				m_ImageController.setSharpen(newSharpen);
				m_ImageController.lookupTableChanged();
			}
		};
		m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

		
		m_MinThresholdSliderChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				int newMinimum = updateMinThresholdLabel();
				m_ImageController.setMinThreshold(newMinimum);
				m_ImageController.lookupTableChanged();
			}
		};
		m_MinThresholdSlider.addChangeListener(m_MinThresholdSliderChangeListener);
		
		m_OverlayTransparencySliderChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				int newTransparency = updateOverlayTransparencyLabel();
				m_ImageController.setTransparency(newTransparency);
				m_ImageController.lookupTableChanged();
			}
		};
		m_OverlayTransparencySlider.addChangeListener(m_OverlayTransparencySliderChangeListener);
		
		
		// Window and level sliders start at the controller defaults divided by 16, e.g. a default
		// window of 4000 becomes 250; the LOOKUP_TABLE_CHANGED event applies the same scaling.
		setWindow(m_ImageController.getDefaultWindow() / 16);
		setLevel(m_ImageController.getDefaultLevel() / 16);
		setSharpen(m_ImageController.getDefaultSharpen());
		// The two setters only move a slider whose value differs, so these calls with the sliders'
		// own start values change nothing and do not notify the controller.
		setMinThreshold(m_MinThresholdDefault);
		setOverlayTransparency(m_OverlayTransparencyDefault);
	}

	@Override
	protected void createObjectBrowserGroups() {
		// All four browser groups are created here; the proface group is created even without a
		// renderer, but addObjectBrowserGroup and updateObjectBrowserSize include it only when a
		// renderer exists.
		m_VolumesObjBGrp = new VolumesObjectBrowserGroup(m_ImageController, m_Controller, this, getUIKey(), m_ControlElementWidth);
		m_AnnotationObjBGrp = new AnnotationObjectBrowserGroup(m_ImageController, m_Controller, this, getUIKey(), m_ControlElementWidth);
		m_ViewObjBGrp = new ViewObjectBrowserGroup(m_ImageController, this, getUIKey(), m_ControlElementWidth);
		m_ProfaceObjGrp = new ProfaceObjectBrowserGroup(m_ImageController, this, getUIKey(), m_ControlElementWidth);
	}

	@Override
	protected int addObjectBrowserGroup(int panelCOuntStart) {
		// Stacks the browser groups in a scroll pane whose vertical bar has zero preferred size,
		// so the list scrolls without a visible bar; the bar's model is kept in
		// m_ObjectBrowserScrollBarModel. The section is registered in the FiFo with maximum size 0
		// and a true flag, unlike the other sections, which use 18 and false.
		JPanel objectBrowserListPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		objectBrowserListPanel.add(m_VolumesObjBGrp.getBasePanel());
		objectBrowserListPanel.add(m_AnnotationObjBGrp.getBasePanel());
		objectBrowserListPanel.add(m_ViewObjBGrp.getBasePanel());
		if (m_RendererPanel != null) {
			objectBrowserListPanel.add(m_ProfaceObjGrp.getBasePanel());
		}

		JScrollPane objectBrowserListScrollPane = new JScrollPane(
			objectBrowserListPanel, 
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
		);
		
		objectBrowserListPanel.setAlignmentX(0.0f);
		objectBrowserListScrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
		objectBrowserListScrollPane.setBorder(null);
		objectBrowserListScrollPane.getViewport().setBorder(null);
		objectBrowserListScrollPane.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		// create and add object Browser Panel
		m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ObjectBrowserPanel.add(objectBrowserListScrollPane);
		m_ObjectBrowserPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ObjectBrowserPanel.setAlignmentX(0.5f);

		// create label panel for object browser
		m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
		
		// add mouse listener
		m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {
			// Unlike the other headers, the browser is resized before it opens, so the FiFo sees
			// its current height; closing needs no resize.
			public void mousePressed(MouseEvent e) {
				if (m_ObjectBrowserPanel.isVisible()) {
					m_PanelFiFo.close(panelCOuntStart);
				} else {
					if(m_ImageController.imageAvailable()) {
						updateObjectBrowserSize();
						m_PanelFiFo.open(panelCOuntStart);
					}
				}
			}
		});

		// add Panel to FiFo with MaxSize 0
		m_PanelFiFo.addElement(panelCOuntStart, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);

		m_ObjectBrowserPanel.setVisible(false);

		m_ControlPanel.add(m_ObjectBrowserLabelPanel);
		m_ControlPanel.add(m_ObjectBrowserPanel);

		m_ObjectBrowserScrollBarModel = objectBrowserListScrollPane.getVerticalScrollBar().getModel();
		// Returns 0 whatever start index was passed.
		return 0;
	}
	
	@Override
	public void updateObjectBrowserSize() {
		if (m_ObjectBrowserPanel == null) {
			return;
		}
		
		// The needed height is the sum of the group heights, capped at what the panel FiFo can
		// still give; e.g. groups of 120, 80 and 60 need 260, and with 200 available the browser
		// is sized to 200.
		int height = m_VolumesObjBGrp.getHeight() + 
		             m_AnnotationObjBGrp.getHeight() + 
		             m_ViewObjBGrp.getHeight();

		if (m_RendererPanel != null) {
			height += m_ProfaceObjGrp.getHeight();
		}

		int maxAvailable = m_PanelFiFo.getMaxAvailableForResize();
		if (height > maxAvailable) {
			LayoutTools.setComponentSize(m_ObjectBrowserPanel, m_ControlElementWidth, maxAvailable);
		} else {
			LayoutTools.setComponentSize(m_ObjectBrowserPanel, m_ControlElementWidth, height);
		}
		m_ObjectBrowserPanel.revalidate();
	}

	protected void maximizeR() {
		// Without a master image nothing is maximized and m_RestoringNeeded is left as it was.
		if (!m_ImageController.imageAvailable()) return;
		// The renderer area is the full width minus 7 and the centre height minus 8, e.g. 1000 by
		// 700 gives 993 by 692. Setting m_RestoringNeeded afterwards lets the next restore request
		// undo the maximize.
		int width = this.getWidth();
		width -= 7;
		Dimension maxSize = new Dimension(width, m_CenterPanelHeight-8);
		if (m_OverlayViewEnabled)
			m_OverlayPanel.maximizeR(maxSize);
		else
			m_SideBySidePanel.maximizeR(maxSize);
		
		m_RendererPanel.setIsMaximized(true);
		m_RendererPanel.setCanvasSize(maxSize);
		
		m_RestoringNeeded = true;
	}
	
	protected void restorePanels(boolean maxFirst, boolean noAutoMax) {
		// Returns at once when no restore is pending, which keeps repeated restore events from
		// resizing panels again.
		if(!m_RestoringNeeded) {
			return;
		}

		// With noAutoMax true the flag stays set, so later restore requests keep working; with
		// false only this call resizes until something sets the flag again.
		if(!noAutoMax) {
			m_RestoringNeeded = false;
		}
		// Each quadrant gets half of the area left after the control panel and a 4 pixel margin;
		// e.g. a centre of 1200 by 800 with a 200 wide control panel gives 996 by 796, so maxSize
		// is 498 by 398.
		int width = m_CenterPanelWidth - m_ControlPanel.getWidth() - 4;
		int height = m_CenterPanelHeight - 4;
		Dimension maxSize = new Dimension(width / 2, height / 2);

		boolean withR = (m_RendererPanel != null);

		// In the side-by-side layout the selected axis switch decides which pair of panels is
		// resized; with none selected no slice panel is resized.
		if (m_OverlayViewEnabled)
			m_OverlayPanel.restorePanels(maxSize, withR);
		else
			if (m_SagittalViewButton.isSelected())
				m_SideBySidePanel.restoreSagittal(maxSize, withR);
			else if (m_CoronalViewButton.isSelected())
				m_SideBySidePanel.restoreCoronal(maxSize, withR);
			else if (m_AxialViewButton.isSelected())
				m_SideBySidePanel.restoreAxial(maxSize, withR);



		// The renderer is shown at quadrant size and the overlay panel's renderer container is
		// sized to match, whichever layout is active.
		if (m_RendererPanel != null) {
			m_RendererPanel.setIsMaximized(false);
			m_RendererPanel.setCanvasSize(maxSize);
			m_RendererPanel.setVisible(true);

			m_OverlayPanel.m_ContainerR.setMaximumSize(maxSize);
			m_OverlayPanel.m_ContainerR.setPreferredSize(maxSize);
			m_OverlayPanel.m_ContainerR.setSize(maxSize);
		}
	}

    
	@Override
	public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean saveRendering) {
		// Collects what a saved view stores. Per axis, attribute 4 holds thickness and 5 distance,
		// rounded through m_DecimalFormat and parsed back, while 6 and 7 hold the overlay panel
		// count and row count. Attribute 22 stores sharpen only when it is not 0, rendering values
		// under this UI key are added only when requested and a renderer exists, and per-slice sub
		// attributes for CX, CY and CZ follow last. setView reads the same numbers back.
		LinkedList<ViewAttrib> attribs = new LinkedList<ViewAttrib>();

		// add attributes for slice thickness and distance
		attribs.add(createViewAttrib(viewId, 4, "CZ", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CZ"))).doubleValue()));
		attribs.add(createViewAttrib(viewId, 5, "CZ", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CZ"))).doubleValue()));

		attribs.add(createViewAttrib(viewId, 4, "CX", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CX"))).doubleValue()));
		attribs.add(createViewAttrib(viewId, 5, "CX", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CX"))).doubleValue()));

		attribs.add(createViewAttrib(viewId, 4, "CY", Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CY"))).doubleValue()));
		attribs.add(createViewAttrib(viewId, 5, "CY", Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CY"))).doubleValue()));

		attribs.add(createViewAttrib(viewId, 6, "CZ", m_OverlayPanel.m_PanelZ.getPanelCnt()));
		attribs.add(createViewAttrib(viewId, 7, "CZ", m_OverlayPanel.m_PanelZ.getRowCnt()));
		attribs.add(createViewAttrib(viewId, 6, "CY", m_OverlayPanel.m_PanelY.getPanelCnt()));
		attribs.add(createViewAttrib(viewId, 7, "CY", m_OverlayPanel.m_PanelY.getRowCnt()));
		attribs.add(createViewAttrib(viewId, 6, "CX", m_OverlayPanel.m_PanelX.getPanelCnt()));
		attribs.add(createViewAttrib(viewId, 7, "CX", m_OverlayPanel.m_PanelX.getRowCnt()));

		if (m_ImageController.getSharpen() != 0) {
			attribs.add(createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen()));
		}

		if (saveRendering && m_RendererPanel != null) {
			//Save 3D Rendering attributes
			attribs.add(createViewAttrib(viewId, 13, getUIKey(), m_ImageController.getRendBrightness()));
			attribs.add(createViewAttrib(viewId, 14, getUIKey(), m_ImageController.getRendContrast()));
			attribs.add(createViewAttrib(viewId, 12, getUIKey(), m_ImageController.getRendThreshold(0)));
			attribs.add(createViewAttrib(viewId, 11, getUIKey(), m_ImageController.getRendTransparency(0)));
			attribs.add(createViewAttrib(viewId, 27, getUIKey(), m_ImageController.getRendMode()));
			attribs.add(createViewAttrib(viewId, 15, getUIKey(), m_ImageController.getRendRotation()));
			attribs.add(createViewAttrib(viewId, 16, getUIKey(), m_ImageController.getRendTilt()));
			attribs.add(createViewAttrib(viewId, 17, getUIKey(), m_ImageController.getRendScale()));
			attribs.add(createViewAttrib(viewId, 18, getUIKey(), m_ImageController.getRendCut()));

			// The translation vector is stored as three scalar attributes 19 to 21, which setView
			// reassembles into a vector.
			Vector3d v = m_ImageController.getRendTranslation();
			attribs.add(createViewAttrib(viewId, 19, getUIKey(), v.x));
			attribs.add(createViewAttrib(viewId, 20, getUIKey(), v.y));
			attribs.add(createViewAttrib(viewId, 21, getUIKey(), v.z));
		}
		
		attribs.addAll(getViewSubAttributes(viewId, new String[]{"CX", "CY", "CZ"}));
		
		return attribs;
	}

	/**
	 * Applies a stored view to one cube. For cube 1 only the orientation is set; for cube 0 the
	 * lookup table, sharpen, per-axis distance, thickness and grid, rendering values and slice
	 * positions are restored as well, depending on the view type. The controller is told to resume
	 * generation only when notifyController is true, which lets callers chain two calls and resume
	 * once.
	 */
	@Override
	public void setView(int cubeId, CView3d view, boolean notifyController, boolean setAnnotation) {

		// make sure that view does not get changed while processing setView.
		m_Controller.setGenerationState(getUIKey(), false);
		m_Orientations[cubeId].setView(view);
		m_Orientations[cubeId].cubeTurned(false);

		// For the second volume only its orientation and data turn are applied; the early return
		// skips the lookup table, grid and slice settings, which belong to the master.
		if (cubeId > 0) {
			m_Orientations[cubeId].dataTurned();
			if (notifyController)
				m_Controller.setGenerationState(getUIKey(), m_Selected);
			return;
		}
		
		//Apply the attributes from the Views    
		View3d curView = view.getView3d();
		int viewType = Integer.valueOf(curView.getViewType());

		// Type 4 views leave the lookup table alone; for other types gamma is applied only when
		// positive, and level and window only when both are non-negative and setAnnotation is
		// true.
		if (viewType != 4) {
			double gamma = curView.getViewGamma();
			if (gamma > 0) {
				m_ImageController.setGammaValue(curView.getViewGamma());
			}

			int level = curView.getViewLevel();
			int window = curView.getViewWindow();
			int sharpen = 0;
			ViewAttrib sharpenAttrib = view.getViewAttribute(22, getUIKey());
			if (sharpenAttrib != null) {
				sharpen = sharpenAttrib.getIntValue();
			}

			if (setAnnotation && level >= 0 && window >= 0) {
				// Level and window become a lower and upper bound; e.g. level 1000 and window 400
				// give 800 to 1200.
				m_ImageController.updateLookupTable(level - window / 2, level + window / 2, gamma);
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			} else if (setAnnotation) {
				//This should not happen
				System.out.println("VoxelCubeUI:setView:View has bad level and window values");
			}
		}

		try {
			// Names are split at colons; for type 4 views the second part is the key of the axis
			// or module the view belongs to.
			String[] viewName = curView.getViewName().split(":");

			// Types 11, 1 and 7 restore all three axes. A missing Z distance or thickness is
			// skipped, but any other missing attribute throws a NullPointerException, and the
			// handler sets all three distances to 2.0 and all grids to 1 by 1.
			if (viewType == 11 || viewType == 1 || viewType == 7) {
				try {
					//Z
					ViewAttrib viewAttrib = view.getViewAttribute(5, "CZ");
					if (viewAttrib != null) {
						m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CZ");
					}
					viewAttrib = view.getViewAttribute(4, "CZ");
					if (viewAttrib != null) {
						m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CZ");
					}
					
					int panelCount = view.getViewAttribute(6, "CZ").getIntValue();
					int rowCnt = view.getViewAttribute(7, "CZ").getIntValue();
					// The first grid argument is the panel count divided by the row count with
					// integer division; e.g. 6 panels in 2 rows give setGridSize(3, 2).
					m_OverlayPanel.m_PanelZ.setGridSize(panelCount / rowCnt, rowCnt);

					//Y
					viewAttrib = view.getViewAttribute(5, "CY");
					m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CY");
					viewAttrib = view.getViewAttribute(4, "CY");
					m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CY");

					panelCount = view.getViewAttribute(6, "CY").getIntValue();
					rowCnt = view.getViewAttribute(7, "CY").getIntValue();
					m_OverlayPanel.m_PanelY.setGridSize(panelCount / rowCnt, rowCnt);

					//X
					viewAttrib = view.getViewAttribute(5, "CX");
					m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CX");
					viewAttrib = view.getViewAttribute(4, "CX");
					m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CX");

					panelCount = view.getViewAttribute(6, "CX").getIntValue();
					rowCnt = view.getViewAttribute(7, "CX").getIntValue();
					m_OverlayPanel.m_PanelX.setGridSize(panelCount / rowCnt, rowCnt);

				} catch (NullPointerException e) {
					e.printStackTrace(System.out);
					m_Controller.adjustDistance(2.0, false, "CX");
					m_OverlayPanel.m_PanelX.setGridSize(1, 1);
					m_Controller.adjustDistance(2.0, false, "CY");
					m_OverlayPanel.m_PanelY.setGridSize(1, 1);
					m_Controller.adjustDistance(2.0, false, "CZ");
					m_OverlayPanel.m_PanelZ.setGridSize(1, 1);
				}
				// Rendering values are restored only when a renderer exists and attribute 13 is
				// present; a view without mode attribute 27 falls back to mode 2.
				ViewAttrib viewAttrib = view.getViewAttribute(13);
				if (m_RendererPanel != null && viewAttrib != null) {
					//Apply value for the 3D rendering
					int value = viewAttrib.getIntValue();
					m_ImageController.setRendBrightness(value);

					viewAttrib = view.getViewAttribute(14);
					value = viewAttrib.getIntValue();
					m_ImageController.setRendContrast(value);

					value = view.getViewAttribute(12).getIntValue();
					m_ImageController.setRendThreshold(0, value);

					value = view.getViewAttribute(11).getIntValue();
					m_ImageController.setRendTransparency(0, value);

					viewAttrib = view.getViewAttribute(27);
					if (viewAttrib != null) {
						value = viewAttrib.getIntValue();
					} else {
						value = 2;
					}
					m_ImageController.setRendMode(value);

					double dValue = view.getViewAttribute(15).getDoubleValue();
					m_ImageController.setRendRotation(dValue);

					dValue = view.getViewAttribute(16).getDoubleValue();
					m_ImageController.setRendTilt(dValue);

					dValue = view.getViewAttribute(17).getDoubleValue();
					m_ImageController.setRendScale(dValue);

					dValue = view.getViewAttribute(18).getDoubleValue();
					m_ImageController.setRendCut(dValue);

					Vector3d v = new Vector3d();
					v.x = view.getViewAttribute(19).getDoubleValue();
					v.y = view.getViewAttribute(20).getDoubleValue();
					v.z = view.getViewAttribute(21).getDoubleValue();
					m_ImageController.setRendTranslation(v);

					if (m_RendererPanel != null) {
						updateRendSliderValues();
						updateRendValues();
						m_RendererPanel.updateViewOperations();
					}
				}

				// Per-slice sub attributes are restored only for types 11, 1 and 7, not for type 4
				// views.
				setViewSubAttributes(view);
			} else if (viewType == 4) {
				// Type 4 views restore only the axis whose key ends the view key, and all three
				// when the key equals this UI key. A missing attribute falls back to distance 2.0,
				// thickness 0.3 and a 1 by 1 grid on every axis.
				try {
					String key = viewName[1];
					if (key.endsWith("CZ") || key.equals(getUIKey())) {
						ViewAttrib viewAttrib = view.getViewAttribute(5, "CZ");
						m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CZ");
						viewAttrib = view.getViewAttribute(4, "CZ");
						m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CZ");

						int panelCount = view.getViewAttribute(6, "CZ").getIntValue();
						int rowCnt = view.getViewAttribute(7, "CZ").getIntValue();
						m_OverlayPanel.m_PanelZ.setGridSize(panelCount / rowCnt, rowCnt);
					}
					if (key.endsWith("CY") || key.equals(getUIKey())) {
						ViewAttrib viewAttrib = view.getViewAttribute(5, "CY");
						m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CY");
						viewAttrib = view.getViewAttribute(4, "CY");
						m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CY");

						int panelCount = view.getViewAttribute(6, "CY").getIntValue();
						int rowCnt = view.getViewAttribute(7, "CY").getIntValue();
						m_OverlayPanel.m_PanelY.setGridSize(panelCount / rowCnt, rowCnt);
					}
					if (key.endsWith("CX") || key.equals(getUIKey())) {
						ViewAttrib viewAttrib = view.getViewAttribute(5, "CX");
						m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CX");
						viewAttrib = view.getViewAttribute(4, "CX");
						m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CX");

						int panelCount = view.getViewAttribute(6, "CX").getIntValue();
						int rowCnt = view.getViewAttribute(7, "CX").getIntValue();
						m_OverlayPanel.m_PanelX.setGridSize(panelCount / rowCnt, rowCnt);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					m_Controller.adjustDistance(2.0, false, "CX");
					m_Controller.adjustThickness(0.3, false, "CX");
					m_OverlayPanel.m_PanelX.setGridSize(1, 1);
					m_Controller.adjustDistance(2.0, false, "CY");
					m_Controller.adjustThickness(0.3, false, "CY");
					m_OverlayPanel.m_PanelY.setGridSize(1, 1);
					m_Controller.adjustDistance(2.0, false, "CZ");
					m_Controller.adjustThickness(0.3, false, "CZ");
					m_OverlayPanel.m_PanelZ.setGridSize(1, 1);
				}
			}
				
			// Slice positions are applied last, after thickness and distance, and only when
			// non-negative, so a negative stored slice keeps the current one.
			if (curView.getSliceX() >= 0) {
				m_Controller.sliceChange("CX", curView.getSliceX(), false);
			}
			if (curView.getSliceY() >= 0) {
				m_Controller.sliceChange("CY", curView.getSliceY(), false);
			}
			if (curView.getSliceZ() >= 0) {
				m_Controller.sliceChange("CZ", curView.getSliceZ(), false);
			}

		} catch (Exception ex) {
			// Any other failure while applying the view is printed and the remaining steps are
			// skipped, but generation is still resumed below when requested.
			ex.printStackTrace(System.out);
		}

		if (notifyController)
			m_Controller.setGenerationState(getUIKey(), m_Selected);

	}
	
	/**
	 * Sub attributes carry their slice as view position 1000 plus the slice number; e.g. position
	 * 1003 restores the value for slice 3 of the panel named by the attribute's module key.
	 */
	private void setViewSubAttributes(CView3d view) {
		for (int attrib : SliceViewOptions.SLICEVIEWOPTS) {
			List<ViewAttrib> allAttribs = view.getViewAttributeList(attrib);
			for (ViewAttrib viewAttrib3d : allAttribs) {
				String panelKey = viewAttrib3d.getModuleKey();
				double value = viewAttrib3d.getDoubleValue();
				//Position is encoded as 1000 + slicenumber (1xxx)
				int slicenumber = viewAttrib3d.getViewPosition() - 1000;
				m_Controller.setStoredSubViewValue(slicenumber, attrib, value, panelKey);
			}
		}
	}

	/**
	 * Reacts to module switches. When this module becomes active it moves the shared renderer into
	 * the active layout, restores panel sizes and enables generation for each cube that has an
	 * image. When another module becomes active it disables generation for both cubes and, with
	 * rendering, removes the renderer's maximize actions and removes the renderer from the active
	 * layout.
	 */
	@Override
	public void moduleChangePerformed(ModuleChangeEvent event) {
		int nAction = event.getID();
		event.on();

		if (nAction == ModuleChangeEvent.MODULE_CHANGED) {

			m_Controller.setDefaultEditState(getUIKey());

			m_CurrentModel2D = null;

			if (m_RendereringEnabled) {
				if (event.getModuleKey() == getUIKey()) {
					m_PerspectiveButton.setSelected(false);

					if (m_OverlayViewEnabled) {
						m_OverlayPanel.addRendererPanel(m_RendererPanel);
					} else {
						m_SideBySidePanel.addRendererPanel(m_RendererPanel);
					}

                    // The first restore runs once and clears m_RestoringNeeded; the flag is set
                    // again before the second restore so later restore requests still work.
                    restorePanels(true, false);

					m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);

					m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
					m_Selected = true;
					m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(), 0);
					m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(1), 1);
					m_Controller.moduleVisible(getUIKey());

					// Sizes are computed only on the first activation; afterwards componentResized
					// keeps them current.
					if (m_FirstVisit) {
						setSizes();
						m_FirstVisit = false;
					}

					updateRendButtonStates();
					updateRendSliderValues();
					m_ProfaceObjGrp.updateProfaceButtonStates();
					updateRenderingPlaneVisibility();

                    m_RestoringNeeded = true;
                    restorePanels(false, true);
				} else {
					m_Selected = false;
					m_Controller.setGenerationState(getUIKey(), false, 0);
					m_Controller.setGenerationState(getUIKey(), false, 1);
					m_RestoringNeeded = true;
					m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
					if (m_OverlayViewEnabled) {
						m_OverlayPanel.remove(m_RendererPanel);
					} else {
						m_SideBySidePanel.remove(m_RendererPanel);
					}
				}
			} else {
				if (event.getModuleKey() == getUIKey()) {
					m_Selected = true;
					m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(), 0);
					m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(1), 1);
				} else {
					m_Selected = false;
					m_Controller.setGenerationState(getUIKey(), false, 0);
					m_Controller.setGenerationState(getUIKey(), false, 1);
				}
			}
		}
	}

	/**
	 * Dispatches image events: refreshing the views list, storing the last view (only with a
	 * second volume), clearing or opening a cube, resetting the overlay cursor, syncing sliders
	 * after a lookup table change, and syncing the resample combo after a thickness change.
	 */
	@Override
	public void imageChangePerformed(ImageChangeEvent event) {
		int nAction = event.getID();

		if (nAction == ImageChangeEvent.VIEWS_CHANGED) {

			updateViews();

		} else if (nAction == ImageChangeEvent.STORE_VIEW) {
			if (m_ImageController.imageAvailable(1)) {
				saveLastView();
			}

		} else if (nAction == ImageChangeEvent.CLEAR_IMAGE) {
			int cubeId = event.getCubeId();
			// Clearing the master removes all profaces and closes every section; clearing the
			// second volume disables its controls and returns both overlay settings to their
			// defaults, in the sliders and in the image controller, before the view is saved.
			if (cubeId == 0) {
				// remove all profaces
				m_ImageController.clearProfaceElements();
				m_ProfaceObjGrp.updateProfaces(null);
				// close all panels
				closeAllPanels();
			} else {
				m_EditDataButton.setEnabled(false);
				m_MinThresholdSlider.setEnabled(false);
				m_OverlayTransparencySlider.setEnabled(false);
				setMinThreshold(m_MinThresholdDefault);
				setOverlayTransparency(m_OverlayTransparencyDefault);
				m_ImageController.setTransparency(m_OverlayTransparencyDefault);
				m_ImageController.setMinThreshold(m_MinThresholdDefault);
				m_ImageController.lookupTableChanged();
				saveLastView();
				updateObjectBrowserSize();
			}
			// Controller data is cleared for whichever cube was cleared, after the UI has been
			// reset.
			m_Controller.clearData(getUIKey(), cubeId);

		} else if (nAction == ImageChangeEvent.OPEN_IMAGE || nAction == ImageChangeEvent.INIT_DONE) {
			int cubeId = event.getCubeId();
			if (cubeId > 0 ) {
				m_EditDataButton.setEnabled(true);
				
				// Threshold and transparency act on the overlay layout only, so they are enabled
				// only while the overlay switch is selected.
				if (m_OverlayViewButton.isSelected()){
					m_MinThresholdSlider.setEnabled(true);
					m_OverlayTransparencySlider.setEnabled(true);
				} else{
					m_MinThresholdSlider.setEnabled(false);
					m_OverlayTransparencySlider.setEnabled(false);
				}
				
				setMinThreshold(m_MinThresholdDefault);
				setOverlayTransparency(m_OverlayTransparencyDefault);
				m_ImageController.setTransparency(m_OverlayTransparencyDefault);
				m_ImageController.setMinThreshold(m_MinThresholdDefault);
				m_ImageController.lookupTableChanged();
				
				updateObjectBrowserSize();
			}
			setImageVisible(cubeId);
			if (m_RendererPanel != null) {
				updateRendButtonStates();
			}

			// Local setting 506 with value 1 switches rotation around the cross on; any other
			// value switches it off.
			int trackType = m_ImageController.getLocalSettingsValue(506, 0);
			m_Controller.rotateAroundCross(trackType == 1);

			// reopen default panels
			openDefaultPanels();
			
		}else if (nAction == ImageChangeEvent.RESET_CURSOR) {
			m_OverlayPanel.resetCursor();
		}else if (nAction == ImageChangeEvent.LOOKUP_TABLE_CHANGED) {
			// Controller window and level are divided by 16 for the sliders, the same scaling used
			// at startup.
			int newWindow = m_ImageController.getWindowValue()/16;
			int newLevel = m_ImageController.getLevelValue()/16;
			
			setWindow(newWindow);
			setLevel(newLevel);
			setSharpen(m_ImageController.getSharpen());
			m_Controller.lookupTableChanged(this.getUIKey());
		} else if (nAction == ImageChangeEvent.THICKNESS_CHANGE) {
			// The combo index is thickness minus 1, e.g. thickness 3 selects index 2 and sets the
			// controller to 3 voxels. It is changed only when it differs from the current index
			// and is not the last entry, with m_ResamplingAction detached so the change does not
			// trigger it.
			int slicesIndex = ((ImageController) event.getSource()).getThickness() - 1;
			if(slicesIndex != m_ComboResample.getSelectedIndex() && slicesIndex != m_ComboResample.getItemCount()-1) {
				m_ComboResample.removeActionListener(m_ResamplingAction);
				m_ComboResample.setSelectedIndex(slicesIndex);
				m_ComboResample.addActionListener(m_ResamplingAction);
				m_Controller.setThicknessInVoxels(getUIKey(), slicesIndex + 1);
			}
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// The inherited handling runs first; the branches below add only the compare-specific
		// reactions.
		super.actionModeChangePerformed(event);

		int id = event.getID();
		boolean on = event.on();

		// The default state selects cube editing and deselects data editing.
		if (id == ActionModeChangeEvent.DEFAULT_STATE) {
			m_PrevCubeEditMode = true;
			m_EditCubeButton.setSelected(m_PrevCubeEditMode);
			m_EditDataButton.setSelected(false);
		} else if (id == ActionModeChangeEvent.MAXIMIZE) {
			// Keys ending in U or L maximize the upper or lower half of the side-by-side layout
			// for any axis; the plain axis keys maximize the matching overlay panel.
			String key = event.getModuleKey();
			if (key.equals("CX"))
				m_OverlayPanel.maximizeX();
			else if (key.equals("CY"))
				m_OverlayPanel.maximizeY();
			else if (key.equals("CZ"))
				m_OverlayPanel.maximizeZ();
			else if (key.equals("CXU"))
				m_SideBySidePanel.maximizeUpper();
			else if (key.equals("CYU"))
				m_SideBySidePanel.maximizeUpper();
			else if (key.equals("CZU"))
				m_SideBySidePanel.maximizeUpper();
			else if (key.equals("CXL"))
				m_SideBySidePanel.maximizeLower();
			else if (key.equals("CYL"))
				m_SideBySidePanel.maximizeLower();
			else if (key.equals("CZL"))
				m_SideBySidePanel.maximizeLower();
		} else if (id == ActionModeChangeEvent.RESTORE) {
			restorePanels(false, true);
		} else if (id == ActionModeChangeEvent.ROTATE_AROUND_CROSS) {
			m_Orientations[0].setRotationAroundCross(on);
			m_Orientations[1].setRotationAroundCross(on);
		}
	}


	@Override
	public void sliceChangePerformed(SliceChangeEvent scEvent) {

		int id = scEvent.getID();

		// Only thickness changes for compare keys update the combo, and only when the event is not
		// in a change state and does not come from the panoramic slice controller.
		if (id == SliceChangeEvent.THICKNESS_CHANGE) {
			
			if (!Constant3D.keyOfCompare(scEvent.getKey())) {
				return;
			}

			if (!scEvent.getChangeState() && !(scEvent.getSource() instanceof SliceControllerPan)) {

				SliceController sC = (SliceController) scEvent.getSource();
				int actualValue = m_ComboResample.getSelectedIndex();
				// Each axis thickness becomes a combo index as thickness / pixel size - 1, rounded
				// to two digits; e.g. 0.6 mm with 0.2 mm pixels gives 2.
				double hValue = Double
					.valueOf(m_TwoDigitFormat.format(sC.getThickness("CZ") / sC.getPixelSize() - 1));
				double wValue = Double
					.valueOf(m_TwoDigitFormat.format(sC.getThickness("CX") / sC.getPixelSize() - 1));
				double dValue = Double
					.valueOf(m_TwoDigitFormat.format(sC.getThickness("CY") / sC.getPixelSize() - 1));
	
				// When all three axes agree, that index is selected, clamped to the last item;
				// when they differ the last item is selected. m_ResamplingAction is detached
				// during both changes so it is not triggered by them.
				if (hValue == wValue && hValue == dValue) {
					
					if (actualValue != hValue) {
						m_ComboResample.removeActionListener(m_ResamplingAction);
						if ((m_ComboResample.getItemCount() - 1) < hValue) {
							m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount() - 1);
						} else {
							m_ComboResample.setSelectedIndex((int)hValue);
						}
						m_ComboResample.addActionListener(m_ResamplingAction);
					}
				} else {
					m_ComboResample.removeActionListener(m_ResamplingAction);
					m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount() - 1);
					m_ComboResample.addActionListener(m_ResamplingAction);
				}
			}
		}
	}

	@Override
	public void setSizes() {
		componentResized(m_Img3DModule.getMaxSize());
	}

	/**
	 * Stores the new area, gives the panel FiFo its height and forces one restore while keeping
	 * m_RestoringNeeded as it was, so a resize does not change whether a later restore request is
	 * honoured.
	 */
	public void componentResized(Dimension d) {

		m_CenterPanelWidth = d.width;
		m_CenterPanelHeight = d.height;

		m_PanelFiFo.setMaxSize(m_CenterPanelHeight);

		boolean tmp = m_RestoringNeeded;

		m_RestoringNeeded = true;
		restorePanels(false, false);
		m_OverlayPanel.setSize(new Dimension(m_CenterPanelWidth, m_CenterPanelHeight));
		m_RestoringNeeded = tmp;

	}

	@Override
	public void openDefaultPanels() {
		// Opens sections by FiFo index in the order 0, 2, 1, 3, 4, 5.
		m_PanelFiFo.open(0);
		m_PanelFiFo.open(2);
		m_PanelFiFo.open(1);
		m_PanelFiFo.open(3);
		m_PanelFiFo.open(4);
		m_PanelFiFo.open(5);
	}


	@Override
	protected JPanel createRendPanel(boolean showRendererPanel) {
		JPanel rendPanel =PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		if (showRendererPanel){
			rendPanel.add(m_RendererPanel, BorderLayout.CENTER);
		}
		rendPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		return rendPanel;
	}

	@Override
	protected void updateRenderingPlaneVisibility() {
		// Plane visibility follows the three axis buttons, and the combined button is shown
		// selected only when all three are selected.
		m_RendererPanel.onShowComparePlanes(m_ButtonXPlane.isSelected(), 
		                                    m_ButtonYPlane.isSelected(), 
		                                    m_ButtonZPlane.isSelected());
		m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && 
		                             m_ButtonYPlane.isSelected() && 
		                             m_ButtonZPlane.isSelected());
	}

	public RendererPanelRT getRenderer(){
		if (m_RendererPanel != null) {
			return m_RendererPanel;
		}
		return null;
	}

	public Model2D getCurrentModel2D() {
		return m_CurrentModel2D;
	}

	//Delete annotations loaded from views
	public void deleteCurrentModel2D() {
		// Only models loaded from views are deleted: type 12 sub views are removed for cube 1
		// first, then the main view for cube 0.
		if (m_CurrentModel2D != null && m_CurrentModel2D.viewType()) {
			CView3d view = m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber());

			if (view != null) {
				List<CView3d> subviews = view.getSubViews();

				for (CView3d subview : subviews) {
					if (subview.getViewType() == 12) {
						deleteView(1, subview);
					}
				}
			}

			deleteView(0, view);
		}
	}

	@Override
	protected ArrayList<Integer> getVisiblePanelPositions(String key) {
		// A key other than CX, CY or CZ gives an empty list.
		ArrayList<Integer> visible = new ArrayList<Integer>();
		if (key.equals("CX"))
			visible = m_OverlayPanel.m_PanelX.getVisiblePanelPositions();
		else if (key.equals("CY"))
			visible = m_OverlayPanel.m_PanelY.getVisiblePanelPositions();
		else if (key.equals("CZ"))
			visible = m_OverlayPanel.m_PanelZ.getVisiblePanelPositions();

		return visible;
	}
	
    public void setVisible(boolean b) {
        super.setVisible(b);
    }

	/**
	 * Resets both cubes with generation switched off until the last line, then restores rendering
	 * defaults, lookup levels, resample index 2, 1 by 1 grids, zoom and overlay lines, and resumes
	 * generation only if this module is selected.
	 */
	@Override
	public void resetView() {
        m_Controller.setGenerationState(getUIKey(), false);

		m_Orientations[0].resetView(false);
		m_Orientations[0].cubeTurned(false);

		if (m_ImageController.imageAvailable(1)) {
			// These setValue calls go through the attached slider listeners, so the image
			// controller also receives the default threshold and transparency.
			m_OverlayTransparencySlider.setValue(m_OverlayTransparencyDefault);
			m_MinThresholdSlider.setValue(m_MinThresholdDefault);

			m_Controller.setGenerationState(getUIKey(), false, 1);
			m_Orientations[1].resetView(false);

			m_Orientations[1].cubeTurned(false);
			m_Orientations[1].dataTurned();
		}

		if (m_RendererPanel != null) {
			m_RendererPanel.resetCropRawImage();
			m_ImageController.setDefaultRendValues(0);
			m_ImageController.setDefaultRendValues(1);
			updateRendSliderValues();
			updateRendValues();
			m_RendererPanel.updateViewOperations();
			m_RendererPanel.update();
		}

		m_ImageController.setDefaultLevels();
		this.m_ComboResample.setSelectedIndex(2);
		m_Controller.setDefaultView(getUIKey());
		m_OverlayPanel.m_PanelX.setGridSize(1, 1);
		m_OverlayPanel.m_PanelY.setGridSize(1, 1);
		m_OverlayPanel.m_PanelZ.setGridSize(1, 1);

		m_Controller.setZoomMode(getUIKey(), true);
		m_Controller.showOverlay(getUIKey(), true);
		m_ButtonShowOLns.setSelected(true);
		m_ButtonZoom.setSelected(true);

		m_Controller.setGenerationState(getUIKey(), m_Selected);
	}

	public CImage getCurrentImage() {
		return m_ImageController.getCImage();
	}

	@Override
	protected void setImageVisible() {
		setImageVisible(0);
	}

	/**
	 * Reinitialises after a cube's image appears. For the master it updates the resample choices,
	 * refreshes the views list and opens the default sections; for either cube it resizes, resets
	 * data and orientation and reapplies stored views. Profaces are refreshed in every case, even
	 * without an image, and are created first when the list is null or empty.
	 */
	private void setImageVisible(int cubeId) {

		if (m_ImageController.imageAvailable(cubeId)) {
            m_Controller.setGenerationState(getUIKey(), false);

			if (cubeId == 0) {// master
				double pixelSize = m_ImageController.getCImage().getPixelSize_mm();

				if (pixelSize > 0) {
					int actualValue = m_ImageController.getThickness()-1;

					if (pixelSize != m_PixelSize) {
						m_PixelSize = pixelSize;

						setResamplingValues(actualValue, true);
					}else{
						setResamplingValues(actualValue, false);
					}
				}
				updateViews();
				this.openDefaultPanels();
				
			}
			
			setSizes();
			m_Controller.resetData(getUIKey());
			((CrossCubeOrientation) m_Orientations[cubeId]).resetResetOrientation();

            // Stored views are applied after the data and orientation reset, so a saved session
            // overrides the reset state.
            setStoredValues();

			m_Controller.setGenerationState(getUIKey(), m_Selected);
		}
        
		// in any case (image changed or removed) update profaces
		if (m_ImageController.getProfaceElements() == null 
			|| m_ImageController.getProfaceElements().size() == 0) {
			// if there are no proface elements so far
			// create them on demand
			m_ImageController.createProfaceElements();
		}
		m_ProfaceObjGrp.updateProfaces(m_ImageController.getProfaceElements());
	}

	@Override
	public void setDefaultEditState() {
		m_Controller.setDefaultEditState(getUIKey());
	}

	/**
	 * Builds a type 11 view from the master orientation with an empty name, this UI's attributes
	 * including rendering, and the orientation's own attributes, tagged with the current group.
	 * With a second volume a type 12 sub view holding only its orientation attributes is attached
	 * as sub image 1. setStoredValues later finds this view by type and group id.
	 */
	private void saveLastView() {
		CView3d v = m_Orientations[0].getView(this);
		v.setViewName("");
		v.setViewType(11);
		LinkedList<ViewAttrib> attribs = getViewAttributes(v.getViewID(), true);
		LinkedList<ViewAttrib> orient = v.getViewAttributes();
		if (orient != null) {
			attribs.addAll(orient);
		}
		v.setViewAttributes(attribs);
		v.setGroupID(m_ImageController.getCurrentGroupId());

		if (m_ImageController.imageAvailable(1)) {
			CView3d subView = m_Orientations[1].getView(this);

            subView.setViewName("");
			subView.setViewType(12);
			attribs = new LinkedList<ViewAttrib>();
			orient = subView.getViewAttributes();
			if (orient != null) {
				attribs.addAll(orient);
			}
			subView.setViewAttributes(attribs);
			subView.setGroupID(m_ImageController.getCurrentGroupId());

			v.setSubImageView(1, subView);
		}

		m_ImageController.addVoxelCubeView(0, v, 11);
	}

	/**
	 * Rebuilds the annotation and view browsers from the active image. Type 4 views of this module
	 * are paired with annotations, type 1 views with a compare key become user views, and the
	 * pairs go to the controller and the annotation browser. Nothing happens without an image.
	 */
	@Override
	public void updateViews() {
		CImage image = m_ImageController.getCImage();

		if (image == null) {
			return;
		}

		LinkedList<CAnnotation> annotations = image.getActiveCAnnotations();
		//Store annotations currently used in this view
		Hashtable<CView3d, CAnnotation> views = new Hashtable<CView3d, CAnnotation>();

		LinkedList<CView3d> viewlist = image.getActive3DViews();
		Vector<CView3d> viewlistFromUser = new Vector<CView3d>(); //Create the view list for ViewObjectBrowserGroup using Vector

		for (CView3d viewcpy : viewlist) {
			if (viewcpy.getViewType() == 4) {
				if (annotations != null) {
					int originatingAnnotation = viewcpy.getViewID();
					
					String[] viewName = viewcpy.getViewName().split(":");
					// Type 4 names need at least three colon-separated parts: annotation number,
					// module key and a third part that setViews shows as the label.
					if (viewName.length>2){
						String key = viewName[1];
						if (!Constant3D.keyOfCompareMain(key) && !key.equals(getUIKey())) {
							// skip views of other modules
							continue;
						}

						if (annotations != null) {
							int number = Integer.parseInt(viewName[0]);
							CAnnotation correspondingAnnotation = null;

							//First try comparing using viewID assigned to the annotation/view pair
							if (originatingAnnotation != 0) {
								// The first match is by the view ID stored on both the view and
								// the annotation; zero IDs never match.
								CAnnotation cTmp;
								int id2;
								for (Iterator<CAnnotation> a_Iter = annotations.iterator(); a_Iter.hasNext(); ) {
									cTmp = a_Iter.next();
									id2 = cTmp.getAnnotation().getViewID();

									if (id2 != 0 && originatingAnnotation == id2) {
										//Corresponding annotation found
										correspondingAnnotation = cTmp;
										break;
									}
								}
							}

							//No corresponding annotation was found using view ID method, try comparing by annotation number and updated time
							if (correspondingAnnotation == null) {
								CAnnotation cTmp;
								for (Iterator<CAnnotation> a_Iter = annotations.iterator(); a_Iter.hasNext(); ) {
									cTmp = a_Iter.next();

									// Annotations with status 3, the status given to duplicates
									// below, are never matched here.
									if (cTmp.getAnnotationNumber() == number && cTmp.getStatus() != 3 && cTmp.getAnnotation().getUpdatedDate() == viewcpy.getView3d().getUpdatedDate()) {
										correspondingAnnotation = cTmp;
										break;
									}
								}
							}
							// If an annotation with the same number is already paired, the new
							// view is not added; the earlier pair is removed from the map, the
							// earlier view and the current view get status 3 and the annotation is
							// marked deleted. A number seen for the first time is simply added.
							if (correspondingAnnotation != null) {
								//Remove duplicate (earlier entry)
								boolean newCandidate = true;
								CView3d toRemove = null;
								Set<CView3d> purge = views.keySet();
								for (Iterator<CView3d> purgeiter = purge.iterator(); purgeiter.hasNext(); ) {
									toRemove = purgeiter.next();
									if (views.get(toRemove).getAnnotationNumber() == correspondingAnnotation.getAnnotationNumber()) {
										//Same annotation number already present
										newCandidate = false;
										break;
									}
									// Cleared on every non-matching entry, so after the loop it is
									// non-null only when a duplicate number was found.
									toRemove = null;
								}
								if (newCandidate) {
									views.put(viewcpy, correspondingAnnotation);
								}
								if (toRemove != null) {
									views.remove(toRemove);
									toRemove.setStatus(3);
									correspondingAnnotation.setDeleted();
									viewcpy.setStatus(3);
								}
							}
						}
					}
				}
			} else if (viewcpy.getViewType() == 1){
				String[] viewName = viewcpy.getViewName().split(":");
				if (viewName.length>1) {
					if (Constant3D.keyOfCompare(viewName[1])) {
						viewlistFromUser.add(viewcpy);
					}
				}
			}
		}

		//Let's update the annotation object browser group here
		m_Controller.setAnnotations(getUIKey(), views);
		m_AnnotationObjBGrp.updateAnnotations(views);
		m_ViewObjBGrp.updateViews(viewlistFromUser);
		updateObjectBrowserSize();
	}

	/**
	 * With both volumes loaded, looks for a type 11 view of the current group that has a sub view
	 * for image 1 and applies it: the master first without notifying the controller, then the sub
	 * view with notification, so generation resumes once. A later match overrides an earlier one.
	 * If nothing is applied, the orientation is reset to the middle slices.
	 */
	public void setStoredValues() {
		boolean setMainView = true;
		if (m_ImageController.imageAvailable(0) && m_ImageController.imageAvailable(1)) {

			//Set view for this groupid
			LinkedList<CView3d> views = m_ImageController.getViews(0, true);
			int groupID = m_ImageController.getCurrentGroupId();

			if (views != null) {
				CView3d viewcpy;
				for (Iterator<CView3d> a_Iter = views.iterator(); a_Iter.hasNext(); ) {
                    viewcpy = a_Iter.next();
					if (viewcpy.getViewType() == 11 && viewcpy.getGroupID() == groupID) {
						if (viewcpy.hasSubImageViews(1)) {
							setView(0, viewcpy, false, true);
							setView(1, viewcpy.getSubImageView(1), true, false);
							setMainView = false;
						}
					}
				}
			}
		}
        if(setMainView){
            onResetOrientation();
        }
	}

	@Override
	public int[] getLookupTable() {
		return m_ImageController.getRGBLookupTable();
	}

	/**
	 * Rebuilds the table from the controller's current window and level and tells the controller
	 * under this UI key; the image controller's lookupTableChanged is not called here.
	 */
	@Override
	public void refreshLookupTable() {
		int newWindow = m_ImageController.getWindowValue();
		int level = m_ImageController.getLevelValue();
		m_ImageController.updateLookupTable(newWindow, level);
		m_Controller.lookupTableChanged(getUIKey());
	}

	@Override
	public boolean reReconstruct() {
		return m_ReReconstruct;
	}

	@Override
	public boolean useHUCorrection() {
		return m_HUCorrection;
	}

	@Override
	public ActionController getController() {
		return m_Controller;
	}

	
	@Override
	public void lookupTableChanged() {			
		m_Controller.lookupTableChanged(getUIKey());
	}

	/**
	 * Matching is by substring in X, Y, Z order, so keys such as CX or CXU resolve to the overlay
	 * X panel; a key containing none of these letters throws IllegalArgumentException.
	 */
	public SlicePanel getPanel(String panelKey) {

		if (panelKey.contains("X")) {
			return (SlicePanel) m_OverlayPanel.m_PanelX.getPanel();
		} else if (panelKey.contains("Y")) {
			return (SlicePanel) m_OverlayPanel.m_PanelY.getPanel();
		}else if (panelKey.contains("Z")) {
			return (SlicePanel) m_OverlayPanel.m_PanelZ.getPanel();
		}

		throw new IllegalArgumentException();
	}

	/**
	 * Directions are compared by identity with the CubeOrientation constants; any other object
	 * throws IllegalArgumentException.
	 */
	@Override
	public SlicePanel getPanel(Object dir) {

		if (dir == CubeOrientation.DIR_X) {
			return (SlicePanel) m_OverlayPanel.m_PanelX.getPanel();
		}

		if (dir == CubeOrientation.DIR_Y) {
			return (SlicePanel) m_OverlayPanel.m_PanelY.getPanel();
		}

		if (dir == CubeOrientation.DIR_Z) {
			return (SlicePanel) m_OverlayPanel.m_PanelZ.getPanel();
		}

		throw new IllegalArgumentException();
	}

	@Override
	public int getSlice(Object dir) {

		if (dir == CubeOrientation.DIR_X) {
			return m_OverlayPanel.m_PanelX.getSlice();
		}

		if (dir == CubeOrientation.DIR_Y) {
			return m_OverlayPanel.m_PanelY.getSlice();
		}

		if (dir == CubeOrientation.DIR_Z) {
			return m_OverlayPanel.m_PanelZ.getSlice();
		}

		throw new IllegalArgumentException();
	}

	@Override
	public int getHelpCode() {
		return 540;
	}
	
	/**
	 * Selected, pressed and rollover-selected states share the second icon, and the button is
	 * sized exactly to the first icon.
	 */
	public static AbstractButton createButton(ImageIcon icon1, ImageIcon icon2, ImageIcon icon3, String tooltip, boolean isToggleButton) {
		AbstractButton button;
        if (isToggleButton) {
            button = new JToggleButton();
        } else {
            button = new JButton();
        }
        button.setAlignmentY(Component.TOP_ALIGNMENT);
        button.setIcon(icon1);
        button.setSelectedIcon(icon2);
        button.setPressedIcon(icon2);
        button.setRolloverIcon(icon3);
        button.setRolloverSelectedIcon(icon2);
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);

        LayoutTools.setComponentSize(button, icon1.getIconWidth(), icon1.getIconHeight());
        if (tooltip != null) {
            button.setToolTipText(tooltip);
        }

        return button;

	}

	/**
	 * Creates the adjust buttons: overlay lines and zoom toggles that start selected, a histogram
	 * toggle, the exclusive cube and data edit toggles when a module exists, and a soft reset. All
	 * of them are also added to the popup list right after the section label.
	 */
	@Override
	protected JPanel createAdjustButtonPanel() {
		JPanel buttonPanel = null;
		boolean toggle = true;
		int itemsPerRow = 1;

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		//Overlay mode is default
		toggle = true;
		AbstractButton overlayButton = ButtonFactory.createButton(
			new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					boolean isSelected = ((AbstractButton) ae.getSource()).isSelected();
					// Switching overlay lines off passes null so every exclusive button is
					// deselected.
					if (!isSelected) {
						// unselect exclusive buttons if switching overlay mode off
						unselectOtherExclusiveButtons(null);
					}
					m_Controller.showOverlay(getUIKey(), isSelected);
				}
			},
			ResImg3D.loadIcon("i_show_orient_lines.png"), 
			ResImg3D.loadIcon("i_show_orient_lines_s.png"), 
			ResImg3D.loadIcon("i_show_orient_lines_h.png"),
			ResImg3D.TIP_SHOW_ANNOS,
			toggle,
			"toggle overlay"
		);
		m_ButtonShowOLns = (JToggleButton) overlayButton;
		m_ButtonShowOLns.setSelected(true);
		buttonList.add(overlayButton);

		AbstractButton zoomButton = ButtonFactory.createButton(
			new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					m_Controller.setZoomMode(getUIKey(), ((AbstractButton) ae.getSource()).isSelected());
				}
			},
			ResImg3D.loadIcon("i_zoom.png"),
			ResImg3D.loadIcon("i_zoom_s.png"),
			ResImg3D.loadIcon("i_zoom_h.png"),
			ResImg3D.TIP_ZOOM_MODE, 
			toggle,
			"zoom"
		);
		m_ButtonZoom = (JToggleButton) zoomButton;
		m_ButtonZoom.setSelected(true);
		buttonList.add(zoomButton);
		
		itemsPerRow = 1;
		toggle=true;
		// create histogram button
		AbstractButton histogramButton = ButtonFactory.createButton(
			new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					onHistogramDialog();
				}
			},
			ResImg.loadIcon("i_measure_histogram.png"),
			ResImg.loadIcon("i_measure_histogram_s.png"),
			ResImg.loadIcon("i_measure_histogram_h.png"),
			ResImg.L_TB_3DH_ADJUST_LEVELS, toggle,
			"m_HistogramDlgButton"
		);
		histogramButton.setSelected(false);
		m_HistogramDlgButton = (JToggleButton) histogramButton;
		buttonList.add(histogramButton);

		if (m_Img3DModule != null) {

			// toggle button for switching between
			// move rotate volume data and move rotate volume cube
			AbstractAction a = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// Cube editing first turns data editing of cube 1 off, then applies the
					// toggle's state to cube 0's cube editing.
					JToggleButton tmp = (JToggleButton) ae.getSource();
					m_Controller.setDataEditMode(getUIKey(), false, 1);
					m_Controller.setCubeEditMode(getUIKey(), tmp.isSelected(), 0);
					unselectOtherExclusiveButtons(m_EditCubeButton);
				}
			};
			
			AbstractButton editCubeButton = ButtonFactory.createButton(
				a,
				ResImg3D.loadIcon("i_edit_cube_pos.png"), 
				ResImg3D.loadIcon("i_edit_cube_pos_s.png"),
				ResImg3D.loadIcon("i_edit_cube_pos_h.png"),
				ResImg3D.TIP_MOVE_ROTATE_VOLUME, 
				true, 
				"m_EditCubesButton"
			);
			
			editCubeButton.setSelected(true);
			buttonList.add(editCubeButton);
			m_EditCubeButton = (JToggleButton) editCubeButton;
			m_ExclusiveButtons.add(m_EditCubeButton);

			AbstractAction dataEditAction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					JToggleButton btn = (JToggleButton) ae.getSource();
					onDataEditMode(1);
				}
			};
			AbstractButton editDataButton = ButtonFactory.createButton(
				dataEditAction,
				ResImg3D.loadIcon("i_edit_data_pos.png"),
				ResImg3D.loadIcon("i_edit_data_pos_s.png"), 
				ResImg3D.loadIcon("i_edit_data_pos_h.png"),
				ResImg3D.TIP_MOVE_ROTATE_VOLUME_2, 
				true, 
				"m_EditCubeButton"
			);
			buttonList.add(editDataButton);
			m_EditDataButton = (JToggleButton) editDataButton;
			// Data editing starts disabled; opening a second volume enables it and clearing that
			// volume disables it again.
			m_EditDataButton.setEnabled(false);
			m_ExclusiveButtons.add(m_EditDataButton);
		}
		
		// soft reset button
		AbstractAction a = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				onResetOrientation();
			}
		};


		toggle = false;
		m_SoftResetButton = ButtonFactory.createButton(
			a, 
			ResImg3D.loadIcon("i_soft_reset.png"),
			ResImg3D.loadIcon("i_soft_reset_s.png"), 
			ResImg3D.loadIcon("i_soft_reset_h.png"), 
			ResImg3D.L_RESET_ORIENTATION, toggle, "m_SoftResetButton");
		m_SoftResetButton.setSelected(false);
		buttonList.add(m_SoftResetButton);
		
		buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		UITools.addButtonsToPanel(buttonPanel, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);

		buttonPanel.setOpaque(false);
		buttonPanel.setAlignmentX(0.5f);

		m_PopupButtonList.add(new String(ResImg3D.L_ADJUST));
		m_PopupButtonList.addAll(buttonList);

		return buttonPanel;
	}

	/**
	 * The null checks let this run whether or not these buttons were ever created.
	 */
	public void hideButtonsFromViewer() {
		if (m_ResliceDlgButton != null) {
			m_ResliceDlgButton.setVisible(false);
		}
		if (m_3DFilterButton != null) {
			m_3DFilterButton.setVisible(false);
		}
	}

	
	protected JPanel createGeneralPanel() {
		LinkedList<AbstractButton> buttonList = createGeneralButtons();

		JPanel genPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		genPanel.setOpaque(false);
		genPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		genPanel.setAlignmentX(0.5f);

		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		UITools.addButtonsToPanel(buttonPanel, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);

		buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		genPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(0.5f);

		return genPanel;
	}

	/**
	 * Stacks the thickness combo, the inherited sliders followed by the overlay threshold and
	 * transparency sliders, and the adjust buttons. Both overlay sliders start disabled until a
	 * second volume is opened in the overlay layout.
	 */
	@Override
	protected JPanel createAdjustPanel() {
		JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setOpaque(false);
		adjustPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		adjustPanel.setAlignmentX(0.5f);

		JPanel thicknessPanel = this.createThicknessComboPanel();
		adjustPanel.add(thicknessPanel);

		JPanel sliderPanel = this.createAdjustPanelSliders();

		JPanel minThresholdSliderPanel = PanelFactory.createSliderPanel("d_threshold_up.png",m_MinThresholdSlider, m_MinThresholdLabel);
		m_MinThresholdLabel.setFont(PanelFactory.m_SmallFont);
		m_MinThresholdSlider.setEnabled(false);
		
		JPanel transparencySliderPanel = PanelFactory.createSliderPanel("transparency-slider.png", m_OverlayTransparencySlider, m_OverlayTransparencyLabel);
		m_OverlayTransparencyLabel.setFont(PanelFactory.m_SmallFont);
		m_OverlayTransparencySlider.setEnabled(false);
		
		m_MinThresholdSlider.setToolTipText(ResImg3D.TIP_ADJUST_OVERLAY_THRESHOLD);
		m_OverlayTransparencySlider.setToolTipText(ResImg3D.TIP_ADJUST_OVERLAY_TRANSPARENCY);

		sliderPanel.add(Box.createRigidArea(new Dimension(0, 2)));

		sliderPanel.add(minThresholdSliderPanel);
		sliderPanel.add(Box.createRigidArea(new Dimension(0, 2)));
		sliderPanel.add(transparencySliderPanel);

		adjustPanel.add(sliderPanel);
		adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));

		JPanel buttonPanel = this.createAdjustButtonPanel();

		adjustPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(0.5f);

		return adjustPanel;
	}
	
	/**
	 * Moves slider and label with the change listener detached, so the image controller is not
	 * told; callers that need the controller updated call it themselves, as imageChangePerformed
	 * does. Nothing happens when the value is unchanged.
	 */
	public void setMinThreshold(int minimum) {
		if (m_MinThresholdSlider.getValue() != minimum) {
			m_MinThresholdSlider.removeChangeListener(m_MinThresholdSliderChangeListener);
			m_MinThresholdSlider.setValue(minimum);
			updateMinThresholdLabel();
			m_MinThresholdSlider.addChangeListener(m_MinThresholdSliderChangeListener);
		}
	}
	
	public void setOverlayTransparency(int transparency) {
		if (m_OverlayTransparencySlider.getValue() != transparency) {
			m_OverlayTransparencySlider.removeChangeListener(m_OverlayTransparencySliderChangeListener);
			m_OverlayTransparencySlider.setValue(transparency);
			updateOverlayTransparencyLabel();
			m_OverlayTransparencySlider.addChangeListener(m_OverlayTransparencySliderChangeListener);	
		}
	}
	
	protected int updateMinThresholdLabel() {
		int minimum = m_MinThresholdSlider.getValue();
		m_MinThresholdLabel.setText(Integer.toString(minimum));
		return minimum;
	}
	/**
	 * Converts 0 to 255 into a truncated percentage for the label; e.g. 200 shows 78%.
	 */
	protected int updateOverlayTransparencyLabel() {
		int transparency = m_OverlayTransparencySlider.getValue();
		m_OverlayTransparencyLabel.setText(Integer.toString(transparency*100/0xFF) + "%");
		return transparency;
	}

	@Override
	protected JPanel createAnnotationToolPanel() {

		LinkedList<AbstractButton> buttonList = createAnnotationButtons();

		JPanel genPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		genPanel.setOpaque(false);
		genPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		genPanel.setAlignmentX(0.5f);

		m_PopupAnnotationButtonList.addAll(buttonList);

		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		UITools.addButtonsToPanel(buttonPanel, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);

		buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		genPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(0.5f);

		return genPanel;
	}

	/**
	 * Creates the two layout switches, the add-volume button and the three axis toggles of the
	 * side-by-side layout. The layout switches deselect each other by hand; a click that selects
	 * one moves the renderer, swaps the visible layout and enables the controls that belong to it,
	 * while a click that deselects does nothing else.
	 */
	protected LinkedList<AbstractButton> createGeneralButtons() {
		boolean toggle=true;
		int i=1;

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		toggle=true;
		i=1;
		
		AbstractButton overlayViewButton = ButtonFactory.createButton(
				new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						if (((AbstractButton) ae.getSource()).isSelected()) {
							m_SideBySideViewButton.setSelected(false);

							if (m_RendereringEnabled) {
								m_SideBySidePanel.removeRendererPanel(m_RendererPanel);
								m_OverlayPanel.addRendererPanel(m_RendererPanel);
							}

							m_OverlayViewEnabled = true;
							m_OverlayPanel.setVisible(true);
							m_SideBySidePanel.setVisible(false);
							
							m_SagittalViewButton.setEnabled(false);
							m_CoronalViewButton.setEnabled(false);
							m_AxialViewButton.setEnabled(false);
							
							m_OverlayTransparencySlider.setEnabled(true);
							m_MinThresholdSlider.setEnabled(true);

							if (m_RendereringEnabled) {
								m_RendererPanel.updateJava3D();
							}

							// Generation state is updated on a later turn of the event queue,
							// after the layout change made in this handler has been processed.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									//now update gen status of panels
									m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(), 0);
									m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(1), 1);
								}
							});
						}
					}
				},
				ResImg3D.loadIcon("i_superimpose_switch_4.png"),
				ResImg3D.loadIcon("i_superimpose_switch_4_s.png"),
				ResImg3D.loadIcon("i_superimpose_switch_4_h.png"),
				 ResImg3D.L_COMPARE_OVERLAY_VIEW, toggle, "m_SideBySideView"
		);
		m_OverlayViewButton = (JToggleButton) overlayViewButton;
		overlayViewButton.setSelected(true);
		m_OverlayViewEnabled = true;
		buttonList.add(overlayViewButton);

		toggle=true;
		i=1;
		
		AbstractButton sideBySideViewButton = ButtonFactory.createButton(
				new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						if (((AbstractButton) ae.getSource()).isSelected()) {
							m_OverlayViewButton.setSelected(false);
							if (m_RendereringEnabled) {
								m_OverlayPanel.removeRendererPanel(m_RendererPanel);
								m_SideBySidePanel.addRendererPanel(m_RendererPanel);
							}

							m_OverlayViewEnabled = false;
							m_OverlayPanel.setVisible(false);
							m_SideBySidePanel.setVisible(true);
							
							m_SagittalViewButton.setEnabled(true);
							m_CoronalViewButton.setEnabled(true);
							m_AxialViewButton.setEnabled(true);
							
							m_OverlayTransparencySlider.setEnabled(false);
							m_MinThresholdSlider.setEnabled(false);
							
							if (m_RendereringEnabled) {
								m_RendererPanel.updateJava3D();								
							}

							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									//now update gen status of panels
									m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(), 0);
									m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(1), 1);
								}
							});
						}
					}
				},
				ResImg3D.loadIcon("i_superimpose_switch_3.png"),
				ResImg3D.loadIcon("i_superimpose_switch_3_s.png"),
				ResImg3D.loadIcon("i_superimpose_switch_3_h.png"),
				ResImg3D.L_COMPARE_SIDE_BY_SIDE_VIEW, toggle, "m_SideBySideView"
		);
		m_SideBySideViewButton = (JToggleButton) sideBySideViewButton;
		sideBySideViewButton.setSelected(false);
		buttonList.add(sideBySideViewButton);

		toggle=false;
		i=0;
		
		buttonList.add(ButtonFactory.createButton(
				new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						importVolume();
					}
				},
				ResImg3D.loadIcon("i_add_volume.png"),
				ResImg3D.loadIcon("i_add_volume_s.png"),
				ResImg3D.loadIcon("i_add_volume_h.png"),
				ResImg3D.L_COMPARE_ADD_VOLUME, toggle, "m_AddVolume"
		));

		toggle=true;
		i=1;
		
		AbstractButton sagittalViewButton = ButtonFactory.createButton(
				new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						if (((AbstractButton) ae.getSource()).isSelected()) {
							m_SideBySidePanel.setSagittal();
							m_CoronalViewButton.setSelected(false);
							m_AxialViewButton.setSelected(false);

							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									//now update gen status of panels
									m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(), 0);
									m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(1), 1);
								}
							});
						}
					}
				},
				ResImg3D.loadIcon("i_compare_sagittal.png"),
				ResImg3D.loadIcon("i_compare_sagittal_s.png"),
				ResImg3D.loadIcon("i_compare_sagittal_h.png"),
				ResImg3D.L_COMPARE_SAGITTAL_VIEW, toggle, "m_SagittalView"
		);
		m_SagittalViewButton = (JToggleButton) sagittalViewButton;
		sagittalViewButton.setSelected(false);
		buttonList.add(sagittalViewButton);

		toggle=true;
		i=1;
		
		AbstractButton coronalViewButton = ButtonFactory.createButton(
				new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						if (((AbstractButton) ae.getSource()).isSelected()) {
							m_SideBySidePanel.setCoronal();
							m_SagittalViewButton.setSelected(false);
							m_AxialViewButton.setSelected(false);

							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									//now update gen status of panels
									m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(), 0);
									m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(1), 1);
								}
							});
						}
					}
				},
				ResImg3D.loadIcon("i_compare_coronal.png"),
				ResImg3D.loadIcon("i_compare_coronal_s.png"),
				ResImg3D.loadIcon("i_compare_coronal_h.png"),
				ResImg3D.L_COMPARE_CORONAL_VIEW, toggle, "m_CoronalView"
		);
		m_CoronalViewButton = (JToggleButton) coronalViewButton;
		coronalViewButton.setSelected(false);
		buttonList.add(coronalViewButton);

		toggle=true;
		i=1;
		
		AbstractButton axialViewButton = ButtonFactory.createButton(
				new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						if (((AbstractButton) ae.getSource()).isSelected()) {
							m_SideBySidePanel.setAxial();
							m_SagittalViewButton.setSelected(false);
							m_CoronalViewButton.setSelected(false);

							// Unlike the sagittal and coronal switches, the axial switch marks
							// both cubes as turned on the later event turn instead of updating
							// generation state.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									//now mark both cubes as turned
									m_Orientations[0].cubeTurned(false);
									m_Orientations[1].cubeTurned(false);
								}
							});
						}
					}
				},
				ResImg3D.loadIcon("i_compare_axial.png"),
				ResImg3D.loadIcon("i_compare_axial_s.png"),
				ResImg3D.loadIcon("i_compare_axial_h.png"),
				 ResImg3D.L_COMPARE_AXIAL_VIEW, toggle, "m_AxialView"
		);
		m_AxialViewButton = (JToggleButton) axialViewButton;
		axialViewButton.setSelected(true);
		buttonList.add(axialViewButton);

		// Axis toggles stay disabled while the overlay layout is active; only the side-by-side
		// switch enables them.
		m_SagittalViewButton.setEnabled(false);
		m_CoronalViewButton.setEnabled(false);
		m_AxialViewButton.setEnabled(false);
		
		return buttonList;
	}
	
	/**
	 * Needs a master image. With a second volume already loaded, the options dialog warns that the
	 * previous fitting will be lost. A grouped master first tries to read each sub image from the
	 * database; if at least one read succeeds no dialog is shown.
	 */
	public void importVolume() {
		if (!m_ImageController.imageAvailable(0)) {
			return;
		}
		if (m_ImageController.imageAvailable(1)) {
			importOptions(true);
		} else {
			if (m_ImageController.masterImageIsGrouped()) {
				int[] slaveIds = m_ImageController.getSubImageIds();
				if (slaveIds != null) {
					boolean aGroupsMemberIsAvailable = false;
					for (int i = 0; i < slaveIds.length; i++) {
						boolean success = m_Img3DModule.readSubImageFromDB(slaveIds[i]);
						if (success) {
							aGroupsMemberIsAvailable = true;
						}
					}
					if (aGroupsMemberIsAvailable) {
						return;
					} else {
						importOptions(false);
					}
				} else {
					importOptions(false);
				}
			} else {
				importOptions(false);
			}
		}
	}
	
	/**
	 * Offers manual fitting, the fitting tool or cancel; any other result, including closing the
	 * dialog, does nothing. Without closed images of this patient only a message is shown.
	 */
	private void importOptions(boolean previousFittingWillBeLost) {
		Vector<ImageInfo> energyMeasures = m_ImageController.getClosedImagesOfThisPatient();
		if (energyMeasures.size() == 0) {
			JOptionPane.showMessageDialog(this, ResImg3D.L_NO_IMAGES_TO_FIT, ResImg3D.L_NEW_FITTING, JOptionPane.INFORMATION_MESSAGE, null);
			return;
		}

		String fitImanuallys = ResImg3D.L_FIT_MANUALLY;
		String byFittingTool = ResImg3D.L_USE_FITTING_TOOL;
		String cancel = ResImg.L_CANCEL;

		String[] options = {fitImanuallys, byFittingTool, cancel};
		int expertDiag = JOptionPane.showOptionDialog(this, (previousFittingWillBeLost ? ResImg3D.L_PREVIOUS_FITTING_WILL_BE_LOST : null), ResImg3D.L_NEW_FITTING, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		//manually Fit first option selected
		if (expertDiag == 0) {
			importWithoutFitting(energyMeasures);
		}
		//By Fitting-Tool second
		else if (expertDiag == 1) {
			openImportVolumeDialog();
		} else {
			return;
		}
	}
	
	/**
	 * Loads the chosen image as cube 1 only when the selection dialog returns 0. An image that
	 * already belongs to a group is not loaded; the user is offered that group's master instead.
	 */
	private void importWithoutFitting(final Vector<ImageInfo> energyMeasures) {
		VolumeSelectionDlg volumeSelDlg = new VolumeSelectionDlg(null, m_Img3DModule, energyMeasures);
		volumeSelDlg.setPreferredSize(new Dimension(400, 400));
		volumeSelDlg.setMinimumSize(new Dimension(400, 400));
		volumeSelDlg.setVisible(true);
		if (volumeSelDlg.getReturnValue() == 0) {
			// Zero popup and decide delays make the monitor appear at once; the progress values
			// are fixed steps.
			ProgressMonitor monitor = new ProgressMonitor(this, ResImg3D.MSG_READING_IMAGE, ResImg.L_PLEASE_WAIT + "...", 0, 100);
			monitor.setMillisToPopup(0);
			monitor.setMillisToDecideToPopup(0);
			monitor.setProgress(1);
			CImage img = volumeSelDlg.getSelectedImage();

			monitor.setProgress(50);
			if (img != null) {
				// check if this image is already part of a group
				CImageGroup group = m_ImageController.getCommonImageGroup(img.getImageID());
				if (group == null) {
					m_ImageController.removeImageFromCurrentGroup(m_ImageController.getImageID(1));
					m_ImageController.setCImage(null, 1);
					m_ImageController.clearImage(1);
					// The new image's data is scaled by its pixel size relative to the master's;
					// e.g. 0.3 mm against 0.2 mm gives a ratio of 1.5, while equal sizes skip
					// scaling.
					double ratio = img.getPixelSize_mm() / m_ImageController.getCImage(0).getPixelSize_mm();

					m_ImageController.setCImage(img, 1);

					if (ratio != 1.0d) {
						m_ImageController.scaleData(ratio, 1);
						monitor.setProgress(50);
					}
					m_ImageController.setComparePseudoColors(PseudoColors.getDefaultPseudoColors(1));
					m_ImageController.setComparePseudoPoints(PseudoColors.getDefaultPseudoPointsFor3D());

					m_ImageController.openImage(1);
					monitor.setProgress(70);
					// reset all transformations
					CrossCubeOrientation cco = m_ImageController.getCompareOrientations()[1];
					// The identity transform clears any earlier fitting of cube 1 before the view
					// is reset and data editing starts for that cube.
					javax.vecmath.Matrix4d i = new Matrix4d();
					i.setIdentity();
					cco.setCompareTfx(i);
					resetView();
					monitor.setProgress(90);
					onDataEditMode(1);
				} else {
					onAlreadyFitted(group);
				}
			}
			if (monitor != null) {
				monitor.close();
			}
		}
	}
	
	/**
	 * Choosing the first option switches the module to the group's master image; cancel leaves
	 * everything as it is.
	 */
	public void onAlreadyFitted(CImageGroup group) {
		String open = RxText.L_OPEN;
		String cancel = ResImg.L_CANCEL;
		String[] options = {open, cancel};
		int expertDiag = JOptionPane.showOptionDialog(this, ResImg3D.L_THESE_IMAGES_ARE_ALREADY_FITTED, ResImg3D.L_IMAGES_ARE_ALREADY_FITTED, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (expertDiag == 0) {
			int masterImageId = group.getMasterImageId();
			m_Img3DModule.setSelectedWithImage(masterImageId);
		}
	}
	
	/**
	 * Selects data editing for the given cube and deselects the other exclusive buttons, keeping
	 * the toggle state in line with the controller.
	 */
	private void onDataEditMode(int id) {
		m_Controller.setDataEditMode(getUIKey(), true, id);
		m_EditDataButton.setSelected(true);
		unselectOtherExclusiveButtons(m_EditDataButton);
	}
	
	private void openImportVolumeDialog() {
		ImportCompareVolumeDialog dlg = new ImportCompareVolumeDialog(
			m_Img3DModule,
			m_RendererPanel,
			this,
			m_ImageController,
			this.m_DialogOwner,
			ResImg3D.L_IMPORT_IMAGE,
			true
		);
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
		// The renderer's switches are refreshed once setVisible returns.
		m_RendererPanel.updateSwitches();
		dlg = null;
	}
	
	/**
	 * Resets cube 1's fitting transform to the identity and resets the view, the same steps
	 * importWithoutFitting takes after loading.
	 */
	public void pressedFB() {
		CrossCubeOrientation cco = m_ImageController.getCompareOrientations()[1];
		javax.vecmath.Matrix4d i = new Matrix4d();
		i.setIdentity();
		cco.setCompareTfx(i);
		resetView();
	}

	/**
	 * Length, angle, text and arrow are exclusive toggles passing measure types 2, 1, 4 and 5 to
	 * onMeasureMode; delete removes the current model only when it came from a view or has type 2.
	 */
	protected LinkedList<AbstractButton> createAnnotationButtons() {
		boolean toggle=true;

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();


		// create measure length button
		AbstractAction a = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				unselectOtherExclusiveButtons((AbstractButton) ae.getSource());
				onMeasureMode(m_ButtonMeasureLength.isSelected(), 2);
			}
		};
		m_ButtonMeasureLength = (JToggleButton) ButtonFactory.createButton(
			a,
			ResImg.loadIcon("i_measure_lengthl.png"),
			ResImg.loadIcon("i_measure_lengthl_s.png"),
			ResImg.loadIcon("i_measure_lengthl_h.png"),
			ResImg3D.TIP_MEASURE_LENGTH, toggle,
			"m_ButtonMeasureLength"
		);
		buttonList.add(m_ButtonMeasureLength);
		m_ExclusiveButtons.add(m_ButtonMeasureLength);


		// create measure angle button
		a = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				unselectOtherExclusiveButtons((AbstractButton) ae.getSource());
				onMeasureMode(m_ButtonMeasureAngle.isSelected(), 1);
			}
		};
		m_ButtonMeasureAngle = (JToggleButton) ButtonFactory.createButton(
			a,
			ResImg.loadIcon("i_measure_anglel.png"),
			ResImg.loadIcon("i_measure_anglel_s.png"),
			ResImg.loadIcon("i_measure_anglel_h.png"), 
			ResImg3D.TIP_MEASURE_ANGLE, 
			toggle, 
			"m_ButtonMeasureAngle"
		);
		buttonList.add(m_ButtonMeasureAngle);
		m_ExclusiveButtons.add(m_ButtonMeasureAngle);


		// create text button
		a = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				unselectOtherExclusiveButtons((AbstractButton) ae.getSource());
				onMeasureMode(m_DrawTextButton.isSelected(), 4);
			}
		};
		m_DrawTextButton = (JToggleButton) ButtonFactory.createTbButton(
			a,
			ResImg.loadIcon("i_draw_text.png"),
			ResImg.loadIcon("i_draw_text_h.png"),
			ResImg.loadIcon("i_draw_text_s.png"),
			ResImg.TIP_DRAW_TEXT, toggle
		);
		buttonList.add(m_DrawTextButton);
		m_ExclusiveButtons.add(m_DrawTextButton);


		// create arrow button
		a = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				unselectOtherExclusiveButtons((AbstractButton) ae.getSource());
				onMeasureMode(m_DrawArrowButton.isSelected(), 5);
			}
		};
		m_DrawArrowButton = (JToggleButton) ButtonFactory.createButton(
			a,
			ResImg3D.loadIcon("i_arrow_text.png"),
			ResImg3D.loadIcon("i_arrow_text_s.png"),
			ResImg3D.loadIcon("i_arrow_text_h.png"),
			ResImg.TIP_DRAW_ARROW, 
			toggle, 
			"m_DrawArrowButton"
		);
		
		buttonList.add(m_DrawArrowButton);
		m_ExclusiveButtons.add(m_DrawArrowButton);


		// create button ButtonDeleteAnno
		a = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				if (m_CurrentModel2D != null && 
					(m_CurrentModel2D.viewType() || m_CurrentModel2D.getType() == 2 )) {
					deleteCurrent();
				}
			}
		};
		m_ButtonDeleteAnno = (JButton) ButtonFactory.createButton(
			a,
			ResImg.loadIcon("i_delete_selected.png"),
			ResImg.loadIcon("i_delete_selected_s.png"),
			ResImg.loadIcon("i_delete_selected_h.png"),
			ResImg.L_DELETE,
			false,
			"DeleteAnnotation"
		);

		buttonList.add(m_ButtonDeleteAnno);
		return buttonList;
	}

	/**
	 * Builds the views popup. Type 4 views named number:key:label are grouped by axis key or this
	 * UI key, with the axis name added to the label; type 1 views form the user group, limited to
	 * this UI key when the name has a key. Groups are added in the order user, CY, CX, CZ, own
	 * key. In deletable mode items delete their view instead of applying it.
	 */
	@Override
	public void setViews(final LinkedList<CView3d> viewList, JPopupMenu cubeViewPopupMenu, final boolean deletableOnly) {
		JRadioButtonMenuItem viewItem;
		String name = null;
		String type = null;
		Action l_Action;
		Hashtable<String, Vector<JRadioButtonMenuItem>> itemHash = new Hashtable<String, Vector<JRadioButtonMenuItem>>();
		for (Iterator<CView3d> a_Iter = viewList.iterator(); a_Iter.hasNext(); ) {
			final CView3d view = a_Iter.next();
			boolean addItem = false;
			//Set profile view name for display
			if (view.getViewType() == 4) {
				String[] viewname = view.getViewName().split(":");
				String panelkey = viewname[1];
				if (panelkey.equals("CX")) {
					type = panelkey;
					name = viewname[0] + " " + ResImg3D.L_SAGITTAL + "(X): " + viewname[2];
					addItem = true;
				} else if (panelkey.equals("CY")) {
					type = panelkey;
					name = viewname[0] + " " + ResImg3D.L_CORONAL + "(Y): " + viewname[2];
					addItem = true;
				} else if (panelkey.equals("CZ")) {
					type = panelkey;
					name = viewname[0] + " " + ResImg3D.L_AXIAL + "(Z): " + viewname[2];
					addItem = true;
				} else if (panelkey.equals(getUIKey())){
					type = getUIKey();
					name = viewname[0] + " " + viewname[2];
					addItem = true;
				}
			} else if (view.getViewType() == 1) {
				type = "user";
				String[] viewname = view.getViewName().split(":");

				if (viewname.length>1){
					String key = viewname[1];

					if (key.equals(getUIKey())) {
						name = viewname[0];
						addItem = true;
					}else
						addItem = false;
				}else{
					name = viewname[0];
					addItem = true;
				}
			}
			if (addItem) {
				// Names collected here decide whether the delete-all item is added at the end.
				if (deletableOnly) {
					m_DeleteAllCollection.add(view.getViewName());

					// now add menu item to delete this view
					l_Action = new AbstractAction(name) {
						public void actionPerformed(ActionEvent ae) {
							deleteView(view);
						}
					};
				} else {
					l_Action = new AbstractAction(name) {
						public void actionPerformed(ActionEvent ae) {
							setView(0, view, true, true);
						}
					};
				}

				viewItem = new JRadioButtonMenuItem(l_Action);

				if (type != null) {
					Vector<JRadioButtonMenuItem> list = null;
					if (!itemHash.containsKey(type)) {
						list = new Vector<JRadioButtonMenuItem>();
						itemHash.put(type, list);
					} else {
						list = itemHash.get(type);
					}
					list.add(viewItem);
				}
			}
		}
		//Now we have them in order add items to menu        
		boolean addSep = true;
		// A separator is written when addSep is false, that is only when an earlier group has
		// already been added.
		Vector<JRadioButtonMenuItem> list = null;
		
		// -------------- user defined views    
	    String key = "user";
		if (itemHash.containsKey(key)) {
			list = itemHash.get(key);
			Iterator<JRadioButtonMenuItem> viewIter = list.iterator();
			while (viewIter.hasNext()) {
				JRadioButtonMenuItem curItem = viewIter.next();
				cubeViewPopupMenu.add(curItem);
			}
			addSep = false;
		}
		
		key = "CY";
		if (itemHash.containsKey(key)) {
			if (!addSep) {
				cubeViewPopupMenu.addSeparator();
			}
			list = itemHash.get(key);
			Iterator<JRadioButtonMenuItem> viewIter = list.iterator();
			while (viewIter.hasNext()) {
				JRadioButtonMenuItem curItem = viewIter.next();
				cubeViewPopupMenu.add(curItem);
			}
			addSep = false;
		}
		key = "CX";
		if (itemHash.containsKey(key)) {
			if (!addSep) {
				cubeViewPopupMenu.addSeparator();
			}
			list = itemHash.get(key);
			Iterator<JRadioButtonMenuItem> viewIter = list.iterator();
			while (viewIter.hasNext()) {
				JRadioButtonMenuItem curItem = viewIter.next();
				cubeViewPopupMenu.add(curItem);
			}
			addSep = false;
		}
		key = "CZ";
		if (itemHash.containsKey(key)) {
			if (!addSep) {
				cubeViewPopupMenu.addSeparator();
			}
			list = itemHash.get(key);
			Iterator<JRadioButtonMenuItem> viewIter = list.iterator();
			while (viewIter.hasNext()) {
				JRadioButtonMenuItem curItem = viewIter.next();
				cubeViewPopupMenu.add(curItem);
			}
			addSep = false;
		}

		// ------------------
		key = getUIKey();
		if (itemHash.containsKey(key)) {
			if (!addSep) {
				cubeViewPopupMenu.addSeparator();
			}
			list = itemHash.get(key);
			Iterator<JRadioButtonMenuItem> viewIter = list.iterator();
			while (viewIter.hasNext()) {
				JRadioButtonMenuItem curItem = viewIter.next();
				cubeViewPopupMenu.add(curItem);
			}
			addSep = false;
		}
				
		// Add delete all menu item
		if (deletableOnly && m_DeleteAllCollection.size() > 0) {
			addDeleteAllMenuItem(cubeViewPopupMenu);
		}
	}

	/**
	 * Measuring needs the second volume; without it the exclusive buttons are cleared and the
	 * import flow starts instead. Otherwise data editing is switched off with id 1000 before the
	 * inherited measure mode runs.
	 */
	public void onMeasureMode(boolean set, int measureType) {
		if (!m_ImageController.imageAvailable(1)) {
			unselectOtherExclusiveButtons(null);
			importVolume();
		} else {
			m_Controller.setDataEditMode(getUIKey(), false, 1000);
			super.onMeasureMode(set, measureType);
		}
	}
	
	/**
	 * Resets both orientations (the second only when loaded) and moves every slice to the middle
	 * of the master cube; e.g. a size of 512 selects slice 256 and 511 gives 255.
	 */
	public void onResetOrientation() {
		m_Orientations[0].resetView(false);
		m_Orientations[0].cubeTurned(true);
		if (m_ImageController.imageAvailable(1)) {
			m_Orientations[1].resetView(false);
			m_Orientations[1].cubeTurned(true);
		}
		
		int middleOfX = m_Orientations[0].getSize(CubeOrientation.DIR_X) / 2;
		int middleOfY = m_Orientations[0].getSize(CubeOrientation.DIR_Y) / 2;
		int middleOfZ = m_Orientations[0].getSize(CubeOrientation.DIR_Z) / 2;
		
		m_Controller.sliceChange("CX", middleOfX, false);
		m_Controller.sliceChange("CY", middleOfY, false);
		m_Controller.sliceChange("CZ", middleOfZ, false);
	}

	/**
	 * Tells the save dialog which panel groups to offer. In each layout, if nothing is maximized
	 * every group of that layout and the renderer are added, otherwise only the maximized one. The
	 * overlay layout adds Y, X, Z and then the renderer; the side-by-side layout adds the upper
	 * and lower panels of the selected axis and then the renderer.
	 */
	@Override
	protected void setPrintablePanels() {

		m_ViewSaveDlg.setActionController(m_Controller);

		if (m_OverlayViewEnabled){

			boolean anyMaximized = (m_OverlayPanel.m_PanelX.isMaximized() || 
		                            m_OverlayPanel.m_PanelY.isMaximized() || 
		                            m_OverlayPanel.m_PanelZ.isMaximized());
			
			if (m_RendererPanel != null) {
				anyMaximized = (anyMaximized || m_RendererPanel.getIsMaximized());
			}
			
			if (!anyMaximized || m_OverlayPanel.m_PanelY.isMaximized()){
				m_ViewSaveDlg.addPanelGroup(
					m_OverlayPanel.m_PanelY.getVisiblePanels(),
					m_OverlayPanel.m_PanelY.getRowCnt(), true, false, false, false
				);
			}
			if (!anyMaximized || m_OverlayPanel.m_PanelX.isMaximized()){
				m_ViewSaveDlg.addPanelGroup(
					m_OverlayPanel.m_PanelX.getVisiblePanels(),
					m_OverlayPanel.m_PanelX.getRowCnt(), true, false, false, false
				);
			}
			if (!anyMaximized || m_OverlayPanel.m_PanelZ.isMaximized()){
				m_ViewSaveDlg.addPanelGroup(
					m_OverlayPanel.m_PanelZ.getVisiblePanels(), 
					m_OverlayPanel.m_PanelZ.getRowCnt(), false, false, false, false
				);
			}
			
			if (m_RendererPanel != null ) {
				if (!anyMaximized || m_RendererPanel.getIsMaximized()) {
					IPrintablePanel[] rArr = { m_RendererPanel };
					m_ViewSaveDlg.addPanelGroup(rArr, 1, false, false, true, true);
				}
			}

		} else{

			if (m_SagittalViewButton.isSelected()){
				boolean anyMaximized = (m_SideBySidePanel.m_PanelXUpper.isMaximized() || 
		                                m_SideBySidePanel.m_PanelXLower.isMaximized()) ;
				
				if (m_RendererPanel != null) {
					anyMaximized = (anyMaximized || m_RendererPanel.getIsMaximized());
				}
								
				if (!anyMaximized || m_SideBySidePanel.m_PanelXUpper.isMaximized()){
					m_ViewSaveDlg.addPanelGroup(
						m_SideBySidePanel.m_PanelXUpper.getVisiblePanels(), 
						m_SideBySidePanel.m_PanelXUpper.getRowCnt(), true, false, false, false
					);
				}
				if (!anyMaximized || m_SideBySidePanel.m_PanelXLower.isMaximized()){
					m_ViewSaveDlg.addPanelGroup(
						m_SideBySidePanel.m_PanelXLower.getVisiblePanels(),
						m_SideBySidePanel.m_PanelXLower.getRowCnt(), false, false, false, false
					);
				}

				if (m_RendererPanel != null ) {
					if (!anyMaximized || m_RendererPanel.getIsMaximized()) {
						IPrintablePanel[] rArr = { m_RendererPanel };
						m_ViewSaveDlg.addPanelGroup(rArr, 1, false, false, true, true);
					}
				}
				
			}else if (m_CoronalViewButton.isSelected()){
				boolean anyMaximized = (m_SideBySidePanel.m_PanelYUpper.isMaximized() || 
		                                m_SideBySidePanel.m_PanelYLower.isMaximized()) ;

				if (m_RendererPanel != null) {
					anyMaximized = (anyMaximized || m_RendererPanel.getIsMaximized());
				}
								
				if (!anyMaximized || m_SideBySidePanel.m_PanelYUpper.isMaximized()){
					m_ViewSaveDlg.addPanelGroup(
						m_SideBySidePanel.m_PanelYUpper.getVisiblePanels(),
						m_SideBySidePanel.m_PanelYUpper.getRowCnt(), true, false, false, false
					);
				}
				if (!anyMaximized || m_SideBySidePanel.m_PanelYLower.isMaximized()){
					m_ViewSaveDlg.addPanelGroup(
						m_SideBySidePanel.m_PanelYLower.getVisiblePanels(),
						m_SideBySidePanel.m_PanelYLower.getRowCnt(), false, false, false, false
					);
				}

				if (m_RendererPanel != null ) {
					if (!anyMaximized || m_RendererPanel.getIsMaximized()) {
						IPrintablePanel[] rArr = { m_RendererPanel };
						m_ViewSaveDlg.addPanelGroup(rArr, 1, false, false, true, true);
					}
				}


			}else if (m_AxialViewButton.isSelected()){
				boolean anyMaximized = (m_SideBySidePanel.m_PanelZUpper.isMaximized() || 
		                                m_SideBySidePanel.m_PanelZLower.isMaximized()) ;
				
				if (m_RendererPanel != null) {
					anyMaximized = (anyMaximized || m_RendererPanel.getIsMaximized());
				}
				
				
				if (!anyMaximized || m_SideBySidePanel.m_PanelZUpper.isMaximized()){
					m_ViewSaveDlg.addPanelGroup(
						m_SideBySidePanel.m_PanelZUpper.getVisiblePanels(), 
						m_SideBySidePanel.m_PanelZUpper.getRowCnt(), true, false, false, false
					);
				}
				if (!anyMaximized || m_SideBySidePanel.m_PanelZLower.isMaximized()){
					m_ViewSaveDlg.addPanelGroup(
						m_SideBySidePanel.m_PanelZLower.getVisiblePanels(), 
						m_SideBySidePanel.m_PanelZLower.getRowCnt(), false, false, false, false
					);
				}

				if (m_RendererPanel != null ) {
					if (!anyMaximized || m_RendererPanel.getIsMaximized()) {
						IPrintablePanel[] rArr = { m_RendererPanel };
						m_ViewSaveDlg.addPanelGroup(rArr, 1, false, false, true, true);
					}
				}
			}
		}
		m_ViewSaveDlg.setupDialog();
	}
	
	/**
	 * Returns 0 before the overlay panel exists; the overlay panel's width is reported even in the
	 * side-by-side layout.
	 */
	public int getCenterPanelWidth() {
		if (m_OverlayPanel != null) {
			return m_OverlayPanel.getWidth();
		}
		return 0;
	}
	
	public void moveMPRLayer(String panelKey, int offset) throws Exception {
		getPanel(panelKey).moveLayer(offset);
	}

	/**
	 * Marks all three slice panels as not ready, then lowers the level by offset; e.g. level 500
	 * with offset 20 gives 480, and a negative offset raises it.
	 */
	public void adjustBrightness(int offset) {		
        getPanel("X").setReadyForMPR(false);
        getPanel("Y").setReadyForMPR(false);
        getPanel("Z").setReadyForMPR(false);

        int level = m_ImageController.getLevelValue()-offset; 
		m_ImageController.updateLookupTable(m_ImageController.getWindowValue(), level);
		m_ImageController.lookupTableChanged();
	}
	
	/**
	 * Same steps as adjustBrightness applied to the window; e.g. window 400 with offset -50 gives
	 * 450.
	 */
	public void adjustContrast(int offset) {
        getPanel("X").setReadyForMPR(false);
        getPanel("Y").setReadyForMPR(false);
        getPanel("Z").setReadyForMPR(false);

		int window = m_ImageController.getWindowValue()-offset; 
		m_ImageController.updateLookupTable(window, m_ImageController.getLevelValue());
		m_ImageController.lookupTableChanged();
	}
	
	/**
	 * Renders the ray tracing panel into an image the size of the renderer panel after applying a
	 * tap as a press or a drag with screenMovement. Returns an empty array when there is no ray
	 * tracing panel. Drag frames are encoded as JPEG, all others as PNG.
	 */
	public byte[] getMPRRendImage(UserActionAdapter userAction, Point screenMovement) throws Exception {

		BufferedImage image = new BufferedImage(m_RendererPanel.getWidth(), m_RendererPanel.getHeight(), BufferedImage.TYPE_INT_BGR) ; 
		Graphics2D gOut = image.createGraphics();

		RayTracingPanel rtPanel = m_RendererPanel.getRayTracingPanel();
		if (rtPanel == null) {
			logger.error("Raytracing panel is null.");
			return new byte[0];
		}
		boolean tap = userAction.getBooleanExtraParam("tap"); 
		boolean drag = userAction.getBooleanExtraParam("drag"); 

		if (tap) {
			rtPanel.handleMPRMousePress(userAction, false);
		} else if (drag) {
			rtPanel.handleMPRMouseDrag(userAction, screenMovement);
		}

		rtPanel.paint(gOut);
		gOut.dispose();

		return bufferedImageToByteArray(image, userAction.getBooleanExtraParam("drag"));
	}
	
	/**
	 * JPEG uses the first registered writer with explicit compression quality 1, the highest
	 * ImageIO quality; PNG uses ImageIO's default writer. The stream is closed before the bytes
	 * are read so all cached data reaches the byte array.
	 */
	private byte[] bufferedImageToByteArray(BufferedImage image, boolean isShare) throws Exception {
	    long before = System.currentTimeMillis();
	    byte[] byteArray = new byte[0];
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    ImageOutputStream ios = new MemoryCacheImageOutputStream(os);
	    if (isShare) {
	    	Iterator iterator = ImageIO.getImageWritersByFormatName("jpg");
	    	ImageWriter writer = (ImageWriter)iterator.next();
	    	ImageWriteParam iwp = writer.getDefaultWriteParam();
	    	iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	    	iwp.setCompressionQuality(1);
	    	writer.setOutput(ios);
	    	IIOImage iioImage = new IIOImage(image, null, null);
	    	writer.write(null, iioImage, iwp);
	    	writer.dispose();
	    } else {
	    	ImageIO.write(image, "png", ios);
	    }
	    ios.close();
	    byteArray = os.toByteArray();
	    logger.debug("array " + (System.currentTimeMillis() - before) + "ms. Format is jpg " + isShare);
	    return byteArray;
	}
	
	/**
	 * True only when all three slice panels are ready for MPR; adjustBrightness and adjustContrast
	 * clear this state.
	 */
	public boolean isSlicesBCSame() {
		if (!getPanel("X").isReadyForMPR()) {
			return false;		
		}
		if (!getPanel("Y").isReadyForMPR()) {
			return false;		
		}
		if (!getPanel("Z").isReadyForMPR()) {
			return false;		
		}
		
		return true;
	}
	/**
	 * Returns an empty string when the renderer container is visible, otherwise the key of the
	 * first visible overlay container in X, Y, Z order, and an empty string when none is visible.
	 * Only visibility is checked, so with several containers visible the first in this order wins.
	 */
	@Override
	public String getMaximizedView() {
		String maxPanel = null;
		
		if (m_OverlayPanel.m_ContainerR != null && m_OverlayPanel.m_ContainerR.isVisible()) {
			maxPanel = new String();
		}
		if (maxPanel == null && m_OverlayPanel.m_ContainerX.isVisible()) {
			maxPanel = "CX";
		}
		if (maxPanel == null && m_OverlayPanel.m_ContainerY.isVisible()) {
			maxPanel = "CY";
		}
		if (maxPanel == null && m_OverlayPanel.m_ContainerZ.isVisible()) {
			maxPanel = "CZ";
		}
		if (maxPanel == null) {
			maxPanel = new String();
		}
		
		return maxPanel;
	}
}
