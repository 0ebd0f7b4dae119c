/*
 * Shows a grid of slice views taken from a fixed pool of slice panels, along with a scroll bar and
 * a strip of tool buttons, for one module key. The constructor first builds the pool in
 * createPanels. Its module-key branch also sets the focus index, the bar orientation and which
 * toggles exist. Only then does createGUI run, reading those flags to build the controls and the
 * first grid. setVisiblePanels lays out a window of the pool around m_Focus, driven by setGridSize
 * and controller events. Scroll bar moves go to the ActionController as slice or angle changes,
 * and the resulting slice events come back through sliceChangePerformed, which caches the slice
 * state and resyncs the scroll bar in updatePanel.
 */
package torrotor.panoramic;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.AxialPlanPanel;
import torrotor.implant.SectionSliceEditor;
import torrotor.implant.SectionalPlanPanel;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.tmj.AxialTMJSlicePanel;
import torrotor.tmj.SectionalTMJPanel;
import torrotor.tmj.SliceControllerTMJ;
import torrotor.tmj.TMJSliceEditor;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.SlicePanelPainter;

import ralradex.types.CLocalSettings;

public class ScrollPanel extends JPanel implements ActionModeChangeListener, SliceChangeListener, IGridSizeReceiver {

	// images & slicepanels
	protected Vector<AbstractSlicePanel> m_Panels = new Vector<>();
	/**
	 * Indices into m_Panels of the panels currently placed in m_BasePanel, in grid order; rebuilt
	 * by setVisiblePanels and read by getVisiblePanels and getVisiblePanelPositions.
	 */
	private ArrayList<Integer> m_VisiblePanels;
	/**
	 * Indices into m_Panels that setVisiblePanels leaves out while still widening its window by
	 * one per entry; for CC it starts holding m_Focus + 1, the tangent panel created right after
	 * the offset 0 panel.
	 */
	private ArrayList<Integer> m_SkippedPanels;
	/**
	 * Its value is a slice index, a full-arch step count or a 10-degree angle step depending on
	 * the mode; updatePanel sets the range and the adjustment listener in createGUI reads it back.
	 */
	JScrollBar m_ScrollBar = null;

	private JButton m_GridButton;
	private JButton m_QuickshotButton;
	private JButton m_MaximizeButton;
	private JButton m_RestoreButton;
	private JToggleButton m_MirrorButton;
	private JToggleButton m_MirrorArchButton;
	private JToggleButton m_FullArcButton;
	private JToggleButton m_ImplantCentricButton;
	private JToggleButton m_ShowTangentButton;
	private AbstractAction m_MirrorAction;

	// layout & gui
	public JPanel m_BasePanel;
	/**
	 * m_EastPanel wraps m_InnerEastPanel, which holds the buttons as well as the scroll bar;
	 * setScrollBarVisible toggles only the inner one.
	 */
	JPanel m_EastPanel;
	JPanel m_InnerEastPanel;
	/**
	 * Grid size dialog that calls back setGridSize on this receiver; it stays null when
	 * m_PropertiesEnabled is false, as for TA.
	 */
	GridSelectionDlg m_Dialog;

	// interaction & state
	protected int m_Focus = 9;
	/**
	 * Starts as the pool size that createPanels builds, but setVisiblePanels overwrites it with
	 * the requested visible count, which onShowTangent then divides by the row count.
	 */
	protected int m_PanelCnt = 24;
	/**
	 * Number of slices in the current range; the scroll bar maximum is m_SliceCnt - 1 outside
	 * full-arch and centric modes.
	 */
	private int m_SliceCnt;
	/**
	 * Spacing between neighbouring cross sections in slice units, the controller distance divided
	 * by pixel size; used as block increment and as the full-arch step width.
	 */
	private double m_SliceDistance;
	/**
	 * Unrounded current slice, updated only in the CC branch of sliceChangePerformed; the
	 * full-arch arithmetic uses it to keep offsets smaller than one step.
	 */
	private double m_CurrentDSlice;
	private double m_SliceDistance_mm;

	LinkedList<BufferedImage> m_ImageCache = null;
	/**
	 * Rows of the current grid; setVisiblePanels stores it on every call, so it is 1 after
	 * createGUI for every key.
	 */
	private int m_CurrentRowCnt = 0;
	/**
	 * Forces the next setVisiblePanels call to rebuild even when panel and row counts are
	 * unchanged; set whenever m_SkippedPanels is edited.
	 */
	private boolean m_SkippedChanged = false;

	// controller & settings
	protected ActionController m_Controller;
	protected ImageController m_ImageController;
	private AdjustmentListener m_AdjustmentListener;
	protected AbstractUI m_CubeContainer;
	/**
	 * Chooses panel type, pool size, layout and which events apply; it is compared literally
	 * against keys such as CC, CA, PA, PS and TA.
	 */
	protected String m_ModuleKey;
	private int m_CurrentSlice;
	protected Color m_Color;
	protected Color m_ColorSecondary;

	/**
	 * Returned by panelsCleared; only the TMJ branch of sliceChangePerformed changes it.
	 */
	private boolean m_PanelsCleared = true;
	/**
	 * Set from GENERATION_STATE events; onQuickshot does nothing while it is false, and it is
	 * passed to each painter when the grid is rebuilt.
	 */
	protected boolean m_GenerationState = false;
	protected boolean m_ImplantCentricMode = false;

	// state flags
	private boolean m_Maximized = false;
	/**
	 * Feature flags read by createGUI; createPanels sets the ones a module key needs, so they have
	 * to be final before createGUI runs.
	 */
	private boolean m_MaximizeEnabled = true;
	protected boolean m_MirrorEnabled = false;
	private boolean m_PropertiesEnabled = true;
	private boolean m_MirrorArchEnabled = false;
	private boolean m_ImplantCentricEnabled = false;
	/**
	 * Gates placement of the tangent toggle and the extra tangent slot in setVisiblePanels; the CC
	 * block in createGUI leaves it false.
	 */
	private boolean m_ShowTangentEnabled = false;
	private boolean m_FullArchEnabled = false;
	/**
	 * Mirrors the full-arch toggle; while true the scroll bar counts steps of m_SliceDistance
	 * instead of single slices.
	 */
	private boolean m_FullArcSelected = false;
	/**
	 * Current centric view angle in radians; scroll value v stands for v times 10 degrees, so
	 * value 9 is about π/2.
	 */
	private double m_ImplantCentricAngle = 0;

	/**
	 * True stacks the buttons above a vertical scroll bar; CC and the sectional TMJ keys set it
	 * false in createPanels for a horizontal bar.
	 */
	boolean m_Vertical = true;

	/**
	 * Global AWT listener that closes the grid dialog on an outside click; it is registered with
	 * the toolkit only while the dialog is open, see setGlassPanelVisible.
	 */
	AWTEventListener m_EventListener;

	// constructor
	public ScrollPanel(AbstractUI cubeContainer, ImageController imageController, ActionController controller, String moduleKey) {
		// The collaborators are stored first because createPanels and createGUI use all four.
		m_ImageController = imageController;
		m_CubeContainer = cubeContainer;
		m_Controller = controller;
		m_ModuleKey = moduleKey;

		// create colors and register listeners
		if (Constant3D.axialOfThisModule(m_ModuleKey, m_ModuleKey)) {
			// The primary colour marks the offset 0 panel and the secondary the others; if the key
			// matches none of the three tests both stay null.
			m_Color = CubeOrientation.AXIAL;
			m_ColorSecondary = CubeOrientation.SECONDARY_AXIAL;
		} else if (Constant3D.coronalOfThisModule(m_ModuleKey, m_ModuleKey)) {
			m_Color = CubeOrientation.PANORAMA;
			m_ColorSecondary = CubeOrientation.SECONDARY_PANORAMA;
		} else if (Constant3D.sagittalOfThisModule(m_ModuleKey, m_ModuleKey)) {
			m_Color = CubeOrientation.SAGITTAL;
			m_ColorSecondary = CubeOrientation.SECONDARY_SAGITTAL;
		}

		// Registered under the container's UI key, so slice and mode events for that key reach
		// sliceChangePerformed and actionModeChangePerformed.
		m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), this);
		m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), this);

		// init lists and create ui
		m_VisiblePanels = new ArrayList<>();
		// Both lists must exist before createPanels, which adds the CC tangent index to
		// m_SkippedPanels.
		m_SkippedPanels = new ArrayList<>();
		// createPanels has to run first: it sets m_Focus, m_Vertical and the feature flags that
		// createGUI reads to decide which controls to build.
		createPanels();
		createGUI();

		// set mouse exit handler to clear highlighted index
		addMouseListener(new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				// An index of -1 clears the highlighted panel for this module when the pointer
				// leaves.
				m_Controller.setHighlightedIndex(-1, m_ModuleKey);
			}
		});
		setOpaque(false);
		setBackground(Color.BLACK);
	}

	/**
	 * Builds nothing: no panels, controls or listeners, and every field keeps its default.
	 */
	public ScrollPanel() {
	}

	/**
	 * Builds the scroll bar, the buttons allowed by the feature flags, the base panel for the grid
	 * and the first grid layout; the button order differs between the vertical and horizontal
	 * bars.
	 */
	protected void createGUI() {
		if (m_Vertical) {
			m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
			// Only a start value; updatePanel later sets the block increment to the slice
			// distance, to 1 in full-arch mode or to 0 in centric mode.
			m_ScrollBar.setBlockIncrement(1);
			m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
			m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
		} else {
			m_ScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
			m_ScrollBar.setAlignmentX(Component.LEFT_ALIGNMENT);
			m_ScrollBar.setAlignmentY(Component.TOP_ALIGNMENT);
			m_ScrollBar.setBlockIncrement(1);
			m_ScrollBar.setMaximumSize(new Dimension(9999, 15));
			m_ScrollBar.setPreferredSize(new Dimension(9999, 15));
		}
		m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
		m_ScrollBar.setBackground(Color.BLACK);
		setBackground(Color.BLACK);

		// Turns a scroll value into a controller call. In CC centric mode value v becomes v times
		// 10 degrees in radians, so 3 gives about 0.5236. Otherwise the value is a slice index,
		// except in full-arch mode where it is a step count: with distance 7.5 and m_CurrentDSlice
		// 46, base is 6.13 and delta about 1, so value 7 requests about 53.5.
		m_AdjustmentListener = new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				double sliceClicked = e.getValue();

				if (m_ImplantCentricMode && m_ModuleKey.equals("CC")) {
					// each scroll step is 10 degrees
					double angle = sliceClicked * (Math.PI / 180.0 * 10);
					m_ImplantCentricAngle = angle;
					m_Controller.setCentricViewAngle(angle);
				} else {
					if (m_FullArcSelected) {
						// keep the sub-step offset of the current slice
						double base = m_CurrentDSlice / m_SliceDistance;
						double delta = (base - (int) base) * m_SliceDistance;
						sliceClicked = sliceClicked * m_SliceDistance + delta;
					}

					// The adjusting flag tells the controller whether the thumb is still being
					// dragged.
					m_Controller.sliceChange(m_ModuleKey, sliceClicked, m_ScrollBar.getValueIsAdjusting());
				}
			}
		};
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);

		// properties
		if (m_PropertiesEnabled) {
			// Each branch builds a module-specific slice editor, registers it for slice events
			// under the UI key and puts its panel into a grid dialog whose size arguments differ
			// by key.
			if (Constant3D.keyOfTMJ(m_ModuleKey) && !m_ModuleKey.equals("TA")) {
				TMJSliceEditor editor = new TMJSliceEditor(m_Controller, m_ModuleKey);
				m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), editor);

				m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, editor.getPanel(), 11, 5, 20);
			} else if (m_ModuleKey.equals("CC")) {
				SectionSliceEditor editor = new SectionSliceEditor(m_Controller, m_ModuleKey);
				m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), editor);

				m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, editor.getPanel(), 11, 7, 20);
			} else {
				SliceEditor editor = new SliceEditor(m_Controller, m_ModuleKey);
				m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), editor);

				if (Constant3D.keyOfExplorer(m_ModuleKey) || Constant3D.keyOfCompare(m_ModuleKey)) {
					m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, editor.getPanel(), 6, 4, 20);
				} else {
					m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this, editor.getPanel(), 4, 4, 20);
				}
			}

			// Opens the dialog at the button and registers the global click listener, so a later
			// click outside closes it again.
			m_GridButton = UITools.createButton(new AbstractAction() {
				public void actionPerformed(final ActionEvent actionEvent) {
					m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
					m_Dialog.setVisible(true);
					setGlassPanelVisible(true);
				}
			}, ResImg.loadIcon("i_properties_white_20.png"), ResImg.loadIcon("i_properties_white_20_h.png"), ResImg.loadIcon("i_properties_white_20_s.png"), ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS,
					true);
			m_GridButton.setBackground(Color.BLACK);
			m_GridButton.setOpaque(false);
		}

		// quickshot
		m_QuickshotButton = UITools.createButton(new AbstractAction() {
			// Always created; onQuickshot itself returns at once until m_GenerationState is true.
			public void actionPerformed(final ActionEvent actionEvent) {
				onQuickshot();
			}
		}, ResImg.loadIcon("i_snapshot_white_20.png"), ResImg.loadIcon("i_snapshot_white_20_h.png"), ResImg.loadIcon("i_snapshot_white_20_s.png"), ResImg3D.TIP_QUICKSHOT, true);
		m_QuickshotButton.setOpaque(false);

		// maximize & restore
		if (m_MaximizeEnabled) {
			// Maximize and restore swap visibility so only one shows at a time, and m_Maximized
			// follows; restore() and setMaximizeButtonState set the same pair from outside.
			m_MaximizeButton = UITools.createButton(new AbstractAction() {
				public void actionPerformed(final ActionEvent actionEvent) {
					m_Controller.maximize(true, m_ModuleKey);
					m_MaximizeButton.setVisible(false);
					m_RestoreButton.setVisible(true);
					m_Maximized = true;
				}
			}, ResImg.loadIcon("i_maximize_white_20.png"), ResImg.loadIcon("i_maximize_white_20_h.png"), ResImg.loadIcon("i_maximize_white_20_s.png"), ResImg.TIP_IMAGE_MAXIMIZE, true);

			AbstractAction restore = new AbstractAction() {
				public void actionPerformed(final ActionEvent actionEvent) {
					m_Controller.maximize(false, m_ModuleKey);
					m_RestoreButton.setVisible(false);
					m_MaximizeButton.setVisible(true);
					m_Maximized = false;
				}
			};
			m_MaximizeButton.setBackground(Color.BLACK);
			m_MaximizeButton.setOpaque(false);

			m_RestoreButton = UITools.createButton(restore, ResImg.loadIcon("i_restore_white_20.png"), ResImg.loadIcon("i_restore_white_20_h.png"), ResImg.loadIcon("i_restore_white_20_s.png"),
					ResImg.TIP_IMAGE_RESTORE, true);
			m_RestoreButton.setBackground(Color.BLACK);
			m_RestoreButton.setVisible(false);
			m_RestoreButton.setOpaque(false);
		}

		// mirror actions
		if (m_MirrorEnabled && (Constant3D.keyOfExplorer(m_ModuleKey) || Constant3D.keyOfCompare(m_ModuleKey))) {
			// For explorer and compare keys the mirror toggle passes its selected state to the
			// controller; icon and tooltip depend on whether the key is axial, coronal or
			// sagittal.
			m_MirrorAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					m_Controller.mirrorView(m_ModuleKey, m_MirrorButton.isSelected());
				}
			};

			m_MirrorButton = UITools.createToggleButton(m_MirrorAction, ResImg.loadIcon(Constant3D.axialModule(m_ModuleKey) ? "i_mirror_ap_white_20.png" : "i_mirror_white_20.png"),
					ResImg.loadIcon(Constant3D.axialModule(m_ModuleKey) ? "i_mirror_ap_white_20_s.png" : "i_mirror_white_20_s.png"), ResImg.TIP_IMAGE_RESTORE,
					true);
			m_MirrorButton.setRolloverIcon(ResImg.loadIcon(Constant3D.axialModule(m_ModuleKey) ? "i_mirror_ap_white_20_h.png" : "i_mirror_white_20_h.png"));
			m_MirrorButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_MirrorButton.setBackground(Color.BLACK);

			// The tooltip stays empty if none of the three orientation tests matches; each
			// matching test overwrites it, so the last match wins.
			String tip = "";
			if (Constant3D.coronalModule(m_ModuleKey)) {
				URL urlImg0 = ResImg3D.class.getResource("images/i_view_front.png");
				URL urlImg1 = ResImg3D.class.getResource("images/i_view_back.png");
				tip = new String("<html><body><b>Mirror</b><br>" + "<div style=\"text-align:left;\">" + "<img src=\"" + urlImg0 + "\" align=middle>View Image Data from the front or<br>" + "<img src=\""
						+ urlImg1 + "\" align=middle>from the back<br>" + "</div></body></html>");
			}
			if (Constant3D.sagittalModule(m_ModuleKey)) {
				URL urlImg0 = ResImg3D.class.getResource("images/i_view_left.png");
				URL urlImg1 = ResImg3D.class.getResource("images/i_view_right.png");
				tip = new String("<html><body><b>Mirror</b><br>" + "<div style=\"text-align:left;\">" + "<img src=\"" + urlImg0 + "\" align=middle>View Image Data from the left or<br>" + "<img src=\""
						+ urlImg1 + "\" align=middle>from the right<br>" + "</div></body></html>");
			}
			if (Constant3D.axialModule(m_ModuleKey)) {
				URL urlImg0 = ResImg3D.class.getResource("images/i_view_up.png");
				URL urlImg1 = ResImg3D.class.getResource("images/i_view_down.png");
				tip = new String("<html><body><b>Mirror</b><br>" + "<div style=\"text-align:left;\">" + "<img src=\"" + urlImg1 + "\" align=middle>View Image Data from above or<br>" + "<img src=\""
						+ urlImg0 + "\" align=middle>from below<br>" + "</div></body></html>");
			}
			m_MirrorButton.setToolTipText(tip);
			m_MirrorButton.setOpaque(false);
			m_MirrorButton.setEnabled(true);
		}
		if (m_MirrorEnabled && m_ModuleKey.equals("CC")) {
			m_MirrorButton = UITools.createToggleButton(
					new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							m_Controller.mirrorView(m_ModuleKey, m_MirrorButton.isSelected());
						}
					}, ResImg.loadIcon("i_mirror_white_20.png"), ResImg.loadIcon("i_mirror_white_20_s.png"), ResImg3D.L_MIRROR_CROSS_SECTIONS, true);
			m_MirrorButton.setRolloverIcon(ResImg.loadIcon("i_mirror_white_20_h.png"));
			m_MirrorButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_MirrorButton.setEnabled(true);
		}

		// mirror arch toggle
		if (m_MirrorArchEnabled) {
			// Sends the selected state under the container's UI key, not the module key as the
			// plain mirror toggle does.
			m_MirrorArchButton = UITools.createToggleButton(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					m_Controller.archMirrorCrossSections(m_CubeContainer.getUIKey(), m_MirrorArchButton.isSelected());
				}
			}, ResImg.loadIcon("i_mirror_arch_white_20.png"), ResImg.loadIcon("i_mirror_arch_white_20_s.png"), ResImg3D.L_ARCH_MIRROR_CROSS_SECTIONS, true);
			m_MirrorArchButton.setRolloverIcon(ResImg.loadIcon("i_mirror_arch_white_20_h.png"));
			m_MirrorArchButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_MirrorArchButton.setEnabled(true);
		}

		// CC module toggles
		if (m_ModuleKey.equals("CC")) {
			m_MirrorButton = UITools.createToggleButton(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					m_Controller.mirrorView(m_ModuleKey, m_MirrorButton.isSelected());
				}
			}, ResImg.loadIcon("i_mirror_white_20.png"), ResImg.loadIcon("i_mirror_white_20_s.png"), ResImg3D.L_MIRROR_CROSS_SECTIONS, true);
			m_MirrorButton.setRolloverIcon(ResImg.loadIcon("i_mirror_white_20_h.png"));
			m_MirrorButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_MirrorButton.setEnabled(true);

			m_ShowTangentButton = UITools.createToggleButton(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onShowTangent();
				}
			}, ResImg.loadIcon("i_tangent_cross_white_20.png"), ResImg.loadIcon("i_tangent_cross_white_20_s.png"), ResImg3D.L_TANGENT_CROSS_SEC, true);
			m_ShowTangentButton.setRolloverIcon(ResImg.loadIcon("i_tangent_cross_white_20_h.png"));
			m_ShowTangentButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_ShowTangentButton.setEnabled(true);
			m_ShowTangentEnabled = false;

			m_ImplantCentricButton = UITools.createToggleButton(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// The field follows the button before onCentricViewMode, which may reset both
					// if the controller refuses the mode.
					m_ImplantCentricMode = m_ImplantCentricButton.isSelected();
					onCentricViewMode();
				}
			}, ResImg.loadIcon("i_target_white_20.png"), ResImg.loadIcon("i_target_white_20_s.png"), ResImg3D.L_IMPLANT_CENTRIC_VIEW, true);
			m_ImplantCentricButton.setRolloverIcon(ResImg.loadIcon("i_target_white_20_h.png"));
			m_ImplantCentricButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_ImplantCentricButton.setEnabled(true);
			// Whether the centric toggle is placed in the bar depends on the image controller's
			// licence check.
			m_ImplantCentricEnabled = m_ImageController.isModuleOrFeatureLicensed(4);
		}

		// full arch toggle
		if (m_FullArchEnabled) {
			// Selecting the mode first snaps the current slice to the nearest multiple of the
			// slice distance: 47 with distance 10 gives (int) 5.2 = 5, so slice 50 is requested.
			// updatePanel then rescales the scroll bar to steps.
			m_FullArcButton = UITools.createToggleButton(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					m_FullArcSelected = m_FullArcButton.isSelected();
					if (m_FullArcSelected) {
						double round = (int) (m_CurrentDSlice / m_SliceDistance + 0.5);
						double sliceClicked = round * m_SliceDistance;
						m_Controller.sliceChange(m_ModuleKey, sliceClicked, false);
					}

					m_Controller.setFullCrossSectionMode(m_CubeContainer.getUIKey(), m_FullArcButton.isSelected());
					updatePanel();
				}
			}, ResImg.loadIcon("i_locked_white_20.png"), ResImg.loadIcon("i_locked_white_20_s.png"), ResImg3D.L_FULL_ARC_MODE, true);
			m_FullArcButton.setRolloverIcon(ResImg.loadIcon("i_locked_white_20_h.png"));
			m_FullArcButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_FullArcButton.setEnabled(true);
		}

		// Holds the visible slice painters; setVisiblePanels replaces its grid layout on each
		// rebuild.
		m_BasePanel = new JPanel();
		m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		m_BasePanel.setOpaque(false);
		m_BasePanel.setBackground(Color.BLACK);

		setLayout(new BorderLayout());
		add(m_BasePanel, BorderLayout.CENTER);

		// Vertical bar: maximize, mirror, quickshot, grid, arch mirror and full-arch buttons are
		// stacked above the scroll bar, each only if its flag allows it.
		if (m_Vertical) {
			m_EastPanel = PanelFactory.createEmptyPanel(0);
			m_EastPanel.setBackground(Color.BLACK);

			m_InnerEastPanel = PanelFactory.createEmptyPanel(1);
			m_InnerEastPanel.setBackground(Color.BLACK);
			m_InnerEastPanel.add(Box.createVerticalStrut(16));

			if (m_MaximizeEnabled) {
				m_InnerEastPanel.add(m_MaximizeButton);
				m_MaximizeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
				m_InnerEastPanel.add(m_RestoreButton);
				m_RestoreButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}
			if (m_MirrorEnabled) {
				m_InnerEastPanel.add(m_MirrorButton);
				m_MirrorButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}
			m_InnerEastPanel.add(m_QuickshotButton);
			m_QuickshotButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			if (m_PropertiesEnabled) {
				m_InnerEastPanel.add(m_GridButton);
				m_GridButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}
			if (m_MirrorArchEnabled) {
				m_InnerEastPanel.add(m_MirrorArchButton);
				m_MirrorArchButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}
			if (m_FullArchEnabled) {
				m_InnerEastPanel.add(m_FullArcButton);
				m_FullArcButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}

			m_InnerEastPanel.add(Box.createVerticalStrut(4));
			m_InnerEastPanel.add(m_ScrollBar);
			m_InnerEastPanel.add(Box.createVerticalStrut(16));
			m_InnerEastPanel.setOpaque(false);

			m_EastPanel.add(m_InnerEastPanel);
			m_EastPanel.add(Box.createHorizontalStrut(1));
			m_EastPanel.setOpaque(false);
			// The column starts hidden and goes to UITools.initScrollerPanel with mode 0, the same
			// mode the resize handler passes for a vertical bar.
			m_EastPanel.setVisible(false);

			// Keys other than explorer and compare get a fixed 25-pixel spacer on the east side.
			if (!Constant3D.keyOfExplorer(m_ModuleKey) && !Constant3D.keyOfCompare(m_ModuleKey)) {
				JPanel spacerPanel = PanelFactory.createEmptyPanel(1);
				spacerPanel.setBackground(Color.BLACK);
				spacerPanel.setMaximumSize(new Dimension(25, 9999));
				spacerPanel.setPreferredSize(new Dimension(25, 9999));

				add(spacerPanel, BorderLayout.EAST);
			}

			UITools.initScrollerPanel(this, m_CubeContainer.getMainFrame(), m_EastPanel, 0);
		} else {
			// Horizontal bar: scroll bar first, then the toggles, grid, quickshot and maximize
			// buttons in a row, with a 24-pixel spacer at the north and mode 1 for UITools.
			m_EastPanel = PanelFactory.createEmptyPanel(1);
			m_EastPanel.setBackground(Color.BLACK);

			m_InnerEastPanel = PanelFactory.createEmptyPanel(0);
			m_InnerEastPanel.setBackground(Color.BLACK);
			m_InnerEastPanel.add(Box.createHorizontalStrut(16));

			JPanel sb = PanelFactory.createEmptyPanel(1);
			sb.setOpaque(false);
			sb.add(Box.createVerticalStrut(2));
			sb.add(m_ScrollBar);
			m_InnerEastPanel.add(sb);

			m_InnerEastPanel.add(Box.createHorizontalStrut(4));

			if (m_FullArchEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(4));
				m_InnerEastPanel.add(m_FullArcButton);
				m_FullArcButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}
			if (m_MirrorEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(4));
				m_InnerEastPanel.add(m_MirrorButton);
				m_MirrorButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}
			if (m_MirrorArchEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(4));
				m_InnerEastPanel.add(m_MirrorArchButton);
				m_MirrorArchButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}
			if (m_ShowTangentEnabled) {
				m_InnerEastPanel.add(m_ShowTangentButton);
				m_ShowTangentButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}
			if (m_ImplantCentricEnabled) {
				m_InnerEastPanel.add(m_ImplantCentricButton);
				m_ImplantCentricButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}
			if (m_PropertiesEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(4));
				m_InnerEastPanel.add(m_GridButton);
				m_GridButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}

			m_InnerEastPanel.add(Box.createHorizontalStrut(4));
			m_InnerEastPanel.add(m_QuickshotButton);
			m_QuickshotButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			if (m_MaximizeEnabled) {
				m_InnerEastPanel.add(Box.createHorizontalStrut(4));
				m_InnerEastPanel.add(m_MaximizeButton);
				m_MaximizeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
				m_InnerEastPanel.add(m_RestoreButton);
				m_RestoreButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			}

			m_InnerEastPanel.add(Box.createHorizontalStrut(16));
			m_InnerEastPanel.setOpaque(false);

			m_EastPanel.add(m_InnerEastPanel);
			m_EastPanel.setOpaque(false);
			m_EastPanel.setVisible(false);

			JPanel northPanel = PanelFactory.createEmptyPanel(0);
			northPanel.setBackground(Color.BLACK);
			northPanel.setMaximumSize(new Dimension(9999, 24));
			northPanel.setPreferredSize(new Dimension(9999, 24));

			add(northPanel, BorderLayout.NORTH);

			UITools.initScrollerPanel(this, m_CubeContainer.getMainFrame(), m_EastPanel, 1);
		}

		// First grid: sectional TMJ keys and CC show 5 panels in one row with the focus third; the
		// rest show only the focus panel. For CC, begin is 38 - 2 = 36 and end is 36 + 5 + 1 = 42,
		// so indices 36, 37, 38, 40 and 41 show and the tangent at 39 is skipped.
		if (Constant3D.keyOfTMJ(m_ModuleKey) && !m_ModuleKey.equals("TA")) {
			setVisiblePanels(5, 2, 1);
		} else if (m_ModuleKey.equals("CC")) {
			setVisiblePanels(5, 2, 1);
		} else {
			setVisiblePanels(1, 0, 1);
		}

		// The scroller panel is resized with the same mode as at creation, and the controller is
		// told the size changed.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				UITools.resizeScrollerPanel(ScrollPanel.this, m_CubeContainer.getMainFrame(), m_EastPanel, m_Vertical ? 0 : 1);
				m_ScrollBar.revalidate();
				m_Controller.panelResized(m_CubeContainer.getUIKey());
			}
		});

		// Only mouse clicks are acted on. A click outside both the dialog and the grid button
		// closes the dialog and removes this listener; if the grid button is not showing, any
		// click closes it.
		m_EventListener = new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent e) {
				if (e instanceof MouseEvent) {
					MouseEvent me = (MouseEvent) e;
					if (me.getID() == MouseEvent.MOUSE_CLICKED) {
						if (m_Dialog != null && m_Dialog.isShowing() && m_GridButton.isShowing()) {
							Point p0 = m_Dialog.getLocationOnScreen();
							Point p1 = m_GridButton.getLocationOnScreen();
							Rectangle boundsDialog = new Rectangle(p0.x, p0.y, m_Dialog.getWidth(), m_Dialog.getHeight());
							Rectangle boundsButton = new Rectangle(p1.x, p1.y, m_GridButton.getWidth(), m_GridButton.getHeight());
							Point p2 = me.getLocationOnScreen();
							if (!(boundsDialog.contains(p2)) && !(boundsButton.contains(p2))) {
								m_Dialog.dispose();
								setGlassPanelVisible(false);
							}
						} else if (!m_GridButton.isShowing()) {
							m_Dialog.dispose();
							setGlassPanelVisible(false);
						}
					}
				}
			}
		};
	}

	/**
	 * Hides or shows the inner column or row, so the buttons go with the scroll bar.
	 */
	public void setScrollBarVisible(boolean visible) {
		m_InnerEastPanel.setVisible(visible);
	}

	/**
	 * Showing adds the global listener for key, mouse and motion events and turns off the
	 * container's object browser keys; hiding removes the listener and turns the keys back on.
	 */
	@Override
	public void setGlassPanelVisible(boolean visible) {
		if (visible) {
			Toolkit.getDefaultToolkit().addAWTEventListener(m_EventListener, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
			m_CubeContainer.setObjectBrowserKeysEnabled(false);
		} else {
			Toolkit.getDefaultToolkit().removeAWTEventListener(m_EventListener);
			m_CubeContainer.setObjectBrowserKeysEnabled(true);
		}
	}

	/**
	 * Acts only for CC. Bit 10 of value decides the toggle, so 1024 selects it and 0 clears it.
	 * The result is always forwarded to the controller, even when the toggle did not change.
	 */
	public void setMirrorValue(int value) {
		if (!m_ModuleKey.equals("CC")) {
			return;
		}

		if ((value & (1 << 10)) == (1 << 10)) {
			m_MirrorButton.setSelected(true);
		} else {
			m_MirrorButton.setSelected(false);
		}
		m_Controller.mirrorView(m_ModuleKey, m_MirrorButton.isSelected());

	}

	// mode toggles
	public boolean getMirrorMode() {
		// The enabled flags guard these getters because each toggle exists only when its feature
		// is enabled; a disabled feature reads as off.
		if (m_MirrorEnabled) {
			return m_MirrorButton.isSelected();
		}
		return false;
	}

	public boolean getArchMirrorMode() {
		if (m_MirrorArchEnabled) {
			return m_MirrorArchButton.isSelected();
		}
		return false;
	}

	public boolean getFullArcMode() {
		if (m_FullArchEnabled) {
			return m_FullArcButton.isSelected();
		}
		return false;
	}

	public boolean getImplantCentricMode() {
		// Returns the field, which the centric toggle and CENTRIC_VIEW_MODE events keep in step
		// with the button.
		if (m_ImplantCentricEnabled) {
			return m_ImplantCentricMode;
		}
		return false;
	}

	public boolean getTangentMode() {
		if (m_ShowTangentEnabled) {
			return m_ShowTangentButton.isSelected();
		}
		return false;
	}

	/**
	 * Called by the grid dialog, by events and from within this class. It first deselects the grid
	 * button, closes the dialog and removes the global listener. The focus is the middle column of
	 * the middle row, taking the upper middle row when y is even: 3x1 gives 1, 4x2 gives row 0 and
	 * focus 2, 5x3 gives row 1 and focus 7. The controller hears only of real rebuilds.
	 */
	@Override
	public void setGridSize(int x, int y) {
		m_GridButton.setSelected(false);
		m_Dialog.dispose();
		setGlassPanelVisible(false);

		if (x > 0) {
			int focus = 0;
			if (y % 2 == 0) {
				int row = (int) ((1.0 * y) / 2.0) - 1;
				focus = row * x + (int) ((1.0 * x) / 2.0);
			} else {
				int row = (int) ((1.0 * y) / 2.0);
				focus = row * x + (int) ((1.0 * x) / 2.0);
			}

			boolean gridSizeChanged = setVisiblePanels(x * y, focus, y);
			if (gridSizeChanged) {
				m_Controller.gridSizeChanged(x * y, y, focus, gridSizeChanged, m_ModuleKey);
			}
		} else {
			// An x of zero or below counts as a cancelled dialog and is only logged.
			System.out.println("Cancelled");
		}
	}

	// implant centric & tangent view handlers
	private void onCentricViewMode() {
		// The controller can refuse to turn the mode on. The button and m_ImplantCentricMode
		// are then reset.
		if (!m_Controller.setCentricViewMode(m_CubeContainer.getUIKey(), m_ImplantCentricMode, true)) {
			if (m_ImplantCentricMode) {
				JOptionPane.showMessageDialog(m_CubeContainer.getDialogOwner(), ResImg3D.L_IMPLANT_CENTRIC_VIEW_INFO, ResImg3D.L_IMPLANT_CENTRIC_VIEW, JOptionPane.INFORMATION_MESSAGE);
				m_ImplantCentricButton.setSelected(false);
				m_ImplantCentricMode = false;
				return;
			}
		}

		if (m_ImplantCentricMode) {
			// On entering the mode the orientation is aligned with the current overlay model under
			// this module's UI key.
			m_Controller.setOrientationAccordingToCurrentOverlayModel(Constant3D.getUIKey(m_ModuleKey), true);
		}

		// Runs on both entering and leaving; CENTRIC_VIEW_MODE events reach the same grid
		// reshaping through it.
		onCentricViewChange();
	}

	/**
	 * CC: entering clears the skipped list, deselects tangent and arch mirror and sets 1x1, which
	 * setVisiblePanels widens to indices 38 and 39. Leaving skips the tangent again and restores
	 * the dialog's grid, or 3x1 if it has none. Tangent, arch mirror and grid buttons are disabled
	 * while the mode is on. CA only switches between 1x1 and the dialog's grid, with 1x1 as
	 * fallback.
	 */
	private void onCentricViewChange() {
		if (m_ModuleKey.equals("CC")) {
			// Refreshing first switches the scroll bar between angle steps and slices before the
			// grid is rebuilt.
			updatePanel();

			// Forces a rebuild even if the new grid has the same size, because the skipped list
			// changes below.
			m_SkippedChanged = true;
			if (m_ImplantCentricMode) {
				m_SkippedPanels.clear();
				m_ShowTangentButton.setSelected(false);
				m_MirrorArchButton.setSelected(false);
				setGridSize(1, 1);
			} else {
				m_SkippedPanels.clear();
				m_SkippedPanels.add(new Integer(m_Focus + 1));

				int x = m_Dialog.getCurrentX();
				int y = m_Dialog.getCurrentY();
				if (x > 0 && y > 0) {
					setGridSize(x, y);
				} else {
					setGridSize(3, 1);
				}
			}

			if (m_ShowTangentButton != null) {
				m_ShowTangentButton.setEnabled(!m_ImplantCentricMode);
			}
			if (m_MirrorArchButton != null) {
				m_MirrorArchButton.setEnabled(!m_ImplantCentricMode);
			}
			if (m_GridButton != null) {
				m_GridButton.setEnabled(!m_ImplantCentricMode);
			}
		} else if (m_ModuleKey.equals("CA")) {
			if (m_ImplantCentricMode) {
				setGridSize(1, 1);
			} else {
				int x = m_Dialog.getCurrentX();
				int y = m_Dialog.getCurrentY();
				if (x > 0 && y > 0) {
					setGridSize(x, y);
				} else {
					setGridSize(1, 1);
				}
			}

			if (m_GridButton != null) {
				m_GridButton.setEnabled(!m_ImplantCentricMode);
			}
		}
	}

	/**
	 * Showing the tangent removes it from the skipped list; hiding puts index m_Focus + 1 back.
	 * The grid is rebuilt in its current shape, so 6 panels in 2 rows gives setGridSize(3, 2), and
	 * m_SkippedChanged makes that count as a change.
	 */
	private void onShowTangent() {
		if (m_ShowTangentButton.isSelected()) {
			m_SkippedPanels.clear();
		} else {
			m_SkippedPanels.clear();
			m_SkippedPanels.add(new Integer(m_Focus + 1));
		}
		m_SkippedChanged = true;

		setGridSize(m_PanelCnt / m_CurrentRowCnt, m_CurrentRowCnt);
		// The controller is told after the grid has been rebuilt.
		m_Controller.showTangentCrossSection(m_CubeContainer.getUIKey(), m_ShowTangentButton.isSelected());
	}

	// quickshot
	private void onQuickshot() {
		// Nothing happens until a GENERATION_STATE event has turned m_GenerationState on.
		if (!m_GenerationState) {
			return;
		}

		// The thread calls quickshot with true, waits 200 ms and calls it with false; it starts
		// only after the container's onQuickshot returns, and any exception in it is swallowed.
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					m_Controller.quickshot(m_ModuleKey, true);
					Thread.sleep(200);
					m_Controller.quickshot(m_ModuleKey, false);
				} catch (Exception e) {
				}
			}
		});

		// Captures the shown panels in grid order; the current row count goes with them below.
		IPrintablePanel printer[] = getVisiblePanels();

		// Local settings give the four print options, with defaults on, off, off and off; a stored
		// 1 means on.
		boolean print = CLocalSettings.getIntVal(530, 1) == 1;
		boolean fit = CLocalSettings.getIntVal(531, 0) == 1;
		boolean text = CLocalSettings.getIntVal(533, 0) == 1;
		boolean readerAnnotations = CLocalSettings.getIntVal(534, 0) == 1;
		PrintOptions ui = new PrintOptions(print, fit, text, readerAnnotations);

		m_CubeContainer.onQuickshot(printer, m_CurrentRowCnt, false, false, false,
				false, ui);
		th.start();
	}

	// panel creation
	private void createPanels() {
		// Each branch builds a pool at offsets -m_Focus up to m_PanelCnt - m_Focus - 1, so the
		// offset 0 panel sits at index m_Focus in the primary colour. Explorer builds 24 panels,
		// offsets -9 to 14. Each panel is wrapped in a SlicePanelPainter, which setVisiblePanels
		// later fetches through getSlicePanelPainter.
		if (Constant3D.keyOfExplorer(m_ModuleKey)) {
			CrossCubeOrientation crossCubeOrientations[] = m_ImageController.getExplorerOrientations();
			m_MirrorEnabled = true;

			m_Focus = 9;
			m_PanelCnt = 24;

			int end = m_PanelCnt - m_Focus;
			for (int i = -1 * m_Focus; i < end; i++) {
				Color c = (i == 0) ? m_Color : m_ColorSecondary;
				SlicePanel p = new SlicePanel(crossCubeOrientations[0], m_CubeContainer, m_Controller, m_ImageController, i, m_ModuleKey, c, false);
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), p);
				m_Controller.addJawTrackingModelChangeListener(p);
				m_Controller.addToothSegmentationModelChangeListener(p);

				AbstractSlicePanel panels[] = { p };
				new SlicePanelPainter(panels);

				m_Panels.add(p);
			}
		} else if (Constant3D.keyOfCompare(m_ModuleKey)) {
			// CXU, CYU and CZU use orientation 0. Other keys except CX, CY and CZ use orientation
			// 1 with cube id 1. CX, CY and CZ get one panel per cube for each offset, sharing one
			// painter, and only the cube 0 panel goes into m_Panels.
			CrossCubeOrientation crossCubeOrientations[] = m_ImageController.getCompareOrientations();
			m_MirrorEnabled = true;

			m_Focus = 9;
			m_PanelCnt = 24;
			Color c;

			int end = m_PanelCnt - m_Focus;
			if (m_ModuleKey.equals("CXU") || m_ModuleKey.equals("CYU") || m_ModuleKey.equals("CZU")) {
				for (int i = -1 * m_Focus; i < end; i++) {
					c = (i == 0) ? m_Color : m_ColorSecondary;
					SlicePanel p = new SlicePanel(crossCubeOrientations[0], m_CubeContainer, m_Controller, m_ImageController, i, m_ModuleKey, c, false);

					m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), p);
					m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), p);
					m_Controller.addAnnotationChangeListener(m_CubeContainer.getUIKey(), p);

					AbstractSlicePanel panels[] = { p };
					new SlicePanelPainter(panels);
					m_Panels.add(p);
				}
			} else if (!m_ModuleKey.equals("CX") && !m_ModuleKey.equals("CY") && !m_ModuleKey.equals("CZ")) {
				for (int i = -1 * m_Focus; i < end; i++) {
					c = (i == 0) ? m_Color : m_ColorSecondary;
					SlicePanel p = new SlicePanel(crossCubeOrientations[1], m_CubeContainer, m_Controller, m_ImageController, i, m_ModuleKey, c, false);
					p.setCubeId(1);

					m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), p);
					m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), p);
					m_Controller.addAnnotationChangeListener(m_CubeContainer.getUIKey(), p);

					AbstractSlicePanel panels[] = { p };
					new SlicePanelPainter(panels);
					m_Panels.add(p);
				}
			} else {
				for (int i = -1 * m_Focus; i < end; i++) {
					c = (i == 0) ? m_Color : m_ColorSecondary;
					SlicePanel p0 = new SlicePanel(crossCubeOrientations[0], m_CubeContainer, m_Controller, m_ImageController, i, m_ModuleKey, c, false);

					m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), p0);
					m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), p0);
					m_Controller.addAnnotationChangeListener(m_CubeContainer.getUIKey(), p0);

					SlicePanel p1 = new SlicePanel(crossCubeOrientations[1], m_CubeContainer, m_Controller, m_ImageController, i, m_ModuleKey, c, false);
					p1.setCubeId(1);

					m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), p1);
					m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), p1);

					AbstractSlicePanel panels[] = { p0, p1 };
					new SlicePanelPainter(panels);
					m_Panels.add(p0);
				}
			}
		} else if (m_ModuleKey.equals("PA")) {
			// PA, PS and CA each build 16 panels, offsets -6 to 9, with the focus at index 6.
			CubeOrientation panoramicOrientations[] = m_ImageController.getPanoramicOrientations();

			m_Focus = 6;
			m_PanelCnt = 16;

			int end = m_PanelCnt - m_Focus;
			for (int i = -1 * m_Focus; i < end; i++) {
				Color c = (i == 0) ? CubeOrientation.AXIAL : CubeOrientation.SECONDARY_AXIAL;
				AxialSlicePanel p = new AxialSlicePanel(panoramicOrientations[0], m_CubeContainer, m_Controller, m_ImageController, i, m_ModuleKey, c);
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), p);

				AbstractSlicePanel panels[] = { p };
				new SlicePanelPainter(panels);

				m_Panels.add(p);
			}
		} else if (m_ModuleKey.equals("PS")) {
			CubeOrientation panoramicOrientations[] = m_ImageController.getPanoramicOrientations();

			m_Focus = 6;
			m_PanelCnt = 16;

			int end = m_PanelCnt - m_Focus;
			for (int i = -1 * m_Focus; i < end; i++) {
				Color c = (i == 0) ? CubeOrientation.SAGITTAL : CubeOrientation.SECONDARY_SAGITTAL;
				SagittalSlicePanel p = new SagittalSlicePanel(panoramicOrientations[0], m_CubeContainer, m_Controller, i, m_ModuleKey, c, m_ImageController);
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), p);

				AbstractSlicePanel panels[] = { p };
				new SlicePanelPainter(panels);

				m_Panels.add(p);
			}
		} else if (m_ModuleKey.equals("CA")) {
			// CA and CC use the panoramic orientation's linked orientation when there is one, else
			// the panoramic orientation itself.
			CubeOrientation panoramicOrientation = m_ImageController.getPanoramicOrientations()[0];
			CubeOrientation middlePlanLO = panoramicOrientation.getLinkedOrientation();

			m_Focus = 6;
			m_PanelCnt = 16;

			int end = m_PanelCnt - m_Focus;
			for (int i = -1 * m_Focus; i < end; i++) {
				Color c = (i == 0) ? CubeOrientation.AXIAL : CubeOrientation.SECONDARY_AXIAL;
				AxialPlanPanel p = new AxialPlanPanel((middlePlanLO == null ? panoramicOrientation : middlePlanLO), m_CubeContainer, m_ImageController, m_Controller, i, m_ModuleKey, c);
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), p);

				AbstractSlicePanel panels[] = { p };
				new SlicePanelPainter(panels);
				m_Panels.add(p);
			}
		} else if (m_ModuleKey.equals("CC")) {
			CubeOrientation panoramicOrientation = m_ImageController.getPanoramicOrientations()[0];
			CubeOrientation middlePlanLO = panoramicOrientation.getLinkedOrientation();

			// CC builds 77 panels at offsets -38 to 38 plus a tangent panel right after offset 0,
			// so the pool holds 78 and index 39 is the tangent. It uses the horizontal bar and
			// enables the mirror, arch mirror and full-arch toggles.
			m_Focus = 38;
			m_PanelCnt = 77;
			m_Vertical = false;
			m_MirrorEnabled = true;
			m_MirrorArchEnabled = true;
			m_FullArchEnabled = true;

			int end = m_PanelCnt - m_Focus;
			for (int i = -1 * m_Focus; i < end; i++) {
				Color c = (i == 0) ? CubeOrientation.SAGITTAL : CubeOrientation.SECONDARY_SAGITTAL;
				SectionalPlanPanel p = new SectionalPlanPanel((middlePlanLO == null ? panoramicOrientation : middlePlanLO), m_CubeContainer, m_Controller, m_ImageController, c, i, m_ModuleKey);
				m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), p);
				m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), p);
				m_Controller.addModelChangeListener(p);
				m_Controller.addAnnotationChangeListener(m_CubeContainer.getUIKey(), p);

				AbstractSlicePanel panels[] = { p };
				new SlicePanelPainter(panels);
				m_Panels.add(p);

				// tangent panel right after the focus panel
				if (i == 0) {
					SectionalPlanPanel tp = new SectionalPlanPanel((middlePlanLO == null ? panoramicOrientation : middlePlanLO), m_CubeContainer, m_Controller, m_ImageController, CubeOrientation.TANGENT_COLOR, i,
							"CCT");
					m_Controller.addSliceChangeListener(m_CubeContainer.getUIKey(), tp);
					m_Controller.addModeChangeListener(m_CubeContainer.getUIKey(), tp);
					m_Controller.addModelChangeListener(tp);
					m_Controller.addAnnotationChangeListener(m_CubeContainer.getUIKey(), tp);

					AbstractSlicePanel tpanels[] = { tp };
					new SlicePanelPainter(tpanels);
					m_Panels.add(tp);
				}
			}

			// The tangent panel at index 39 is skipped by default; onShowTangent and centric mode
			// edit this list.
			m_SkippedPanels.add(new Integer(m_Focus + 1));
		} else if (Constant3D.keyOfTMJ(m_ModuleKey)) {
			CubeOrientation panoramicOrientations[] = m_ImageController.getPanoramicOrientations();
			if (m_ModuleKey.equals("TA")) {
				// TA gets a single axial panel and no grid dialog, since m_PropertiesEnabled turns
				// false before createGUI reads it.
				m_PropertiesEnabled = false;
				m_Focus = 0;
				m_PanelCnt = 1;

				AxialTMJSlicePanel tmjp = new AxialTMJSlicePanel(panoramicOrientations[0], m_CubeContainer, m_Controller, m_ImageController, "TA", CubeOrientation.AXIAL);
				AbstractSlicePanel panels[] = { tmjp };
				new SlicePanelPainter(panels);

				m_Panels.add(tmjp);
				m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), tmjp);

			} else {
				// Other TMJ keys build 55 panels, offsets -27 to 27, in a horizontal bar; PAL and
				// PAR use panorama colours, the rest sagittal.
				Color c0, c1;
				m_Vertical = false;
				m_Focus = 27;
				m_PanelCnt = 55;

				if (m_ModuleKey.equals("PAL") || m_ModuleKey.equals("PAR")) {
					c0 = CubeOrientation.PANORAMA;
					c1 = CubeOrientation.SECONDARY_PANORAMA;
				} else {
					c0 = CubeOrientation.SAGITTAL;
					c1 = CubeOrientation.SECONDARY_SAGITTAL;
				}

				int end = m_PanelCnt - m_Focus;

				for (int i = -1 * m_Focus; i < end; i++) {
					Color c = (i == 0) ? c0 : c1;
					SectionalTMJPanel p = new SectionalTMJPanel(panoramicOrientations[0], m_CubeContainer, m_Controller, m_ImageController, c, i, m_ModuleKey);

					AbstractSlicePanel panels[] = { p };
					new SlicePanelPainter(panels);

					m_Panels.add(p);
					m_Controller.addListeningPanel(m_CubeContainer.getUIKey(), p);
				}
			}
		}
	}

	public void setMaximizeButtonState(boolean isMaximized) {
		// Sets only the buttons; m_Maximized keeps its value.
		m_MaximizeButton.setVisible(!isMaximized);
		m_RestoreButton.setVisible(isMaximized);
	}

	/**
	 * Rebuilds the grid only when the panel count, row count or skipped list changed, and returns
	 * whether it did. The window starts at m_Focus - focus and covers panelCnt panels plus one per
	 * skipped index, jumping over the skipped ones. Every pool panel is deselected first, and each
	 * shown painter is selected with m_GenerationState.
	 */
	public boolean setVisiblePanels(int panelCnt, int focus, int rowCnt) {
		boolean gridChanged = false;
		if (panelCnt != m_PanelCnt || rowCnt != m_CurrentRowCnt || m_SkippedChanged) {
			m_PanelCnt = panelCnt;
			m_CurrentRowCnt = rowCnt;
			m_SkippedChanged = false;
			gridChanged = true;

			if (m_ShowTangentEnabled && m_ShowTangentButton.isSelected() || m_ImplantCentricMode && m_ModuleKey.equals("CC")) {
				// One extra slot when the tangent is shown or CC centric mode is on: a 1x1 grid
				// then holds indices 38 and 39.
				panelCnt++;
			}

			// For explorer with one panel and focus 0, begin is 9 and end 10, so only the offset 0
			// panel shows.
			int begin = m_Focus - focus;
			int end = begin + panelCnt + m_SkippedPanels.size();
			m_VisiblePanels.clear();
			m_BasePanel.removeAll();
			// Rows come from rowCnt; columns are the possibly widened panel count.
			m_BasePanel.setLayout(new GridLayout(rowCnt, panelCnt));
			for (AbstractSlicePanel p : m_Panels) {
				p.setSelected(false, false);
			}

			for (int i = begin; i < end; i++) {
				if (m_SkippedPanels.contains(i)) {
					continue;
				}

				// The window must lie inside the pool, which holds 24, 16, 78, 55 or 1 panels by
				// key.
				AbstractSlicePanel p = m_Panels.get(i);
				SlicePanelPainter slicePainter = p.getSlicePanelPainter();
				m_BasePanel.add(slicePainter);
				slicePainter.setSelected(true, m_GenerationState);
				m_VisiblePanels.add(i);

				// Compare keys show a title on every visible panel, explorer keys only on the
				// first one.
				if (i == begin && Constant3D.keyOfExplorer(m_ModuleKey) || Constant3D.keyOfCompare(m_ModuleKey)) {
					p.showTitle(true);
				} else {
					p.showTitle(false);
				}
			}

			m_BasePanel.validate();
		}

		// The row count is stored even when nothing was rebuilt.
		m_CurrentRowCnt = rowCnt;
		return gridChanged;
	}

	// accessors & state
	public int getRowCnt() {
		return m_CurrentRowCnt;
	}

	public int getPanelCnt() {
		return m_PanelCnt;
	}

	public void resetImageCaches() {
		for (AbstractSlicePanel p : m_Panels) {
			p.resetImageCaches();
		}
	}

	public AbstractSlicePanel getPanel() {
		// Returns the offset 0 panel; m_Focus is set only in createPanels, so this index never
		// moves.
		return m_Panels.get(m_Focus);
	}

	public IPrintablePanel[] getVisiblePanels() {
		// Fills the printable array from m_VisiblePanels in grid order.
		IPrintablePanel printer[] = new IPrintablePanel[m_VisiblePanels.size()];
		int i = 0;
		for (Integer idx : m_VisiblePanels) {
			printer[i] = m_Panels.get(idx);
			i++;
		}
		return printer;
	}

	public int getFocus() {
		return m_Focus;
	}

	public int getSlice() {
		return m_CurrentSlice;
	}

	public double getDSlice() {
		return m_CurrentDSlice;
	}

	public String getModuleKey() {
		return m_ModuleKey;
	}

	public boolean isMaximized() {
		return m_Maximized;
	}

	public void restore() {
		// Resets only the buttons and the flag; unlike the restore button it does not call the
		// controller.
		m_RestoreButton.setVisible(false);
		m_MaximizeButton.setVisible(true);
		m_Maximized = false;
	}

	// event handlers
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean flag = event.on();

		// For the compare lower key every generation state event counts; other keys ignore events
		// for cube 1.
		if (id == ActionModeChangeEvent.GENERATION_STATE) {
			int cubeId = event.getCubeId();
			if (Constant3D.keyOfCompareSideBySideLower(m_ModuleKey)) {
				m_GenerationState = flag;
			} else if (cubeId != 1) {
				m_GenerationState = flag;
			}
		} else if (id == ActionModeChangeEvent.MIRROR) {
			if (event.getModuleKey().equals(m_ModuleKey)) {
				// Updates the toggle only when it differs; setSelected fires no action event, so
				// the controller is not called again.
				if (m_MirrorButton != null && m_MirrorButton.isSelected() != flag) {
					m_MirrorButton.setSelected(flag);
				}
			}
		} else if (id == ActionModeChangeEvent.FULL_CROSSEC) {
			// Syncs button and field, then refreshes the scroll bar into step or slice units.
			if (m_FullArchEnabled) {
				m_FullArcButton.setSelected(flag);
				m_FullArcSelected = flag;
				updatePanel();
			}
		} else if (id == ActionModeChangeEvent.ARCH_MIRROR_CROSS_SECTIONS) {
			if (m_MirrorArchEnabled) {
				m_MirrorArchButton.setSelected(flag);
			}
		} else if (id == ActionModeChangeEvent.CHANGE_GRID_SIZE) {
			if (event.getModuleKey().equals(m_ModuleKey)) {
				// The event object is an int array holding columns, then rows.
				int size[] = (int[]) event.getObject();
				setGridSize(size[0], size[1]);
			}
		} else if (id == ActionModeChangeEvent.SHOW_TANGENT_CROSS_SECTION) {
			// The inequality check rebuilds only on a real change, so an event that reflects the
			// state already shown does nothing.
			if (m_ShowTangentButton != null && m_ShowTangentButton.isSelected() != flag) {
				m_ShowTangentButton.setSelected(flag);
				onShowTangent();
			}
		} else if (id == ActionModeChangeEvent.CENTRIC_VIEW_MODE) {
			// Returns when already in the requested mode; otherwise button, field and grid follow
			// the event without asking the controller, as onCentricViewMode does.
			if (m_ImplantCentricMode == flag) {
				return;
			}

			if (m_ImplantCentricButton != null) {
				m_ImplantCentricButton.setSelected(flag);
			}
			m_ImplantCentricMode = flag;
			onCentricViewChange();
		}
	}

	/**
	 * Keeps the cached slice, count and distance in step with the controller and refreshes the
	 * scroll bar when they change. A GRID_CHANGE for this key is applied first for every key type;
	 * the rest branches on sectional TMJ keys, CC and all others. Distances become slice units by
	 * dividing by pixel size, so 1.0 over 0.25 gives 4.
	 */
	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();

		if (id == SliceChangeEvent.GRID_CHANGE) {
			// Applies the controller's grid for this key: 6 panels in 2 rows becomes
			// setGridSize(3, 2).
			SliceController controller = (SliceController) event.getSource();
			String key = event.getKey();
			if (m_ModuleKey.equals(key)) {
				SliceView sliceView = controller.getSliceView(key);
				int panelCnt = sliceView.getGridPanelCnt();
				int rowCnt = sliceView.getGridRowCnt();
				setGridSize(panelCnt / rowCnt, rowCnt);
			}
		}

		if (Constant3D.keyOfTMJ(m_ModuleKey) && !m_ModuleKey.equals("TA")) {
			if (id == SliceChangeEvent.TMJ_SECTIONAL_FOCUS_CHANGE || id == SliceChangeEvent.TMJ_SECTIONAL_SYSTEM_CHANGE) {
				SliceControllerTMJ controller = (SliceControllerTMJ) event.getSource();
				String key = event.getKey();
				// An empty key applies to every sectional TMJ panel; otherwise the module key must
				// end with it.
				if (key.isEmpty() || m_ModuleKey.endsWith(key)) {
					// Adding 0.5 before the int cast rounds a non-negative slice to the nearest
					// one: 12.6 gives 13.
					int imgIndex = (int) (controller.getCurrentSlice(m_ModuleKey) + 0.5);
					int rangeCount = controller.getSectionCnt(m_ModuleKey);

					int distance = (int) (controller.getDistance(m_ModuleKey) / controller.getPixelSize());

					if (imgIndex != m_CurrentSlice || rangeCount != m_SliceCnt || distance != m_SliceDistance) {
						m_CurrentSlice = imgIndex;
						m_SliceCnt = rangeCount;
						m_SliceDistance = distance;
						updatePanel();
					}

					// Marked cleared whenever the controller reports no data for this key.
					m_PanelsCleared = !controller.exist(m_ModuleKey);
				}
			} else if (id == SliceChangeEvent.TMJ_SECTIONAL_DISTANCE_CHANGE) {
				String key = event.getKey();
				if (m_ModuleKey.equals(key)) {
					SliceControllerTMJ controller = (SliceControllerTMJ) event.getSource();
					m_SliceDistance = (int) (controller.getDistance(m_ModuleKey) / controller.getPixelSize());
					updatePanel();
				}
			} else if (id == SliceChangeEvent.GRID_CHANGE) {
				SliceControllerTMJ controller = (SliceControllerTMJ) event.getSource();
				// When the TMJ sides are locked, a grid change on the paired key is copied here
				// and reported back under this key.
				if (controller.isLocked()) {
					String key = event.getKey();
					if (m_ModuleKey.equals(controller.getPairKey(key))) {
						SliceView sliceView = controller.getSliceView(key);
						int focus = sliceView.getGridFocus();
						int panelCnt = sliceView.getGridPanelCnt();
						int rowCnt = sliceView.getGridRowCnt();

						boolean gridSizeChanged = setVisiblePanels(panelCnt, focus, rowCnt);
						if (gridSizeChanged) {
							m_Controller.gridSizeChanged(panelCnt, rowCnt, focus, gridSizeChanged, m_ModuleKey);
						}
					}
				}
			} else if (id == SliceChangeEvent.PAIR_GRID_CHANGE) {
				// Copies the grid for this key without reporting back to the controller.
				SliceControllerTMJ controller = (SliceControllerTMJ) event.getSource();
				String key = event.getKey();
				if (m_ModuleKey.equals(key)) {
					SliceView sliceView = controller.getSliceView(key);
					int focus = sliceView.getGridFocus();
					setVisiblePanels(sliceView.getGridPanelCnt(), focus, sliceView.getGridRowCnt());
				}
			} else if (id == SliceChangeEvent.CUBE_CLEARED || id == SliceChangeEvent.DEFAULT_STATE) {
				// Only cube 0 marks the panels cleared.
				if (event.getCubeId() == 0) {
					m_PanelsCleared = true;
				}
			}
		} else if (m_ModuleKey.equals("CC")) {
			if (id == SliceChangeEvent.SECTIONAL_FOCUS_CHANGE || id == SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE || id == SliceChangeEvent.GRID_CHANGE) {
				SliceControllerPan controller = (SliceControllerPan) event.getSource();

				boolean update = false;
				boolean allowOverlay = true;

				// With no peak section selected (-1) the arch mirror is deselected and disabled.
				if (m_MirrorArchEnabled) {
					int selectedSegment = controller.getCurrentPeakSection();
					if (selectedSegment == -1) {
						m_MirrorArchButton.setSelected(false);
						m_MirrorArchButton.setEnabled(false);
					} else {
						if (m_MirrorArchButton.isSelected()) {
							m_MirrorArchButton.setSelected(true);
						}
						m_MirrorArchButton.setEnabled(true);
					}
				}

				// The unrounded slice is read here; m_CurrentSlice keeps the rounded value.
				double dImgIndex = controller.getCurrentSlice("CC");
				m_CurrentSlice = (int) (dImgIndex + 0.5);
				int rangeCount = controller.getSections().size();
				m_SliceDistance_mm = controller.getDistance(m_ModuleKey);
				double distance = m_SliceDistance_mm / controller.getPixelSize();

				m_ImplantCentricAngle = controller.getCentricViewAngle();

				// In full-arch mode a slice off the step grid is snapped: 47 with distance 10
				// requests 50, and this event updates no cached state.
				if (m_FullArcButton.isSelected()) {
					double round = (int) ((dImgIndex / distance) + 0.5);
					double sliceClicked = round * distance;
					if (sliceClicked != dImgIndex) {
						m_Controller.sliceChange(m_ModuleKey, sliceClicked, false);
						allowOverlay = false;
					}
				}

				// The scroll bar is refreshed only when slice, count or distance actually changed;
				// CC keeps the fractional distance.
				if (allowOverlay) {
					if (dImgIndex != m_CurrentDSlice) {
						m_CurrentDSlice = dImgIndex;
						update = true;
					}
					if (rangeCount != m_SliceCnt) {
						m_SliceCnt = rangeCount;
						update = true;
					}
					if (distance != m_SliceDistance) {
						m_SliceDistance = distance;
						update = true;
					}
					if (update) {
						updatePanel();
					}
				}
			} else if (id == SliceChangeEvent.CENTRIC_VIEW_SLICE_CHANGED) {
				// An angle change moves the scroll bar to the matching angle step.
				double centricViewAngle = ((SliceControllerPan) event.getSource()).getCentricViewAngle();
				if (m_ImplantCentricAngle != centricViewAngle) {
					m_ImplantCentricAngle = centricViewAngle;
					updatePanel();
				}
			}
		} else if (id == SliceChangeEvent.CUBE_RANGE_CHANGED || id == SliceChangeEvent.CUBE_CHANGED || id == SliceChangeEvent.DEFAULT_STATE) {
			// Reloads slice, distance and range in full and clears the mirror toggle.
			SliceController controller = (SliceController) event.getSource();
			m_CurrentSlice = (int) (controller.getCurrentSlice(m_ModuleKey) + 0.5);
			m_SliceDistance = (int) (controller.getDistance(m_ModuleKey) / controller.getPixelSize());
			m_SliceCnt = controller.getDataRange(m_ModuleKey);
			updatePanel();

			if (m_MirrorEnabled) {
				m_MirrorButton.setSelected(false);
			}

		} else if (id == SliceChangeEvent.DISTANCE_CHANGE) {
			String key = event.getKey();
			if (m_ModuleKey.equals(key)) {
				SliceController controller = (SliceController) event.getSource();
				// The distance is truncated to whole slices here, as in the other non-CC branches.
				m_SliceDistance = (int) (controller.getDistance(m_ModuleKey) / controller.getPixelSize());

				updatePanel();

			}
		} else if (id == SliceChangeEvent.FOCUS_CHANGE && event.getKey().equals(m_ModuleKey)) {
			m_CurrentSlice = (int) (((SliceController) event.getSource()).getCurrentSlice(m_ModuleKey) + 0.5);
			// The refresh is skipped when the scroll bar already shows the rounded slice.
			if (m_CurrentSlice != m_ScrollBar.getValue()) {
				updatePanel();
			}
		}
	}

	/**
	 * Rewrites the scroll bar from the cached state with the listener removed, so setValues does
	 * not come back as a slice change. Centric mode uses range 0 to 18 in 10-degree steps and
	 * block increment 0. Otherwise the range is 0 to m_SliceCnt - 1 with the rounded distance as
	 * block increment. Full-arch mode counts steps: 101 slices, current 50 and distance 10 give
	 * max 5 + 5 = 10.
	 */
	public void updatePanel() {
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);

		if (m_ImplantCentricMode && m_ModuleKey.equals("CC")) {
			// angle in 10 degree steps
			int angleStep = (int) (m_ImplantCentricAngle * 5.729577951308232);
			m_ScrollBar.setValues(angleStep, 0, 0, 18);

			m_ScrollBar.setBlockIncrement(0);
		} else {
			int min = 0;
			int max = m_SliceCnt - 1;
			int unitVal = m_CurrentSlice;
			int blockVal = (int) (m_SliceDistance + 0.5);

			if (m_FullArchEnabled && m_FullArcSelected) {
				unitVal = (int) (m_CurrentDSlice / m_SliceDistance);
				max = (int) (m_CurrentSlice / m_SliceDistance) + (int) ((m_SliceCnt - 1 - m_CurrentSlice) / m_SliceDistance);
			}

			m_ScrollBar.setValues(unitVal, 0, min, max);
			// Full-arch mode moves one step per block.
			m_ScrollBar.setBlockIncrement(m_FullArcSelected ? 1 : blockVal);
		}

		m_ScrollBar.setUnitIncrement(1);
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
	}

	public boolean panelsCleared() {
		// Reports the flag kept by the TMJ branch of sliceChangePerformed; it stays true for other
		// keys.
		return m_PanelsCleared;
	}

	public ArrayList<Integer> getVisiblePanelPositions() {
		// Maps each shown pool index to that panel's getPosition value, in grid order.
		ArrayList<Integer> positions = new ArrayList<Integer>(m_VisiblePanels.size());
		for (Integer i : m_VisiblePanels) {
			positions.add(m_Panels.get(i).getPosition());
		}
		return positions;
	}
}
